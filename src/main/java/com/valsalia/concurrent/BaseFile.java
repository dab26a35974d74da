/*
 * Keeps a remote file as one DataBuffer. Subclasses supply loadContent and uploadContent, and
 * getContent loads only while the loaded flag is unset. Streams and handles read and write that
 * buffer, and an upload follows when an output stream closes. wrap makes files of the same kind
 * and path share one instance, and so one buffer.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * A file on a server (kind 2 sftp, 3 http, 4 https, 5 ftp, 6 smb), held whole in a DataBuffer:
 * loaded on first use and uploaded when a changed handle on it closes.
 */
public abstract class BaseFile extends ConnectionInfo {
	/**
	 * Weak references let an unused file be collected; an entry whose reference was cleared is
	 * overwritten by the next wrap.
	 */
	private static final HashMap<String, WeakReference<BaseFile>> openFiles = new HashMap<String, WeakReference<BaseFile>>();

	protected final int kind;
	protected String fullPath;
	private DataBuffer content;
	private boolean loaded;

	protected BaseFile(int kind, BufferConfig config) {
		this.kind = kind;
		initFile(this, null, null, config);
	}

	/** Returns the file already open under the same url and kind, so that both share content. */
	protected static BaseFile wrap(BaseFile file) {
		synchronized (openFiles) {
			String key = file.kind + file.fullPath;
			WeakReference<BaseFile> open = openFiles.get(key);
			if (open != null && open.get() != null) {
				return open.get();
			}
			openFiles.put(key, new WeakReference<BaseFile>(file));
			return file;
		}
	}

	public String getFullPath() {
		return fullPath;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * The content, loaded first when it is not; mode 0 starts an empty file without a download.
	 */
	protected synchronized DataBuffer getContent(int mode) throws SQLException {
		// setLoaded(false) forces a reload, and the old buffer is passed in so that a subclass can
		// refill it.
		if (!loaded || content == null) {
			try {
				content = loadContent(content, mode);
			} catch (IOException e) {
				throw SQLState.SQLException("Failed to load " + fullPath + ": " + e, e, 393216);
			} catch (SQLException e) {
				// The error code of the cause is kept, and only the message gains the path.
				throw SQLState.SQLException("Failed to load " + fullPath + ": " + e.getMessage(), e, e.getErrorCode());
			}
			loaded = true;
		}
		return content;
	}

	/** Stores an empty file where none is. */
	public boolean createNewFile() throws SQLException {
		if (exists()) {
			return false;
		}
		// Mode 0 makes an empty buffer without a download, and uploadContent then stores it as the
		// new file.
		getContent(0);
		uploadContent();
		return true;
	}

	protected abstract DataBuffer loadContent(DataBuffer buffer, int mode) throws IOException, SQLException;

	protected abstract void uploadContent() throws SQLException;

	protected InputStream openInputStream() throws SQLException {
		return new BufferInputStream(getContent(6));
	}

	protected OutputStream openOutputStream() throws SQLException {
		return new PositionalOutputStream(getContent(0)) {
			public void close() throws IOException {
				try {
					uploadContent();
				} catch (SQLException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}
}
