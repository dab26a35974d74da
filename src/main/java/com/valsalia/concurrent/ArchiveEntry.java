/*
 * Stands for one entry of a zip archive and keeps its content in a DataBuffer loaded through
 * ArchiveFile.readEntry on first use. Streams and handles all share that one buffer, and changes
 * reach the archive only through save, which hands the buffer to ArchiveFile.saveEntries and so
 * rewrites the whole archive. Existence comes from the buffer once it is loaded, and otherwise
 * from the names that ArchiveFile.open lists.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ObjectArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collections;

/**
 * An entry of a zip archive. Its content is read from the archive on first use; changes stay
 * in memory until ArchiveFile.saveEntries writes the archive: when an output stream or a changed
 * handle on the entry closes, or the entry is renamed or deleted.
 */
public class ArchiveEntry extends ConnectionInfo {
	final ConnectionInfo container;
	final String entryName;
	private DataBuffer buffer;

	ArchiveEntry(ConnectionInfo container, String entry, String extension) {
		this.container = container;
		// Leading '/' and '\' are stripped because zip entry names are relative: "/docs/a" with
		// extension "csv" becomes "docs/a.csv", and getName gives "a.csv".
		while (entry.startsWith("/") || entry.startsWith("\\")) {
			entry = entry.substring(1);
		}
		// The extension is appended unless the name already ends in it after at least one other
		// character, so a bare ".csv" with extension "csv" becomes ".csv.csv".
		if (extension != null && extension.length() != 0
				&& (!entry.toLowerCase().endsWith("." + extension.toLowerCase()) || entry.length() <= extension.length() + 1)) {
			entry += "." + extension;
		}
		entryName = entry;
		initFile(this, entry.substring(entry.lastIndexOf('/') + 1), extension, container.getConfig());
	}

	/** The path of the entry in its archive. */
	public String getPath() {
		return entryName;
	}

	public String getFullPath() {
		return container.getFullPath() + "/" + entryName;
	}

	protected int getExistence() {
		// A loaded or newly created buffer counts as a file even before the archive holds the
		// entry.
		if (buffer != null) {
			return 1;
		}
		try {
			// The first match in archive order decides: the exact name makes this a file, and a
			// name under "entryName/" makes it a folder.
			for (String path : ArchiveFile.open(container).paths) {
				if (path.equals(entryName)) {
					return 1;
				}
				if (path.startsWith(entryName.endsWith("/") ? entryName : entryName + "/")) {
					return 2;
				}
			}
		} catch (SQLException e) {
			// an unreadable archive holds nothing
		}
		return -1;
	}

	/** An entry of this entry when it is an archive itself, else another entry of the container. */
	public ConnectionInfo resolve(String child, String extension) throws SQLException {
		if (isArchive()) {
			return ArchiveFile.resolveEntry(this, child, extension);
		}
		return ArchiveFile.resolveEntry(container, entryName + "/" + child, extension);
	}

	/** Another entry of the container, in the folder of this one. */
	public ConnectionInfo resolveSibling(String child, String extension) throws SQLException {
		int slash = entryName.lastIndexOf('/');
		return ArchiveFile.resolveEntry(container, slash < 0 ? child : entryName.substring(0, slash + 1) + child, extension);
	}

	public synchronized DataBuffer getBuffer() throws SQLException {
		// A missing entry yields an empty buffer, so a new entry can be written before the archive
		// has it.
		if (buffer == null) {
			byte[] bytes = ArchiveFile.readEntry(container, entryName);
			buffer = DataBuffer.allocate(getConfig(), bytes == null ? 0 : bytes.length);
			if (bytes != null) {
				buffer.writeAt(0, bytes, 0, bytes.length);
			}
		}
		return buffer;
	}

	/** A handle on the content; closing it after a change writes the archive with it. */
	Handle openHandle(int mode) throws SQLException {
		// The handle has no BaseFile parent, so its own close uploads nothing. The override writes
		// the archive instead, from the entry's buffer, which stays loaded after the handle drops
		// its reference.
		return new FileImpl(getFullPath(), null, getBuffer(), mode) {
			protected void closeFile() throws SQLException {
				boolean write = changed;
				super.closeFile();
				if (write) {
					save(ArchiveEntry.this, false);
				}
			}
		};
	}

	public boolean createNewFile() throws SQLException {
		// getBuffer only makes an empty buffer in memory, and the archive gets the entry on the
		// next save.
		if (getExistence() != -1) {
			return false;
		}
		getBuffer();
		return true;
	}

	/** The archive is written without the entry. */
	public boolean delete() throws SQLException {
		save(null, true);
		return true;
	}

	/** The archive is written with the content of this entry under the target's name, without this one. */
	public boolean renameTo(ConnectionInfo target) throws SQLException {
		// Both buffers are cleared so that each entry reads its content again from the rewritten
		// archive.
		save((ArchiveEntry) target, true);
		buffer = null;
		((ArchiveEntry) target).buffer = null;
		return super.renameTo(target);
	}

	/**
	 * Writes the archive with the content of this entry under the name of target (none when null),
	 * and without this entry when drop is set.
	 */
	private void save(ArchiveEntry target, boolean drop) throws SQLException {
		ObjectArrayList sources = new ObjectArrayList();
		ObjectArrayList handles = new ObjectArrayList();
		if (target != null) {
			sources.add(target);
			// Mode 6 is neither 0 nor 2, so the FileImpl wraps the entry's buffer without emptying
			// it. saveEntries closes it afterwards, which only drops its reference.
			handles.add(new FileImpl(getFullPath(), null, getBuffer(), 6));
		}
		// For a rename, the target name is a source and this name is dropped, so the content
		// moves. Only the keys of the map are looked at.
		ArchiveFile.saveEntries(container, null, sources, handles, drop ? Collections.singletonMap(entryName, null) : null);
	}

	/** The folder entry of this one, or the archive for an entry at its top. */
	public ConnectionInfo getParent() throws SQLException {
		int slash = entryName.lastIndexOf('/');
		// "a/b/c.txt" resolves to the folder entry "a/b", and "c.txt" resolves to the archive
		// itself.
		return slash < 0 ? container : ArchiveFile.resolveEntry(container, entryName.substring(0, slash), null);
	}

	protected InputStream openInputStream() throws SQLException {
		return new BufferInputStream(getBuffer());
	}

	/** Closing the stream writes the archive with the new content of the entry. */
	protected OutputStream openOutputStream() throws SQLException {
		return new PositionalOutputStream(getBuffer()) {
			// Each close writes the whole archive again, with the buffer as it stands at that
			// moment.
			public void close() throws IOException {
				try {
					save(ArchiveEntry.this, false);
				} catch (SQLException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}
}
