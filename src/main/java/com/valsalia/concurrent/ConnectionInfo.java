/*
 * The base of every file kind. It holds the name, suffix and BufferConfig that subclasses set
 * through initFile, and leaves existence, resolution and stream opening abstract. The static
 * helpers work on path strings alone: getUrlType classifies a path, findArchiveSeparator splits an
 * archive from an entry path, rootIndex finds where a root ends, and contains compares normalized
 * paths. Operations that a kind can't perform throw by default.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Names a file or folder: on disk, in memory, an entry of a zip archive, or on an ftp, http,
 * sftp or smb server.
 */
public abstract class ConnectionInfo {
	private String name;
	private String suffix;
	private BufferConfig config;

	/**
	 * A static setter stands in for a constructor, so a subclass can set the fields once it has
	 * worked out its name, and renameTo can reuse it.
	 */
	protected static void initFile(ConnectionInfo file, String name, String suffix, BufferConfig config) {
		file.name = name;
		file.suffix = suffix;
		file.config = config;
	}

	/** The name of the file, without its folder. */
	public String getName() {
		return name;
	}

	/** The extension the file was opened with, else the one its name ends in ("xlsx"), or null. */
	public String getSuffix() {
		// "book.xlsx" gives "xlsx", while ".hidden" gives null, since the dot must lie past index
		// 0.
		if (suffix == null && name != null && name.lastIndexOf('.') > 0) {
			return name.substring(name.lastIndexOf('.') + 1);
		}
		return suffix;
	}

	public BufferConfig getConfig() {
		return config;
	}

	public abstract String getFullPath();

	/** The key that pooled resources of this file are kept under. */
	public String getCacheKey() {
		return getFullPath();
	}

	public String toString() {
		return getFullPath();
	}

	/** 1 for a file, 2 for a folder, -1 when missing; 3 for a url that the server can't tell of. */
	protected abstract int getExistence();

	public boolean exists() {
		return getExistence() != -1;
	}

	/** A file, or a url that is taken for one. */
	public boolean isFile() {
		int existence = getExistence();
		return existence == 1 || existence == 3;
	}

	/** A folder, or a zip or jar file, whose entries are files. */
	public boolean isContainer() {
		int existence = getExistence();
		// && binds tighter than ||, so this is a folder, or an existing file ending in ".zip" or
		// ".jar".
		return existence == 2 || existence == 1 && hasCompressedSuffix(getFullPath());
	}

	/** A file in zip format, such as a zip, jar or xlsx file: its children are its entries. */
	public boolean isArchive() {
		if (!isFile()) {
			return false;
		}
		// A zip local file header starts with "PK". For an ArchiveEntry or a BaseFile, opening the
		// stream first loads the whole content.
		try (InputStream in = openInputStream()) {
			return in.read() == 'P' && in.read() == 'K';
		} catch (IOException | SQLException e) {
			return false;
		}
	}

