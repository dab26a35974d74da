package com.valsalia.concurrent;

import static com.valsalia.concurrent.LocalAndMemoryFileTest.config;
import static com.valsalia.concurrent.LocalAndMemoryFileTest.read;
import static com.valsalia.concurrent.LocalAndMemoryFileTest.write;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpAndHttpFileTest {
	@TempDir
	static Path home;
	static FtpServer ftp;
	static HttpServer http;
	static String ftpUrl;
	static String httpUrl;

	@BeforeAll
	static void startServers() throws Exception {
		Files.createDirectory(home.resolve("dir"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassivePorts("0");
		data.setActiveLocalAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		// active mode must go through EPRT: PORT is refused
		factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("noPort", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				if (!request.getCommand().equalsIgnoreCase("PORT")) {
					return FtpletResult.DEFAULT;
				}
				session.write(new DefaultFtpReply(502, "PORT is off"));
				return FtpletResult.SKIP;
			}
		})));
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		ftpUrl = "ftp://user:secret@127.0.0.1:" + factory.getListener("default").getPort() + "/dir";

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/files/", exchange -> {
			File file = home.resolve("dir").resolve(exchange.getRequestURI().getPath().substring(7)).toFile();
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		httpUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/files/";
	}

	@AfterAll
	static void stopServers() {
		ftp.stop();
		http.stop(0);
	}

	static String onServer(String name) throws Exception {
		return Files.readString(home.resolve("dir").resolve(name));
	}

	@Test
	void ftpFileIsCreatedWrittenReadRenamedAndDeleted() throws Exception {
		ConnectionInfo file = FileAccess.resolve(ftpUrl, config()).resolve("book", "xls");
		assertFalse(file.exists());
		assertTrue(file.createNewFile());
		assertEquals("", onServer("book.xls"));
		write(file, "over ftp");
		assertEquals("over ftp", onServer("book.xls"));

		Files.writeString(home.resolve("dir/other.xls"), "from the server");
		assertEquals("from the server", read(FileAccess.resolve(ftpUrl + "/other.xls", config())));
		Files.writeString(home.resolve("dir/active.xls"), "in active mode");
		assertEquals("in active mode", read(FileAccess.resolve(ftpUrl + "/active.xls;mode=active", config())));

		Files.createDirectory(home.resolve("dir/folder.zip"));
		Files.writeString(home.resolve("dir/folder.zip/in.xls"), "in a folder");
		assertEquals("in a folder", read(FileAccess.resolve(ftpUrl + "/folder.zip/in.xls", config())));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("dir/book.zip")))) {
			zip.putNextEntry(new ZipEntry("a.xml"));
			zip.write("an entry".getBytes());
		}
		assertEquals("an entry", read(FileAccess.resolve(ftpUrl + "/book.zip/a.xml", config())));

		ConnectionInfo renamed = FileAccess.resolve(ftpUrl + "/renamed.xls", config());
		assertTrue(file.renameTo(renamed));
		assertFalse(home.resolve("dir/book.xls").toFile().exists());
		assertEquals("over ftp", onServer("renamed.xls"));
		assertTrue(renamed.delete());
		assertFalse(home.resolve("dir/renamed.xls").toFile().exists());
	}

	@Test
	void ftpUrlReadClosesItsConnection() throws Exception {
		Files.writeString(home.resolve("dir/url.xls"), "through the url");
		FtpStatistics statistics = ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics();
		int before = statistics.getCurrentConnectionNumber();
		assertEquals("through the url", read(FileAccess.resolve(ftpUrl + "/url.xls", config())));
		for (int i = 0; i < 100 && statistics.getCurrentConnectionNumber() > before; i++) {
			Thread.sleep(20);
		}
		assertEquals(before, statistics.getCurrentConnectionNumber());
	}

	@Test
	void httpFileIsRead() throws Exception {
		Files.writeString(home.resolve("dir/web.xls"), "over http");
		assertEquals("over http", read(FileAccess.resolve(httpUrl + "web.xls", config())));
	}

	@Test
	void missingFileAndWrongPasswordNameThePath() throws Exception {
		// a server that answers a short greeting and then closes the connection
		ServerSocket closing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = closing.accept()) {
				s.getOutputStream().write("220\r\n".getBytes());
			} catch (Exception e) {
				// the test fails on its own
			}
		}).start();
		String[] paths = { ftpUrl + "/missing.xls", ftpUrl.replace("secret", "wrong") + "/other.xls;mode=passive",
				httpUrl + "missing.xls", "ftp://user:secret@127.0.0.1:" + closing.getLocalPort() + "/x.xls;mode=passive" };
		for (String path : paths) {
			ConnectionInfo file = FileAccess.resolve(path, config());
			SQLException e = assertThrows(SQLException.class, () -> FileAccess.open(file, 6, 4096, file.getConfig()));
			assertTrue(e.getMessage().contains(path.replaceAll(";.*", "")), e.getMessage());
		}
		closing.close();
	}

	@Test
	void passiveReplyWithAOneDigitLastPortByteIsRead() throws Exception {
		// a server without EPSV, whose data port's low byte is 5
		ServerSocket data = null;
		for (int port = 160 * 256 + 5; data == null; port += 256) {
			try {
				data = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				// taken: the next one
			}
		}
		ServerSocket control = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String pasv = "227 Entering Passive Mode (127,0,0,1," + (data.getLocalPort() >> 8) + ",5)";
		ServerSocket dataPort = data;
		new Thread(() -> {
			while (true) {
				try (Socket s = control.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
					PrintStream out = new PrintStream(s.getOutputStream(), true);
					out.print("220 ready\r\n");
					for (String line; (line = in.readLine()) != null;) {
						String c = line.toUpperCase();
						out.print(c.startsWith("USER") ? "331 pass\r\n" : c.startsWith("EPSV") ? "500 no\r\n" : c.startsWith("PASV") ? pasv + "\r\n" : c.startsWith("SIZE") ? "213 4\r\n" : c.startsWith("RETR") ? "150 data\r\n" : "200 ok\r\n");
						if (c.startsWith("RETR")) {
							try (Socket d = dataPort.accept()) {
								d.getOutputStream().write("pasv".getBytes());
							}
							out.print("226 sent\r\n");
						}
					}
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		assertEquals("pasv", read(FileAccess.resolve("ftp://user:secret@127.0.0.1:" + control.getLocalPort() + "/x.xls;mode=passive", config())));
		control.close();
		data.close();
	}
}
