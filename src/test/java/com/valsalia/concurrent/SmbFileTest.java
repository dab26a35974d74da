package com.valsalia.concurrent;

import static com.valsalia.concurrent.LocalAndMemoryFileTest.config;
import static com.valsalia.concurrent.LocalAndMemoryFileTest.read;
import static com.valsalia.concurrent.LocalAndMemoryFileTest.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Debian's samba (smbd, which .ci/run installs) on 127.0.0.1 with a share of its own; jcifs
 * speaks SMB1, so the server allows NT1. The samba user is the system user "nobody".
 */
class SmbFileTest {
	@TempDir
	static Path dir;
	static Process smbd;
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path share = Files.createDirectory(dir.resolve("share"));
		String conf = "[global]\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = " + port
				+ "\nserver min protocol = NT1\nntlm auth = yes\nserver role = standalone server\n"
				+ "passdb backend = tdbsam:" + dir + "/passdb.tdb\ndisable netbios = yes\nload printers = no\n"
				+ "printcap name = /dev/null\ndisable spoolss = yes\nlog file = " + dir + "/log.smbd\n";
		for (String d : new String[] { "private dir", "lock directory", "state directory", "cache directory",
				"pid directory", "ncalrpc dir" }) {
			conf += d + " = " + Files.createDirectory(dir.resolve(d.replace(' ', '_'))) + "\n";
		}
		conf += "[share]\npath = " + share + "\nread only = no\nforce user = root\n";
		Files.writeString(dir.resolve("smb.conf"), conf);
		Process passwd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", dir + "/smb.conf", "-s", "-a", "nobody")
				.redirectErrorStream(true).start();
		passwd.getOutputStream().write("secret\nsecret\n".getBytes());
		passwd.getOutputStream().close();
		assertEquals(0, passwd.waitFor(), new String(passwd.getInputStream().readAllBytes()));
		smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", dir + "/smb.conf")
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		url = "smb://nobody:secret@127.0.0.1:" + port + "/share/";
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor();
		}
	}

	@Test
	void smbFileIsWrittenReadAndDeleted() throws Exception {
		ConnectionInfo file = FileAccess.resolve(url + "book.xls", config());
		assertFalse(file.exists());
		write(file, "over smb");
		assertEquals("over smb", Files.readString(dir.resolve("share/book.xls")));
		Files.writeString(dir.resolve("share/other.xls"), "from the server");
		assertEquals("from the server", read(FileAccess.resolve(url + "other.xls", config())));
		assertTrue(file.delete());
		assertFalse(new File(dir.toFile(), "share/book.xls").exists());
	}

	@Test
	void missingFileAndWrongPasswordNameThePath() throws Exception {
		for (String path : new String[] { url + "missing.xls", url.replace("secret", "wrong") + "other.xls" }) {
			ConnectionInfo file = FileAccess.resolve(path, config());
			SQLException e = assertThrows(SQLException.class, () -> FileAccess.open(file, 6, 4096, file.getConfig()));
			assertTrue(e.getMessage().contains(path), e.getMessage());
		}
	}
}
