/*
 * Chooses the handle implementation by the kind of ConnectionInfo, while resolve hands every path
 * to LocalFile.open.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Resolves a path of any kind to a ConnectionInfo and opens handles on them.
 */
public class FileAccess {

	public static ConnectionInfo resolve(String path, BufferConfig config) throws SQLException {
		return LocalFile.open(path, null, config);
	}

	/**
	 * Opens a handle: mode 0 or 2 empties the file ("w"), 1 or 3 reads and writes ("rw"), other
	 * modes only read.
	 */
	public static Handle open(ConnectionInfo file, int mode, int blockSize, BufferConfig config) throws SQLException {
		if (file instanceof LocalFile) {
			// Only local files make use of blockSize; the kinds below work on a whole-file
			// DataBuffer.
			return new LocalFileStorage(file.getFullPath(), ((LocalFile) file).file, mode, blockSize);
		}
		if (file instanceof FtpFile) {
			return FtpFile.createFile(file.getFullPath(), (FtpFile) file, mode, config);
		}
		if (file instanceof BaseFile) {
			// getContent(mode) downloads the content unless mode is 0, which starts with an empty
			// file.
			return new FileImpl(file.getFullPath(), (BaseFile) file, ((BaseFile) file).getContent(mode), mode);
		}
		if (file instanceof TempFile) {
			return new FileImpl(file.getFullPath(), null, ((TempFile) file).getBuffer(), mode);
		}
		// Any other kind must be an ArchiveEntry, or else the cast throws ClassCastException.
		return ((ArchiveEntry) file).openHandle(mode);
	}
}
