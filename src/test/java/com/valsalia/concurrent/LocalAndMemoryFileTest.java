package com.valsalia.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import com.valsalia.global.ObjectArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalAndMemoryFileTest {
	@TempDir
	Path dir;

	static BufferConfig config() throws SQLException {
		return new BufferConfig(0, null, null, null);
	}

	static void write(ConnectionInfo file, String text) throws SQLException {
		Handle handle = FileAccess.open(file, 0, 4096, file.getConfig());
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		handle.writeRange(0, bytes, 0, bytes.length);
		handle.close();
	}

	static String read(ConnectionInfo file) throws SQLException {
		Handle handle = FileAccess.open(file, 6, 4096, file.getConfig());
		byte[] bytes = new byte[(int) handle.length()];
		assertEquals(bytes.length, handle.readRange(0, bytes, 0, bytes.length));
		handle.close();
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	void localFileIsCreatedWrittenRenamedAndDeleted() throws Exception {
		assertTrue(dir.resolve("book").toFile().mkdir());
		ConnectionInfo file = FileAccess.resolve(dir.resolve("book").toString(), config()).resolve("a", "xls");
		assertTrue(file.createNewFile());
		assertTrue(file.isFile());
		write(file, "hello local");
		Handle handle = FileAccess.open(file, 3, 4096, file.getConfig());
		handle.writeRange(6, "LOCAL".getBytes(), 0, 5);
		handle.close();
		assertEquals("hello LOCAL", read(file));

		ConnectionInfo target = FileAccess.resolve(dir.resolve("b.xls").toString(), config());
		assertTrue(file.renameTo(target));
		assertFalse(new File(dir.toFile(), "book/a.xls").exists());
		assertEquals("hello LOCAL", read(target));
		assertTrue(target.delete());
		assertFalse(target.exists());
	}

	@Test
	void byteRangeLockOfOneHandleIsSeenByAnother() throws Exception {
		ConnectionInfo file = FileAccess.resolve(dir.resolve("locked.xls").toString(), config());
		write(file, "0123456789abcdef");
		LocalFileStorage first = (LocalFileStorage) FileAccess.open(file, 3, 4096, file.getConfig());
		LocalFileStorage second = (LocalFileStorage) FileAccess.open(file, 3, 4096, file.getConfig());
		RegionLock lock = first.lockRegion(this, 4, 4, false, 0);
		assertTrue(second.isRegionLocked(6, 1, true));
		assertFalse(second.isRegionLocked(8, 4, false));
		SQLException e = assertThrows(SQLException.class, () -> second.lockRegion(this, 0, 5, false, 50));
		assertTrue(e.getMessage().contains("locked.xls"), e.getMessage());
		assertThrows(SQLException.class, () -> first.changeMode(6));
		lock.release();
		assertFalse(second.isRegionLocked(4, 4, false));
		second.lockRegion(this, 0, 5, false, 0).release();
		first.close();
		second.close();
	}

	@Test
	void memoryFilesAreSharedListedAndDeleted() throws Exception {
		ConnectionInfo file = FileAccess.resolve("_memory_/reports", config()).resolve("q1", "xls");
		assertEquals("_memory_/reports/q1.xls", file.getFullPath());
		assertFalse(file.exists());
		assertTrue(file.createNewFile());
		write(file, "in memory");
		ConnectionInfo again = FileAccess.resolve("_memory_/reports/q1.xls", config());
		assertSame(file, again);
		assertEquals("in memory", read(again));
		ConnectionInfo folder = FileAccess.resolve("_memory_/reports", config());
		assertArrayEquals(new String[] { "q1.xls" }, ((TempFile) folder).list());
		assertTrue(file.delete());
		assertFalse(FileAccess.resolve("_memory_/reports/q1.xls", config()).exists());
	}

	@Test
	void memoryFileIsRenamedAndEmptyFolderDeleted() throws Exception {
		ConnectionInfo root = FileAccess.resolve("_memory_", config());
		ConnectionInfo temp = root.createTempFile("t", "xls");
		write(temp, "renamed");
		assertTrue(temp.renameTo(root.resolve("r", "xls")));
		assertFalse(FileAccess.resolve(temp.getFullPath(), config()).exists());
		assertEquals("renamed", read(FileAccess.resolve("_memory_/r.xls", config())));
		assertTrue(java.util.Arrays.asList(((TempFile) root).list()).contains("r.xls"));
		ConnectionInfo folder = FileAccess.resolve("_memory_/empty", config());
		assertTrue(folder.createNewFile());
		assertTrue(folder.delete());
		assertFalse(folder.exists());
	}

	@Test
	void objectListSpillsRemovesAndIsSerializedWithItsElements() throws Exception {
		ObjectList ints = new ObjectList(1, null, config());
		for (int i = 0; i < 4; i++) {
			ints.add(new int[] { i });
		}
		((int[]) ints.get(2))[0] = 9; // changed in place, as a sheet changes the settings of its rows
		ints.removeRange(0, 1);
		assertEquals(9, ((int[]) ints.get(1))[0]);

		ObjectList list = new ObjectList(2, null, config());
		for (int i = 0; i < 4; i++) {
			list.add("v" + i);
		}
		assertTrue(list.elements[3] instanceof SpillableRef);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(list);
		ObjectList copy = (ObjectList) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		copy.add("v4");
		assertArrayEquals(new Object[] { "v0", "v1", "v2", "v3", "v4" }, copy.toArray());
	}

	@Test
	void zipEntryIsReadChangedAndSaved() throws Exception {
		File zip = dir.resolve("book.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "xl/a.xml", "xl/b.xml", "c.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("old " + name).getBytes());
			}
		}
		ConnectionInfo entry = FileAccess.resolve(zip + "/xl/a.xml", config());
		assertEquals("old xl/a.xml", read(entry));
		ConnectionInfo archive = FileAccess.resolve(zip.getPath(), config());
		assertTrue(CompressedFile.open(archive).isBlockAllocated(2));

		Handle changed = FileAccess.open(entry, 0, 4096, entry.getConfig());
		changed.writeRange(0, "new a".getBytes(), 0, 5);
		ConnectionInfo added = archive.resolve("/xl/d", "xml");
		Handle addedHandle = FileAccess.open(added, 0, 4096, added.getConfig());
		addedHandle.writeRange(0, "d".getBytes(), 0, 1);
		ObjectArrayList sources = new ObjectArrayList();
		ObjectArrayList handles = new ObjectArrayList();
		sources.add(entry);
		handles.add(changed);
		sources.add(added);
		handles.add(addedHandle);
		ArchiveFile.saveEntries(archive, null, sources, handles, Collections.singletonMap("xl/b.xml", ""));

		StringBuilder entries = new StringBuilder();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				entries.append(e.getName()).append('=').append(bytes).append(';');
			}
		}
		assertEquals("xl/a.xml=new a;c.txt=old c.txt;xl/d.xml=d;", entries.toString());
		assertEquals("new a", read(FileAccess.resolve(zip + "/xl/a.xml", config())));
	}
}