	public static boolean hasCompressedSuffix(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".zip") || lower.endsWith(".jar");
	}

	/**
	 * 1 "_memory_", 2 sftp, 3 http, 4 https, 5 ftp, 6 smb; -1 a rooted path, 0 a relative one.
	 */
	protected static int getUrlType(String path) {
		String lower = path.toLowerCase();
		// "_memory_" counts only when it stands alone or comes before a separator, so "_memoryx"
		// is a relative path.
		if (lower.startsWith("_memory_") && (lower.length() == 8 || lower.charAt(8) == '/' || lower.charAt(8) == '\\')) {
			return 1;
		}
		String[] schemes = { "sftp://", "http://", "https://", "ftp://", "smb://" };
		for (int i = 0; i < schemes.length; i++) {
			if (lower.startsWith(schemes[i])) {
				return i + 2;
			}
		}
		// After lowering, "c:/x" and "C:\x" are rooted, while a bare "c:x" is relative here.
		return lower.startsWith("/") || lower.startsWith("\\") || lower.matches("[a-z]:[/\\\\].*") ? -1 : 0;
	}

	/**
	 * The index of the separator after the first ".zip" or ".jar" that a '/', '\' or '!' follows,
	 * splitting an archive from an entry path; -1 when there is none.
	 */
	protected static int findArchiveSeparator(String path) {
		if (path != null) {
			String lower = path.toLowerCase();
			// The scan starts at 4, the shortest prefix that can end in ".zip". For example,
			// "data/book.zip!s.csv" tests "data" at the '/' and returns 13, the index of '!'.
			for (int i = 4; i < lower.length(); i++) {
				char c = lower.charAt(i);
				if ((c == '/' || c == '\\' || c == '!') && hasCompressedSuffix(lower.substring(0, i))) {
					return i;
				}
			}
		}
		return -1;
	}

	public abstract ConnectionInfo resolve(String child, String extension) throws SQLException;

	public ConnectionInfo resolve(String child) throws SQLException {
		return resolve(child, null);
	}

	/** The file of the name and extension in the folder of this one. */
	public abstract ConnectionInfo resolveSibling(String child, String extension) throws SQLException;

	public ConnectionInfo resolveSibling(String child) throws SQLException {
		return resolveSibling(child, null);
	}

	/** The file of this name with another extension, beside this one. */
	public ConnectionInfo withExtension(String extension) throws SQLException {
		int dot = name.lastIndexOf('.');
		return resolveSibling(dot > 0 ? name.substring(0, dot) : name, extension);
	}

	/** A new name for a file beside this one: prefix and the current time, with the extension. */
	public ConnectionInfo createTempFile(String prefix, String extension) throws SQLException {
		// The name is unique only as far as the millisecond clock differs between calls.
		return resolveSibling(prefix + System.currentTimeMillis(), extension);
	}

	public abstract boolean createNewFile() throws SQLException;

	public abstract boolean delete() throws SQLException;

	/** Takes the name of the target; subclasses move the file itself first. */
	public boolean renameTo(ConnectionInfo target) throws SQLException {
		// The config stays, and only the name and suffix are taken from the target.
		initFile(this, target.name, target.suffix, config);
		return true;
	}

	protected abstract InputStream openInputStream() throws SQLException;

	protected abstract OutputStream openOutputStream() throws SQLException;

	/** The folder that holds this file; only kinds that know their folder have one. */
	public ConnectionInfo getParent() throws SQLException {
		throw SQLState.SQLException(this + " has no folder that can be opened.", 393216);
	}

	/** The names in this folder; only kinds that can list a folder do. */
	public String[] list() throws SQLException {
		throw SQLState.SQLException(this + " can't be listed.", 393216);
	}

	/** Whether this is a file on a local disk. */
	public boolean isLocal() {
		return false;
	}

	/** The name without its suffix: "book" for "book.xlsx". */
	public String getBaseName() {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Whether other lies inside this folder, at any depth. */
	public boolean contains(ConnectionInfo other) {
		String folder = normalize(getFullPath().replace('\\', '/'));
		String path = normalize(other.getFullPath().replace('\\', '/'));
		// The trailing '/' keeps "/a/bc" from counting as inside "/a/b".
		if (!folder.endsWith("/")) {
			folder += "/";
		}
		// A folder does not contain itself, since the length test fails for "/a/b/". For example,
		// "/a/b" contains "/a/b/../b/c.txt", which normalizes to "/a/b/c.txt".
		return path.startsWith(folder) && path.length() > folder.length();
	}

	/** A path without its "." parts, and each ".." taken out with the part before it. */
	private static String normalize(String path) {
		java.util.LinkedList<String> parts = new java.util.LinkedList<String>();
		// The -1 limit keeps empty parts, so a leading or trailing '/' survives the join.
		for (String part : path.split("/", -1)) {
			// A ".." stays when no named part comes before it, so "/../x" keeps its "..", because
			// the empty part in front stands for the root.
			if (part.equals("..") && !parts.isEmpty() && !parts.getLast().isEmpty() && !parts.getLast().equals("..")) {
				parts.removeLast();
			} else if (!part.equals(".")) {
				parts.add(part);
			}
		}
		return String.join("/", parts);
	}

	/** Makes this folder and the folders above it; only kinds that can make folders do. */
	public boolean mkdirs() throws SQLException {
		throw SQLState.SQLException("Can't make folder " + this + ".", 393216);
	}

	/** The size in bytes; only kinds that can tell it do. */
	public long length() throws SQLException {
		throw SQLState.SQLException("Can't tell the size of " + this + ".", 393216);
	}

	/** When the file last changed, in milliseconds; 0 for kinds that can't tell. */
	public long getLastModified() {
		return 0;
	}

	/**
	 * Where the root of an absolute path ends ("/", "C:/", "_memory_/", "ftp://host/"), or -1 for
	 * a path relative to a folder.
	 */
	public static int rootIndex(String path) {
		if (getUrlType(path) != 0) {
			int scheme = path.indexOf("://");
			int slash = scheme < 0 ? -1 : path.indexOf('/', scheme + 3);
			return slash < 0 ? path.length() : slash + 1;
		}
		if (path.startsWith("/") || path.startsWith("\\")) {
			return 1;
		}
		// A drive letter without a separator, as in "C:x", gives 2.
		if (path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
			return path.length() > 2 && (path.charAt(2) == '/' || path.charAt(2) == '\\') ? 3 : 2;
		}
		return -1;
	}
}
