package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Names a file or folder on a local disk; its handle is a LocalFileStorage.
 */
public class LocalFile extends ConnectionInfo {
	final File file;

	LocalFile(String path, String extension, BufferConfig config) {
		if (extension != null && extension.length() != 0
				&& (!path.toLowerCase().endsWith("." + extension.toLowerCase()) || path.length() <= extension.length() + 1)) {
			path += "." + extension;
		}
		file = new File(path);
		initFile(this, file.getName(), extension, config);
	}

	/**
	 * Opens a path of any kind: "_memory_" files, urls, and local paths, where a part after
	 * "x.zip/" names an entry of the archive.
	 */
	static ConnectionInfo open(String path, String extension, BufferConfig config) throws SQLException {
		int type = getUrlType(path);
		if (type == 1) {
			return TempFile.open(true, null, null, config).resolve(path, extension);
		}
		if (type > 1) {
			return FtpFile.openFile(type, path, extension, config);
		}
		int separator = findArchiveSeparator(path);
		if (separator > 0) {
			LocalFile container = new LocalFile(path.substring(0, separator), null, config);
			if (container.isArchive()) {
				return container.resolve(path.substring(separator + 1), extension);
			}
		}
		return new LocalFile(path, extension, config);
	}

	public String getFullPath() {
		return file.getPath();
	}

	protected int getExistence() {
		return file.isFile() ? 1 : file.isDirectory() ? 2 : -1;
	}

	public ConnectionInfo resolve(String child, String extension) throws SQLException {
		if (isArchive()) {
			return ArchiveFile.resolveEntry(this, child, extension);
		}
		return open(getUrlType(child) == 0 ? new File(file, child).getPath() : child, extension, getConfig());
	}

	public ConnectionInfo resolveSibling(String child, String extension) throws SQLException {
		File parent = file.getAbsoluteFile().getParentFile();
		return open(new File(parent, child).getPath(), extension, getConfig());
	}

	public boolean createNewFile() throws SQLException {
		try {
			return file.createNewFile();
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to create " + file + ": " + e.getMessage(), e, 393216);
		}
	}

	public boolean delete() {
		return file.delete();
	}

	public boolean renameTo(ConnectionInfo target) throws SQLException {
		if (!(target instanceof LocalFile) || !file.renameTo(((LocalFile) target).file)) {
			throw SQLState.SQLException("Failed to rename file " + this + " to " + target + ".", 393216);
		}
		return super.renameTo(target);
	}

	protected InputStream openInputStream() throws SQLException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to read " + file + ": " + e.getMessage(), e, 393216);
		}
	}

	protected OutputStream openOutputStream() throws SQLException {
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to write " + file + ": " + e.getMessage(), e, 393216);
		}
	}

	public ConnectionInfo getParent() throws SQLException {
		return open(file.getAbsoluteFile().getParent(), null, getConfig());
	}

	/** The names in this folder, or null when it is not a folder. */
	public String[] list() {
		return file.list();
	}

	public boolean isLocal() {
		return true;
	}

	public boolean mkdirs() {
		return file.mkdirs();
	}

	public long length() {
		return file.length();
	}

	public long getLastModified() {
		return file.lastModified();
	}
}
