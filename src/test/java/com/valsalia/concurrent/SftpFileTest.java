package com.valsalia.concurrent;

import static com.valsalia.concurrent.LocalAndMemoryFileTest.config;
import static com.valsalia.concurrent.LocalAndMemoryFileTest.read;
import static com.valsalia.concurrent.LocalAndMemoryFileTest.write;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.sql.SQLException;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpFileTest {
	@TempDir
	static Path root;
	static SshServer sshd;
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("host.key")));
		sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		url = "sftp://user:secret@127.0.0.1:" + sshd.getPort() + "/";
		// the driver trusts the server's host key through the known_hosts file of user.home
		Path ssh = Files.createDirectories(root.resolve("home/.ssh"));
		PublicKey key = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		Files.writeString(ssh.resolve("known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key) + "\n");
		System.setProperty("user.home", root.resolve("home").toString());
	}

	@AfterAll
	static void stopServer() throws Exception {
		sshd.stop();
	}

	@Test
	void sftpFileIsWrittenReadRenamedAndDeleted() throws Exception {
		ConnectionInfo file = FileAccess.resolve(url + "book.xls", config());
		write(file, "over sftp");
		assertEquals("over sftp", Files.readString(root.resolve("book.xls")));
		Files.writeString(root.resolve("other.xls"), "from the server");
		SftpRemoteFile other = (SftpRemoteFile) FileAccess.resolve(url + "other.xls", config());
		for (int i = 0; i < 10; i++) {
			assertTrue(other.getLastModified() > 0, "operation " + i + " on the pooled session");
		}
		assertEquals("from the server", read(other));
		assertTrue(file.renameTo(FileAccess.resolve(url + "renamed.xls", config())));
		assertEquals("over sftp", Files.readString(root.resolve("renamed.xls")));
		assertTrue(FileAccess.resolve(url + "renamed.xls", config()).delete());
		assertFalse(Files.exists(root.resolve("renamed.xls")));
	}

	@Test
	void missingFileWrongPasswordAndUnknownHostKeyNameThePath() throws Exception {
		// known_hosts names the server as 127.0.0.1, so its key is unknown under the name localhost
		Files.writeString(root.resolve("known.xls"), "on the server");
		for (String path : new String[] { url + "missing.xls", url.replace("secret", "wrong") + "book.xls",
				url.replace("127.0.0.1", "localhost") + "known.xls" }) {
			ConnectionInfo file = FileAccess.resolve(path, config());
			SQLException e = assertThrows(SQLException.class, () -> FileAccess.open(file, 6, 4096, file.getConfig()));
			assertTrue(e.getMessage().contains(path), e.getMessage());
		}
	}
}
