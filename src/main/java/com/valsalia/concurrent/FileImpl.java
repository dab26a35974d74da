/*
 * A read-write cursor over a shared DataBuffer. Each handle has its own position and mode, and
 * writes and truncation set changed. flushHeader or close then uploads through the BaseFile parent
 * when one was given. Closing drops the buffer reference, so any later use throws.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A handle on a file held whole in a DataBuffer. Closing a changed handle uploads the buffer
 * through its remote file, when it has one.
 */
public class FileImpl extends Handle {
	private final String path;
	private final BaseFile parent;
	private int mode;
	private DataBuffer buffer;
	private long position;
	protected boolean changed;

	public FileImpl(String path, BaseFile parent, DataBuffer buffer, int mode) throws SQLException {
		this.path = path;
		this.parent = parent;
		this.buffer = buffer;
		this.mode = mode;
		if (mode == 0 || mode == 2) {
			// Emptying marks the handle changed, so a handle opened to overwrite uploads the empty
			// file on close even without a write.
			truncate(0);
		}
	}

	private DataBuffer buffer() throws SQLException {
		if (buffer == null) {
			throw SQLState.SQLException("Failed to access file " + path + " for it has been closed.", 393216);
		}
		return buffer;
	}

	public void seekTo(long offset) {
		position = offset;
	}

	public int read(byte[] bytes, int off, int len) throws SQLException {
		int n = buffer().read(position, bytes, off, len);
		if (n > 0) {
			position += n;
		}
		return n;
	}

	public void write(byte[] bytes, int off, int len) throws SQLException {
		// The mode is checked on every write, so a later setLock to a writable level enables
		// writing.
		if (!LockState.isWritable(mode)) {
			throw SQLState.SQLException("Failed to write file " + path + " for it is opened read-only.", 393216);
		}
		buffer().writeAt(position, bytes, off, len);
		position += len;
		changed = true;
	}

	protected void truncate(long length) throws SQLException {
		buffer().setLength(length);
		changed = true;
	}

	protected long getLength() throws SQLException {
		return buffer().getLength();
	}

	/** A lock for writing (levels 0 to 3) lets the handle write from now on. */
	public boolean setLock(int level) throws SQLException {
		// Levels that are not writable are ignored, so a handle never loses write permission this
		// way.
		if (LockState.isWritable(level)) {
			mode = level;
		}
		return true;
	}

	/** Uploads the changes now, through the remote file, when it has one. */
	public void flushHeader(int level) throws SQLException {
		// The level is not used. Resetting changed keeps a later close from uploading the same
		// state again.
		if (changed && parent != null) {
			parent.uploadContent();
			changed = false;
		}
	}

	protected void closeFile() throws SQLException {
		try {
			if (changed && parent != null) {
				parent.uploadContent();
			}
		} finally {
			// This runs in finally, so the handle counts as closed even when the upload throws.
			buffer = null;
		}
	}

	public String toString() {
		return path;
	}
}
