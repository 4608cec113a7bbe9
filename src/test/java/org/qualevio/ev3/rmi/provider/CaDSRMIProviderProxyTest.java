package org.qualevio.ev3.rmi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import org.junit.Test;
import org.qualevio.ev3.rmi.proxy.CaDSProxyServer;

/**
 * The provider registered through a proxy, which forwards the registration to the name server
 * and the calls to the provider.
 */
public class CaDSRMIProviderProxyTest extends ProviderRobotChecks
{
	@Test(timeout = 120000)
	public void consumerDrivesRealRobotThroughProxy() throws Exception
	{
		int nsPort = freeShortPort();
		int proxyPort = freeShortPort();
		startNameServer(nsPort);
		CaDSProxyServer.main(new String[] { "-p", String.valueOf(proxyPort) });
		CaDSRMIProvider.main(new String[] { "-p", String.valueOf(nsPort), "-t", "REAL",
				"-ph", "localhost", "-pp", String.valueOf(proxyPort) });
		checkRobotThroughConsumer(nsPort);
		/* the proxy names a forwarding thread after each object registered through it */
		boolean forwarded = false;
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			// |= keeps the result true once any thread name matches "Proxy " plus the object's
			// name.
			forwarded |= thread.getName().equals("Proxy IDLCaDSEV3RMIMoveHorizontal_Default");
		}
		assertTrue(forwarded);
	}

	@Test(timeout = 20000)
	public void registrationsAndCallsGoOnAfterFailures() throws Exception
	{
		int nsPort = freeShortPort();
		int proxyPort = freeShortPort();
		int providerPort = freeShortPort();
		startNameServer(nsPort);
		CaDSProxyServer.main(new String[] { "-p", String.valueOf(proxyPort) });
		String registration = "{\"Type\":\"rebind\",\"ObjectName\":\"IDLProxied_Robot\",\"Service\":\"Robot\","
				+ "\"Function\":\"f\",\"ID\":0,\"NameServerIP\":\"localhost\",\"NameServerPort\":" + nsPort;

		/* a registration without ObjectPort is dropped, the next one still reaches the name server */
		assertNull(ask(proxyPort, registration + "}"));
		JSONObject bound = null;
		// Repeated until the proxy answers; a null answer is retried, not failed.
		while (bound == null)
		{
			String answer = ask(proxyPort, registration + ",\"ObjectPort\":" + providerPort + "}");
			bound = answer == null ? null : (JSONObject) new JSONParser().parse(answer);
		}
		assertEquals("OK", bound.get("State"));
		JSONObject resolved = (JSONObject) new JSONParser()
				.parse(ask(nsPort, "{\"Type\":\"resolve\",\"ObjectName\":\"IDLProxied_Robot\"}"));
		// The port the name server holds is the proxy's forwarding port, not providerPort.
		int forwardPort = ((Long) resolved.get("Port")).intValue();

		/* the provider is not up on the first call, then it answers the second */
		assertNull(ask(forwardPort, "{\"Type\":\"Request\"}"));
		// The fake provider is bound before the second call and serves just that one call.
		try (ServerSocket provider = new ServerSocket(providerPort))
		{
			new Thread(() -> {
				try (Socket call = provider.accept())
				{
					new BufferedReader(new InputStreamReader(call.getInputStream())).readLine();
					new PrintWriter(call.getOutputStream(), true).println("{\"ReturnValue\":\"1\"}");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}).start();
			assertEquals("{\"ReturnValue\":\"1\"}", ask(forwardPort, "{\"Type\":\"Request\"}"));
		}
	}

	/** Sends one line to the port and returns the one line answered, null at end of stream */
	private static String ask(int port, String line) throws Exception
	{
		// Refusals are retried every 100 ms, and the 52nd refusal fails, after about 5 s.
		for (int tries = 0;; tries++)
		{
			try (Socket socket = new Socket("localhost", port))
			{
				new PrintWriter(socket.getOutputStream(), true).println(line);
				return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			} catch (java.net.ConnectException e)
			{
				if (tries > 50)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
