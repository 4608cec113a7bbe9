/*
 * Accepts registration messages on a TCP port, one JSON line per connection, and for each one
 * starts a Proxy thread that relays calls to the registering host at the given ObjectPort. It then
 * replaces ObjectPort in that JSON with the proxy's own port and sends it to the name server named
 * in the message. The name server's one-line reply is relayed back to the registering client.
 * Registrations are handled one at a time on a single thread, while each proxy runs on its own
 * thread.
 */
package org.qualevio.ev3.rmi.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CaDSProxyServer implements Runnable {

	private final int port;

	public static void main(String[] args) {

		// Port 15555 is used unless "-p" overrides it; i indexes the flag of each flag/value pair.
		int port = 15555, i = 0;

		CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.ALWAYS, false, "none");

		if (args.length > 0 && args[0].equals("-help")) {
			System.out.println("Help:");
			System.out.println("-p - Set the port for Proxy <default: \"15555\">");
			System.exit(1);
		} else if (args.length % 2 == 1) {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, " Invalid parameter set!");
		} else if (args.length > 1) {
			// Arguments are read in pairs: for {"-p", "16000"} the port becomes 16000 and i
			// becomes 2, which ends the loop. An unknown flag is logged and its value skipped. A
			// non-numeric port makes Integer.valueOf throw NumberFormatException, so main ends
			// before any thread starts.
			do {
				switch (args[i]) {
				case "-p":
					port = Integer.valueOf(args[i + 1]);
					CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, " Use port " + port);
					break;
				default:
					CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, " Unknow Parameter" + args[i] + args[i + 1]);
					break;
				}
				i += 2;
			} while (i != args.length);
		}
		// main returns right after starting the thread; that non-daemon thread keeps the JVM
		// alive.
		final CaDSProxyServer proxyServer = new CaDSProxyServer(port);
		Thread server = new Thread(proxyServer);
		server.setName("ProxyServer");
		server.start();
		return;
	}

	private CaDSProxyServer(int port) {
		this.port = port;
	}

	/**
	 * Binds the listening socket once and then serves registrations forever; if the bind fails,
	 * the thread ends.
	 */
	@Override
	public void run() {
		String consumerString = "";
		Socket inConnection = null;
		BufferedReader inFromConsumer = null;
		PrintWriter outToConsumer = null;
		ServerSocket inSocket = null;

		try {
			inSocket = new ServerSocket(port);

		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		while (true) {
			try {
				inConnection = inSocket.accept();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed accept only skips to the next connection.
				continue;
			}
			try {
				inFromConsumer = new BufferedReader(new InputStreamReader(inConnection.getInputStream()));
				outToConsumer = new PrintWriter(new OutputStreamWriter(inConnection.getOutputStream()));
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, "ProxyServer: wait for message");
				consumerString = inFromConsumer.readLine();
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, "ProxyServer: message - " + consumerString);

				if (consumerString != null) {

					JSONParser parser = new JSONParser();
					// Malformed JSON throws ParseException, and a non-object value throws
					// ClassCastException; both are caught below.
					JSONObject json = (JSONObject) parser.parse(consumerString);

					String objectName = (String) json.get("ObjectName");

					// The provider address comes from the connection's remote host, not from the
					// message, so the proxy targets the machine that registered.
					String ip = inConnection.getInetAddress().getHostAddress();
					// Going through toString lets ObjectPort arrive as either a JSON number or a
					// string; a missing key throws NullPointerException before any proxy starts.
					int objectPort = Integer.parseInt(json.get("ObjectPort").toString());

					final ServiceEntry serviceEntry = new ServiceEntry(objectName, ip, objectPort);

					// The Proxy constructor already binds its port, so p.getPort() is valid before
					// the thread runs.
					final Proxy p = new Proxy(serviceEntry);
					Thread server = new Thread(p);
					server.setName("Proxy " + objectName);
					server.start();

					// Connect to Nameserver
					String nameserverIP = json.get("NameServerIP").toString();
					int nameserverPort = Integer.parseInt(json.get("NameServerPort").toString());
					try (Socket outConnection = new Socket(nameserverIP, nameserverPort)) {
						BufferedReader inFromRegistry = new BufferedReader(
								new InputStreamReader(outConnection.getInputStream()));
						PrintWriter outToRegistry = new PrintWriter(new OutputStreamWriter(outConnection.getOutputStream()));
						// All other fields are forwarded unchanged, so the name server records the
						// proxy's port instead of the provider's.
						json.put("ObjectPort", p.getPort()); // Propagate the port the proxy is listening on
						outToRegistry.println(json.toJSONString());
						outToRegistry.flush();
						// This blocks for one reply line; null means the name server closed, and
						// then nothing is sent to the client.
						String response = inFromRegistry.readLine();
						if (response != null) {
							// Forward the NameServer's answer to the consumer
							outToConsumer.println(response);
							outToConsumer.flush();
						}
					}
				}
			} catch (IOException e) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
						this.getClass().getSimpleName() + " -  IOException " + e.getMessage());
				e.printStackTrace();
			} catch (ParseException | RuntimeException e) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
						this.getClass().getSimpleName() + " -  " + e.getClass().getSimpleName() + " " + e.getMessage());
				e.printStackTrace();
			}

			// Each connection carries exactly one registration and is closed afterwards.
			try {
				inFromConsumer.close();
				outToConsumer.close();
				inConnection.close();
			} catch (IOException e) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
						this.getClass().getSimpleName() + " -  IOException " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

}
