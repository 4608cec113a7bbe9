/*
 * Drives the name server over its socket protocol, one JSON line per connection and one reply line
 * back. Most tests run the server on a free port in a daemon thread; the last starts its main in a
 * child JVM reading config.json from its working directory. Covered are rebind, resolve, services
 * and bye, lines with no type, no object or no ID, and the close after each reply.
 */
package org.qualevio.ev3.rmi.nameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The name server driven through its socket protocol.
 */
public class CaDSNameServerTest {

	/**
	 * Set by startServer or by the main test before any call.
	 */
	private int port;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Retries a refused connection every 100 ms, so up to 52 attempts over about five seconds
	 * cover the server still starting; a reply-less close gives null.
	 */
	private JSONObject call(String request) throws Exception {
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				new PrintWriter(socket.getOutputStream(), true).println(request);
				String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				return answer == null ? null : (JSONObject) new JSONParser().parse(answer);
			} catch (java.net.ConnectException e) {
				if (tries > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private void startServer() throws Exception {
		// Port 0 yields a free port, released again so the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				new CaDSNameServer(port).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
	}

	@Test
	public void rebindResolveAndServices() throws Exception {
		startServer();

		// The rebind carries the service name, the function, its ID, the object's port and one
		// parameter type entry.
		assertEquals("OK", call("{\"Type\":\"rebind\",\"ObjectName\":\"IDLMove_Robot1\",\"Service\":\"Robot1\","
				+ "\"Function\":\"move\",\"ID\":0,\"ObjectPort\":5555,\"Function_0parameter_0\":\"int\"}").get("State"));

		JSONObject bound = call("{\"Type\":\"resolve\",\"ObjectName\":\"IDLMove_Robot1\"}");
		assertEquals("OK", bound.get("State"));
		// json-simple reads whole numbers as Long, hence 5555L.
		assertEquals(5555L, bound.get("Port"));
		assertEquals("int", bound.get("Function_0parameter_0"));

		JSONObject unbound = call("{\"Type\":\"resolve\",\"ObjectName\":\"IDLMove_Robot2\"}");
		assertEquals("NOK", unbound.get("State"));

		// Services come back keyed by index as strings; with one service bound, key 1 is absent.
		JSONObject services = call("{\"Type\":\"services\"}");
		assertEquals("Robot1", services.get("0"));
		assertNull(services.get("1"));

		/* a skeleton's bye names the object it was bound as */
		call("{\"Type\":\"bye\",\"ObjectName\":\"IDLMove_Robot1\"}");
		assertEquals("NOK", call("{\"Type\":\"resolve\",\"ObjectName\":\"IDLMove_Robot1\"}").get("State"));
	}

	@Test(timeout = 10000)
	public void lineNoObjectOrWithoutTypeOrRebindWithoutIdLeavesServerAnswering() throws Exception {
		startServer();

		// A line without Type and a JSON array each get no reply, and the calls after them show
		// the server still answers.
		assertNull(call("{\"ObjectName\":\"IDLGrip_Robot2\"}"));
		assertNull(call("[1]"));
		// A rebind lacking ID is refused, and the resolve after it shows nothing was bound.
		assertEquals("NOK", call("{\"Type\":\"rebind\",\"ObjectName\":\"IDLGrip_Robot2\",\"Service\":\"Robot2\","
				+ "\"Function\":\"move\",\"ObjectPort\":5555}").get("State"));
		assertEquals("NOK", call("{\"Type\":\"resolve\",\"ObjectName\":\"IDLGrip_Robot2\"}").get("State"));
	}

	@Test(timeout = 10000)
	public void connectionEndsAfterTheReply() throws Exception {
		startServer();
		call("{\"Type\":\"services\"}");

		try (Socket socket = new Socket("localhost", port)) {
			new PrintWriter(socket.getOutputStream(), true).println("{\"Type\":\"services\"}");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// With nothing bound the services reply is only the type; the following null shows the
			// server closed the connection after replying.
			assertEquals("{\"Type\":\"rply\"}", in.readLine());
			assertNull(in.readLine());
		}
	}

	@Test(timeout = 30000)
	public void mainServesOnConfiguredPortAbove32767() throws Exception {
		// Picks a port from 40000 to 49999, stepping up until one binds; such a port does not fit
		// in a signed 16-bit short.
		port = 40000 + (int) (Math.random() * 10000);
		while (!isFree(port)) {
			port++;
		}
		File dir = temp.newFolder();
		// The child's working directory is dir, so its main finds this config.json there.
		Files.write(new File(dir, "config.json").toPath(), ("{\"Version\":1,\"Port\":" + port + "}").getBytes());
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), CaDSNameServer.class.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		try {
			// call's retries cover the child JVM's start-up time.
			assertEquals("rply", call("{\"Type\":\"services\"}").get("Type"));
		} finally {
			// Ends the child even when the assertion fails.
			server.destroy();
		}
	}

	private static boolean isFree(int port) {
		// A port counts as free when a server socket can bind it; the socket is closed again at
		// once.
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}
}
