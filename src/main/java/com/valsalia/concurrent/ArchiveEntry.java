package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * An entry of a zip archive. Its content is read from the archive on first use; changes stay
 * in memory until ArchiveFile.saveEntries writes the archive.
 */
public class ArchiveEntry extends ConnectionInfo {
	final ConnectionInfo container;
	final String entryName;
	private DataBuffer buffer;

	ArchiveEntry(ConnectionInfo container, String entry, String extension) {
		this.container = container;
		while (entry.startsWith("/") || entry.startsWith("\\")) {
			entry = entry.substring(1);
		}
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
		if (buffer != null) {
			return 1;
		}
		try {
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
		if (buffer == null) {
			byte[] bytes = ArchiveFile.readEntry(container, entryName);
			buffer = DataBuffer.allocate(getConfig(), bytes == null ? 0 : bytes.length);
			if (bytes != null) {
				buffer.writeAt(0, bytes, 0, bytes.length);
			}
		}
		return buffer;
	}

	public boolean createNewFile() throws SQLException {
		if (getExistence() != -1) {
			return false;
		}
		getBuffer();
		return true;
	}

	public boolean delete() throws SQLException {
		throw SQLState.SQLException("Failed to delete " + this + ": an entry is left out when its archive is saved.", 40960);
	}

	protected InputStream openInputStream() throws SQLException {
		return new BufferInputStream(getBuffer());
	}

	protected OutputStream openOutputStream() throws SQLException {
		return new PositionalOutputStream(getBuffer());
	}
}
