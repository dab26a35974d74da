/*
 * Reads and rewrites zip archives with java.util.zip for ArchiveEntry. Every read goes through a
 * ZipFile, opened on the local file or on a temporary copy of any other container. Every write
 * builds the whole new archive in memory, copying the kept entries and taking changed ones from
 * handles, and only then streams it through the output stream of the target.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The entries of a zip archive (zip, jar, xlsx), read and rewritten with java.util.zip.
 */
public class ArchiveFile extends FileIndex {

	/** Reads the entry names of the archive, in archive order. */
	static ArchiveFile open(ConnectionInfo container) throws SQLException {
		ArchiveFile archive = new ArchiveFile();
		// Names go into the FileIndex paths, a LinkedHashSet, so archive order is kept and a
		// repeated name is listed once.
		try (ZipFile zip = openZip(container)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				archive.paths.add(entries.nextElement().getName());
			}
		} catch (IOException e) {
			throw failure("read", container, e);
		}
		return archive;
	}

	/**
	 * The archive read through its central directory, which holds the sizes that entries written
	 * with a zip64 data descriptor lack at their start: a local file in place, any other from a
	 * temporary copy.
	 */
	private static ZipFile openZip(ConnectionInfo container) throws IOException, SQLException {
		if (container instanceof LocalFile) {
			return new ZipFile(((LocalFile) container).file);
		}
		// ZipFile needs a file on disk, so any non-local container is copied out first.
		// OPEN_DELETE lets the ZipFile remove the copy, and callers close it with
		// try-with-resources.
		File copy = File.createTempFile("zip", null);
		try (InputStream in = container.openInputStream()) {
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new ZipFile(copy, ZipFile.OPEN_READ | ZipFile.OPEN_DELETE);
	}

	private static SQLException failure(String action, ConnectionInfo container, IOException e) {
		return SQLState.SQLException("Failed to " + action + " archive " + container + ": " + e, e, 393216);
	}

	/** The entry of the container at the path, with the extension appended when it lacks it. */
	static ConnectionInfo resolveEntry(ConnectionInfo container, String entry, String extension) {
		return new ArchiveEntry(container, entry, extension);
	}

	/** The bytes of the named entry, or null when the archive has none. */
	static byte[] readEntry(ConnectionInfo container, String name) throws SQLException {
		try (ZipFile zip = openZip(container)) {
			ZipEntry entry = zip.getEntry(name);
			return entry == null ? null : zip.getInputStream(entry).readAllBytes();
		} catch (IOException e) {
			throw failure("read", container, e);
		}
	}

	/**
	 * Writes the archive to saveTo (itself when null): the entries of sources get the content of
	 * the handle at the same index, the names in dropped are left out, the others are copied.
	 * Sources that the archive lacks are added at its end. The handles are closed.
	 */
	public static void saveEntries(ConnectionInfo archive, ConnectionInfo saveTo, ObjectArrayList sources,
			ObjectArrayList handles, Map<?, ?> dropped) throws SQLException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// written[i] is set when source i replaced an existing entry; the sources still unset
			// are appended after the loop.
			boolean[] written = new boolean[sources.size()];
			// The ZipFile is closed before the target is opened, so the archive can be rewritten
			// in place from the bytes in memory.
			try (ZipFile zip = openZip(archive)) {
				for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					if (dropped != null && dropped.containsKey(name)) {
						continue;
					}
					// A fresh ZipEntry drops the old sizes and CRC, which ZipOutputStream works
					// out again as it writes.
					out.putNextEntry(new ZipEntry(name));
					// For example, an archive holding a, b, c, with sources b and d and with c
					// dropped, is written as a, then b from handle 0, then d from handle 1.
					int source = indexOf(sources, name);
					if (source < 0) {
						zip.getInputStream(entry).transferTo(out);
					} else {
						copy((Handle) handles.get(source), out);
						written[source] = true;
					}
				}
			}
			for (int i = 0; i < written.length; i++) {
				if (!written[i]) {
					// When two sources share a name, only the first is matched, so the second
					// lands here and ZipOutputStream rejects it as a duplicate entry, which fails
					// the save.
					out.putNextEntry(new ZipEntry(((ArchiveEntry) sources.get(i)).entryName));
					copy((Handle) handles.get(i), out);
				}
			}
		} catch (IOException e) {
			throw failure("save", archive, e);
		}
		// Nothing reaches the target until the new archive is complete, so a failure while
		// building it leaves the stored archive as it was.
		try (OutputStream target = (saveTo == null ? archive : saveTo).openOutputStream()) {
			bytes.writeTo(target);
		} catch (IOException e) {
			throw failure("save", saveTo == null ? archive : saveTo, e);
		}
		for (int i = 0; i < handles.size(); i++) {
			((Handle) handles.get(i)).close();
		}
	}

	/**
	 * A linear search by entry name, so each archive entry scans all the sources.
	 */
	private static int indexOf(ObjectArrayList sources, String name) {
		for (int i = 0; i < sources.size(); i++) {
			if (((ArchiveEntry) sources.get(i)).entryName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static void copy(Handle handle, OutputStream out) throws SQLException, IOException {
		byte[] buffer = new byte[8192];
		// Copies the handle from position 0 in 8 KB blocks until readRange returns 0 or less.
		for (long position = 0, n; (n = handle.readRange(position, buffer, 0, buffer.length)) > 0; position += n) {
			out.write(buffer, 0, (int) n);
		}
	}
}
