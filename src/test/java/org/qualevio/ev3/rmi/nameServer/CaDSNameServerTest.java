package org.qualevio.ev3.rmi.nameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The name server driven through its socket protocol.
 */
public class CaDSNameServerTest {

	private int port;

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

	@Test
	public void rebindResolveAndServices() throws Exception {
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

		assertEquals("OK", call("{\"Type\":\"rebind\",\"ObjectName\":\"IDLMove_Robot1\",\"Service\":\"Robot1\","
				+ "\"Function\":\"move\",\"ID\":0,\"ObjectPort\":5555,\"Function_0parameter_0\":\"int\"}").get("State"));

		JSONObject bound = call("{\"Type\":\"resolve\",\"ObjectName\":\"IDLMove_Robot1\"}");
		assertEquals("OK", bound.get("State"));
		assertEquals(5555L, bound.get("Port"));
		assertEquals("int", bound.get("Function_0parameter_0"));

		JSONObject unbound = call("{\"Type\":\"resolve\",\"ObjectName\":\"IDLMove_Robot2\"}");
		assertEquals("NOK", unbound.get("State"));

		JSONObject services = call("{\"Type\":\"services\"}");
		assertEquals("Robot1", services.get("0"));
		assertNull(services.get("1"));
	}
}
