/*
 * Keeps values out of memory by serializing each one into its own byte range of a temporary file
 * created on first use. write appends a value and returns where it lies, read decodes a range on
 * request, and release closes the file and deletes it unless the store is persistent. All three
 * lock the store, because each read or write moves the one shared file pointer.
 */
package com.valsalia.concurrent;

import com.valsalia.global.Owner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * A temporary file in the config's tmpdir that list elements are serialized to.
 */
class SpillStore {
	private final File directory;
	private final boolean persistent;
	private File path;
	private RandomAccessFile file;

	/** A store that is not persistent deletes its file when released. */
	SpillStore(Owner owner, BufferConfig config, boolean persistent) {
		this.directory = new File(config.tmpdir);
		this.persistent = persistent;
	}

	/** Appends the value; returns its position and length. */
	synchronized long[] write(Serializable value) {
		try {
			if (file == null) {
				// Created only on the first write, so a store that never writes makes no file;
				// deleteOnExit also removes the file at normal JVM exit, whether the store is
				// persistent or not.
				path = File.createTempFile("spill", ".tmp", directory);
				path.deleteOnExit();
				file = new RandomAccessFile(path, "rw");
			}
			// Serialized to memory first so the length is known before anything reaches the file;
			// each value is a complete stream with its own header, so read can decode it alone.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			// The end of the file is the append position: a 40-byte value written to a 100-byte
			// file yields {100, 40}.
			long position = file.length();
			file.seek(position);
			file.write(bytes.toByteArray());
			return new long[] { position, bytes.size() };
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	synchronized Object read(long position, int length) {
		try {
			byte[] bytes = new byte[length];
			file.seek(position);
			file.readFully(bytes);
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return in.readObject();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized void release() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			// the file is deleted all the same
		}
		if (path != null && !persistent) {
			path.delete();
		}
		// With the file cleared, a later write starts a new temporary file at position 0.
		file = null;
		path = null;
	}
}
