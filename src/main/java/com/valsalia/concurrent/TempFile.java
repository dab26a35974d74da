/*
 * Holds a file's content in a DataBuffer under one of two namespaces, in-memory or temp-dir,
 * chosen by inMemory and shown as the prefix of getFullPath. In-memory instances are interned in
 * the static fileRegistry. Its files map links a path, extension included, to its single instance,
 * and its paths set records which paths exist, so a registered path without a buffer counts as a
 * folder. The buffer is created lazily by getBuffer, which also registers the path, and is dropped
 * by delete or moved by renameTo. Resolution methods build their results through open, apart from
 * archive entries and FTP-type URLs, and open gives the shared in-memory root for a null path.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Properties;

public class TempFile extends ConnectionInfo {	
	private ArchiveFile helper;
	private boolean inMemory;
	private String path;
	private DataBuffer buffer;

	public int hashCode() {
		return path.hashCode();
	}

	/**
	 * Equality compares only the path through FileIndex.pathsEqual, not inMemory; isSameFile
	 * instead compares full paths, which carry the namespace prefix.
	 */
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj instanceof TempFile) {
			return FileIndex.pathsEqual(path, ((TempFile) obj).path);
		}
		return false;
	}

	public boolean isSameFile(ConnectionInfo obj) {
		if(this == obj) {
			return true;
		}
		if(obj instanceof TempFile) {
			return FileIndex.sameFile(((TempFile) obj).getFullPath(), getFullPath());
		}
		return false;
	}
	
	/**
	 * Key identifying the file by its storage kind and path.
	 */
	public String getFullPath() {
		if(inMemory) {
			// E.g. path 'a/b.db' gives '_memory_/a/b.db' in memory or '_tmpdir_/a/b.db' otherwise;
			// the root's null path gives '_memory_'.
			return path == null ? "_memory_" : new StringBuffer().append("_memory_/").append(path).toString();
		}
		else {
			return new StringBuffer().append("_tmpdir_/").append(path).toString();
		}
	}
	
	public long length() {
		try {
			// A file without a buffer, or whose length cannot be read, reports 0.
			return buffer == null ? 0 : buffer.getLength();
		}
		catch (SQLException e ) {
			return 0;
		}
	}

	public long getLastModified() {
		return 0;
	}

	public boolean canRead() {
		return true;
	}

	/**
	 * The suffix check ignores case: ('data','db') gives 'data.db', ('data.DB','db') stays as it
	 * is, and ('.db','db') gives '.db.db' because the suffix alone is not a name.
	 */
	private static String appendExtension(String path, String extension) {
		if(path != null && extension != null && extension.length() != 0) {
			String dotExtension = new StringBuffer().append(".").append(extension).toString();
			if(path.toLowerCase().endsWith(dotExtension)) {
				if(path.length() > extension.length() + 1) {
					return path;
				}
			}
			return new StringBuffer().append(path).append(dotExtension).toString();
		}
		return path;
	}

	private TempFile(boolean memory, String path, String extension, BufferConfig config) {
		this.inMemory = memory;
		this.path = appendExtension(path, extension);
		
		// The file name comes from the path as given, before the extension was appended.
		String fileName = path;
		if (fileName != null) {
			int slash = fileName.lastIndexOf('/');
			if (slash >= 0) {
				fileName = fileName.substring(slash + 1);
			}
		}
		initFile(this, fileName, extension, config);
	}

	public boolean createNewFile() throws SQLException {
		// Succeeds only for a missing path. A temp-dir file registers nothing and exists only once
		// getBuffer creates its buffer.
		if(getExistence() == -1) {
			// for memory file, register the path and all missing parent folders
			if(inMemory) {
				// E.g. for 'a/b/c.db' this adds 'a/b/c.db', then 'a/b', then 'a'. It stops early
				// at the first parent already registered, or after a segment with no slash.
				String parentPath = path;
				do {
					fileRegistry.paths.add(parentPath);
					final int slash = parentPath.lastIndexOf('/');
					if(slash <= 0) {
						break;
					}
					parentPath = parentPath.substring(0, slash);
				}
				while( !fileRegistry.paths.contains(parentPath) );
			}
			return true;
		}
		return false;
	}

	public boolean delete() throws SQLException {
		// list() returns an array, even an empty one, for any registered path without a buffer; only
		// a folder that still has entries is not deleted here.
		final String[] children = list();
		if(children != null && children.length != 0)
			return false;
		if(inMemory) { // remove registry entries before releasing the buffer
			fileRegistry.paths.remove(path);
			fileRegistry.files.remove(path);
		}
		if(buffer != null) {
			buffer.release();
			buffer = null;
		}
		return true;
	}
	
	protected OutputStream openOutputStream() throws SQLException {
		return new PositionalOutputStream(getBuffer());
	}
	protected InputStream openInputStream() throws SQLException {
		return new BufferInputStream(getBuffer());
	}

	public boolean renameTo(ConnectionInfo targetFile) throws SQLException {
		if(targetFile instanceof TempFile) {
			if(targetFile.getExistence() == -1) {
				final TempFile target = (TempFile) targetFile;
				if(inMemory) {
					fileRegistry.paths.remove(path);
					// The content moves to the target's instance, which a later open() of that path
					// returns; this instance stays the (now missing) file of its own path and name.
					fileRegistry.paths.add(target.path);
				}
				// The buffer object itself moves to the target, so this instance keeps none and,
				// for a non-null path, now reports missing.
				target.buffer = buffer;
				buffer = null;
				return true;
			}
			else
				throw SQLState.SQLException(new StringBuffer().append("Failed to rename file ").append(this).append(" to an existent ")
						.append(targetFile).append(".").toString(), 393216);
		}
		else
			throw SQLState.SQLException(new StringBuffer().append("Failed to rename file ").append(this).append(" to ").append(targetFile)
					.append(".").toString(), 393216);
	}

	protected int getExistence() {
		// 1 means a file with content, 2 a folder (a registered in-memory path or the root's null
		// path), and -1 missing; a temp-dir file without a buffer is always missing.
		if(buffer != null) {
			return 1;
		}
		else if(inMemory) {
			if(path == null || fileRegistry.paths.contains(path)) {
				return 2;
			}
			return -1;
		}
		return -1;
	}

	public java.lang.String[] list() throws SQLException {
		String[] sourceArray = null;
		if(2 == getExistence()) {
			// Children are computed from the registered paths under this path.
			sourceArray = FileIndex.listChildren(fileRegistry.paths, path);
		}
		return sourceArray;
	}

	public ConnectionInfo resolve(String child, String extension) throws SQLException {
		int urlType = getUrlType(child);
		// Default types join the child under this path, and -1 keeps the child as given. Type 1
		// strips '_memory_' plus the next character, so '_memory_/x.db' becomes 'x.db' and a bare
		// '_memory_' becomes null, the root. Types 2 to 6 go to FtpFile.openFile.
		switch(urlType) {
			default: {
				if(path != null) {
					child = new StringBuffer().append(path).append('/').append(child).toString();
				}
				return resolveWithExtension(child, extension);
			}
			case -1: {
				break;
			}
			case 1: {
				if(child.length() >= "_memory_".length() && child.toLowerCase().startsWith("_memory_")) {
					if(child.length() != "_memory_".length()) {
						child = child.substring(1 + "_memory_".length());
					}
					else {
						child = null;
					}
				}
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				return FtpFile.openFile(urlType, child, extension, getConfig());
			}
		}
		// A separator after the first character splits off a container path. If that is a
		// container, the rest names an entry in it, and the container's archive helper is opened
		// once on first use; nothing after the separator returns the container itself.
		int separator = findArchiveSeparator(child);
		if(separator > 0) {
			final String containerPath = child.substring(0, separator);
			final TempFile container = open(inMemory, containerPath, null, getConfig());
			if(container.isContainer()) {
				if(child.length() > separator + 1) {
					if(container.helper == null) {
						container.helper = ArchiveFile.open(container);
					}
					return ArchiveFile.resolveEntry(container, child.substring(separator + 1), extension);
				}
				else
					return container;
			}
		}
		else if(isArchive()) {
			if(helper == null) {
				helper = ArchiveFile.open(this);
			}
			return ArchiveFile.resolveEntry(this, child, extension);
		}
		// Anything else, including a container path that is not a container, opens the child in
		// this file's namespace.
		return open(inMemory, child, extension, getConfig());
	}

	public ConnectionInfo getParent() throws SQLException {
		if(path != null) {
			final int slash = path.lastIndexOf('/');
			if(slash > 0) {
				// The parent of 'a/b.db' is 'a'. A top-level path or the root gets the shared
				// in-memory root, because open returns it for a null path.
				return resolveWithExtension(path.substring(0, slash), null);
			}
		}
		return open(inMemory, null, null, getConfig());
	}

	public ConnectionInfo resolveSibling(String child, String extension) throws SQLException {
		if(path != null) {
			final int slash = path.lastIndexOf('/');
			if(slash > 0) {
				// The sibling shares this file's folder; the sibling of a top-level file is
				// top-level too.
				return resolveWithExtension(new StringBuffer().append(path.substring(0, slash)).append('/').append(child).toString(), extension);
			}
		}
		return resolveWithExtension(child, extension);
	}

	private ConnectionInfo resolveWithExtension(String path, String extension) throws SQLException {
		if(extension != null && extension.length() != 0) {
			String dotExtension = new StringBuffer().append(".").append(extension).toString();
			// Same suffix rule as appendExtension, but the result is opened in this file's
			// namespace.
			if(path.toLowerCase().endsWith(dotExtension)) {
				if(path.length() > 1 + extension.length()) {
					return open(inMemory, path, extension, getConfig());
				}
			}
			return open(inMemory, new StringBuffer().append(path).append(dotExtension).toString(), extension, getConfig());
		}
		return open(inMemory, path, extension, getConfig());
	}

	public ConnectionInfo createTempFile(String prefix, String extension) throws SQLException {
		// The name is the prefix, the current milliseconds, a dot and the extension, placed in
		// this file's folder when it has one.
		String path = new StringBuffer().append(prefix).append(System.currentTimeMillis()).append(".").append(extension).toString();
		final int slash = this.path == null ? -1 : this.path.lastIndexOf('/');
		if(slash > 0) {
			path = new StringBuffer().append(this.path.substring(0, slash)).append('/').append(path).toString();
		}
		return open(inMemory, path, extension, getConfig());
	}

	public DataBuffer getBuffer() {
		if(buffer == null) {
			// Allocated on first use with the configured bufferSize; registering the path is what
			// makes an in-memory file exist.
			buffer = DataBuffer.allocate(getConfig(), getConfig().bufferSize);
			if(inMemory) {
				fileRegistry.paths.add(path); // register as an existing file
			}
		}
		return buffer;
	}

	public static TempFile open(boolean memory, String path, String extension, BufferConfig config) {
		if(path == null) {
			return rootFile;
		}
		TempFile file = null;
		// In-memory files are interned by path with extension, so repeated opens share one
		// instance and its buffer; temp-dir opens build a new instance each time.
		if(memory) {
			path = appendExtension(path, extension);
			file = ( (TempFile) fileRegistry.files.get(path) );
		}
		if(file == null) {
			file = new TempFile(memory, path, extension, config);
			if(memory) {
				fileRegistry.files.put(file.path, file);
			}
		}
		return file;
	}

	/**
	 * Shared by every in-memory TempFile in the process.
	 */
	private static FileIndex fileRegistry = new FileIndex();
	private static TempFile rootFile;
	static {
		try {
			Properties properties = new Properties();
			properties.put("tmpdir", "_memory_");
			// The root is an in-memory file with a null path, so getExistence reports it as a
			// folder. The BufferConfig constructor can throw SQLException, hence the try.
			rootFile = new TempFile(true, null, null, new BufferConfig(0, null, properties, null));
		}
		catch (SQLException e) {
		}
	}
}
