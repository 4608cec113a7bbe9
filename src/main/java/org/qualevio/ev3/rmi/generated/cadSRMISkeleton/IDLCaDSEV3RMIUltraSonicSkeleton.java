/*
 * Registers an ultrasonic query service with a name server and answers its remote calls, which
 * arrive as one-line JSON requests on a port the OS picks. A constructor binds the server socket
 * and records its port; rebind announces that port, either directly or through a proxy, and
 * retries every second while connecting fails. run starts two threads that share one blocking
 * queue. The server thread accepts each connection, parses its first line and queues the socket
 * with the JSON; the service thread takes each request, checks the object and function names,
 * calls the implementation and writes one reply line before closing the socket.
 */
package org.qualevio.ev3.rmi.generated.cadSRMISkeleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIUltraSonic;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIUltraSonicSkeleton implements Runnable {

	// Reference of the implementation
	private final IIDLCaDSEV3RMIUltraSonic impl;

	// queue managing reception of requests
	private final BlockingQueue<SkeletonClientRequest> queue = new LinkedBlockingQueue<SkeletonClientRequest>();

	// port the skeleton listens on
	private final int skeletonPort;

	// if configure proxy is to be used to be reached
	private boolean proxyIsSet;

	// contact to nameserver to request rebind
	private Socket client = null;
	/**
	 * Opened in a constructor on port 0, so the OS picks a free port; it stays null if opening
	 * fails, and the address lookup that follows then throws.
	 */
	private ServerSocket svrSocket = null;
	private Thread skeleton_server = null;
	private Thread skeleton_service = null;
	private SkeletonServer skeleton_server_impl = null;
	/**
	 * nhost, port and name are set only by rebind and reused by finalize for the bye message;
	 * before rebind they are still null, 0 and null.
	 */
	private String nhost = null;
	private int port = 0;
	private String name = null;
	/**
	 * proxyIp and proxyPort are read by rebind only when proxyIsSet is true.
	 */
	private String proxyIp;
	private int proxyPort;

	// sends a bye message to the nameserver
	@Override
	protected void finalize() throws Throwable {
		// Runs when the garbage collector finalizes the skeleton: a new connection to nhost:port,
		// never the proxy, carries {"Type":"bye","ObjectName":"IDLCaDSEV3RMIUltraSonic_"+name}.
		// The do/while(false) body runs exactly once, and errors are only printed.
		try {
			do {
				client = new Socket(nhost, port);
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				JSONObject root = new JSONObject();
				root.put("Type", "bye");
				root.put("ObjectName", "IDLCaDSEV3RMIUltraSonic_" + name);
				out.println(root.toJSONString());
				out.flush();
				client.close();
			} while (false);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					// NOP
				}
			}
		}
	}

	// opens the server socket on a free port
	public IDLCaDSEV3RMIUltraSonicSkeleton(IIDLCaDSEV3RMIUltraSonic impl) {
		this.impl = impl;
		// proxyIsSet is false, so rebind never reads these two proxy values.
		proxyIp = "-1.-1.-1.-1";
		proxyPort = -2;
		proxyIsSet = false;
		try {
			svrSocket = new ServerSocket(0);
			svrSocket.setReuseAddress(true);
		} catch (SocketException se) {
			se.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SocketAddress address = svrSocket.getLocalSocketAddress();
		if (!(address instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Proxy.address() is not " + "an InetSocketAddress: "
					+ address.getClass());
		}
		InetSocketAddress inetAddress = (InetSocketAddress) address;
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, getClass().getSimpleName(),
				"Rebind from " + inetAddress.getHostName());
		// This port is what rebind advertises as ObjectPort, so clients reach the service by
		// connecting here.
		skeletonPort = inetAddress.getPort();
	}

	/**
	 * Same as the other constructor, except that rebind connects to proxyIp:proxyPort; the message
	 * still names nhost and port as NameServerIP and NameServerPort.
	 */
	public IDLCaDSEV3RMIUltraSonicSkeleton(IIDLCaDSEV3RMIUltraSonic impl, String proxyIp, int proxyPort) {
		this.impl = impl;
		this.proxyIp = proxyIp;
		this.proxyPort = proxyPort;
		proxyIsSet = true;
		try {
			svrSocket = new ServerSocket(0);
			svrSocket.setReuseAddress(true);
		} catch (SocketException se) {
			se.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		SocketAddress address = svrSocket.getLocalSocketAddress();
		if (!(address instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Proxy.address() is not " + "an InetSocketAddress: "
					+ address.getClass());
		}
		InetSocketAddress inetAddress = (InetSocketAddress) address;
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, getClass().getSimpleName(),
				"Rebind from " + inetAddress.getHostName());
		skeletonPort = inetAddress.getPort();
	}

	// return the implementation
	public synchronized IIDLCaDSEV3RMIUltraSonic getImpl() {
		return this.impl;
	}

	// rebind the instance on a nameserver specified as nhost:port,
	// repeated until successful
	public void rebind(String name, String hostname, int namingSvrPort) {
		// The outer loop repeats the whole sequence after any IOException, with a one-second
		// pause. The inner loop opens one connection per reqCount until getNextRebindRequest
		// returns false: count 0 sends the rebind and returns true, count 1 writes nothing and
		// returns false, so two connections are opened and the second carries no data.
		boolean repeatConnection = false;
		nhost = hostname;
		port = namingSvrPort;
		this.name = name;
		do {
			try {
				int reqCount = 0;
				boolean nextRequest;
				do {
					if (proxyIsSet) {
						client = new Socket(proxyIp, proxyPort);
					} else {
						client = new Socket(nhost, port);
					}
					PrintWriter out = new PrintWriter(client.getOutputStream(), true);
					nextRequest = getNextRebindRequest(name, out, reqCount);
					++reqCount;
					out.flush();
					client.close();
					repeatConnection = false;
				} while (nextRequest);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				// An unresolvable host ends the whole JVM with status -1 instead of retrying.
				System.exit(-1);
			} catch (IOException e) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(),
						  "Connection Refused - retry after short time! - Is NameServer running?");
				repeatConnection = true;
				// An interrupt during the pause is swallowed, and retrying continues.
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e1) {
				}
			} finally {
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						// NOP
					}
				}
			}
		} while (repeatConnection);
	}

	// tear down the services
	public void teardown() {
		// Interrupting the server thread alone does not unblock accept; closing the server socket
		// makes accept throw, which ends that loop. Interrupting the service thread wakes it from
		// take. Needs run to have been called first, otherwise these fields are null.
		skeleton_server.interrupt();
		skeleton_server_impl.teardown();
		skeleton_service.interrupt();
	}

	// spawn the services
	@Override
	public void run() {

		// Both threads get the same queue: the server produces requests, the service consumes
		// them.
		skeleton_server_impl = new SkeletonServer(svrSocket, queue);
		skeleton_server = new Thread(skeleton_server_impl);
		skeleton_server.setName("SkeletonServer - " + getClass().getSimpleName());

		skeleton_server.start();

		skeleton_service = new Thread(new SkeletonService(queue, this));
		skeleton_service.setName("SkeletonService - " + getClass().getSimpleName());
		skeleton_service.start();
	}

	/**
	 * Builds the rebind message for the given count and writes it to out; only count 0 writes
	 * anything, and every other count returns false to stop the caller's loop.
	 */
	private boolean getNextRebindRequest(String name, PrintWriter out, int reqCount) {
		boolean anotherRequest = true;
		JSONObject root = new JSONObject();
		switch (reqCount) {
		case 0:
			// first message to be sent
			root.put("Type", "rebind");
			root.put("ObjectName", "IDLCaDSEV3RMIUltraSonic_" + name);
			root.put("Service", name);
			root.put("NameServerIP", nhost);
			root.put("NameServerPort", port);
			// The one function this skeleton dispatches in switchFunctions.
			root.put("Function", "isUltraSonicOccupied");
			root.put("ID", 0L);
			root.put("ObjectPort", skeletonPort);
			out.println(root.toJSONString());
			break;

		default:
			anotherRequest = false;
			break;
		}

		return anotherRequest;
	}

	// Server, accepting connections and passing them to the handler
	private class SkeletonServer implements Runnable {

		private final ServerSocket serverSocket;
		private final BlockingQueue<SkeletonClientRequest> clientRequestQueue;

		SkeletonServer(ServerSocket serverSocket, BlockingQueue<SkeletonClientRequest> clientRequestQueue) {
			this.clientRequestQueue = clientRequestQueue;
			this.serverSocket = serverSocket;
		}

		@Override
		public void run() {
			try {
				JSONParser parser = new JSONParser();
				while (!Thread.currentThread().isInterrupted()) {
					// Blocks until a client connects; each connection carries exactly one request
					// line.
					Socket clientSocket = serverSocket.accept();
					// take the incoming information
					BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
					String inputLine = in.readLine();
					// A null line means the peer closed before sending anything; such connections
					// and empty lines are dropped without a reply.
					if (inputLine == null) {
						clientSocket.close();
						continue;
					}
					if (inputLine.length() == 0) {
						clientSocket.close();
						continue;
					}
					JSONObject rootobj;
					try {
						// A ClassCastException here means valid JSON that is not an object, such
						// as [1].
						rootobj = (JSONObject) parser.parse(inputLine);
					} catch (ParseException | ClassCastException e) {
						CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(),
								"Malformed request ignored");
						clientSocket.close();
						continue;
					}
					// Transform the information in a request
					try {
						// The socket stays open here; the service thread owns it from now on and
						// closes it after replying.
						clientRequestQueue.put(new SkeletonClientRequest(clientSocket, rootobj));
					} catch (InterruptedException e) {
						e.printStackTrace();
						clientSocket.close();
					}
				}
			} catch (IOException e) {
				// accept throws once teardown closes the server socket, which ends this thread.
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(),
						"Middleware socket closed");
			} // end catch

		}

		public void teardown() {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}

	}

	// Class representing a single request
	private class SkeletonClientRequest {

		public Socket socket = null;
		public JSONObject json = null;

		SkeletonClientRequest(Socket socket, JSONObject json) {
			this.json = json;
			this.socket = socket;
		}
	}

	// Class handling incoming request
	private class SkeletonService implements Runnable {

		/**
		 * Both fields are set once by the constructor; skeleton supplies the implementation
		 * through getImpl.
		 */
		BlockingQueue<SkeletonClientRequest> requestQueue = null;
		IDLCaDSEV3RMIUltraSonicSkeleton skeleton = null;

		/**
		 * Compared with the request's ObjectName; it lacks the "_"+name suffix used when
		 * registering.
		 */
		static final String CLASSNAME = "IDLCaDSEV3RMIUltraSonic";

		@Override
		public void run() {
			doRunService();
		}

		public SkeletonService(BlockingQueue<SkeletonClientRequest> requestQueue,
				IDLCaDSEV3RMIUltraSonicSkeleton skeleton) {
			this.requestQueue = requestQueue;
			this.skeleton = skeleton;
		}

		// answer message to client
		public void sendAnswer(Socket socket, JSONObject json) {
			// Writes one line, then closes the socket, which ends the client's readLine.
			try {
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				out.println(json.toJSONString());
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// very simple implementation of runnable
		private synchronized void doRunService() {
			while (!Thread.currentThread().isInterrupted()) {
				// get incoming message
				SkeletonClientRequest ncr = null;
				try {
					// Blocks until the server thread queues a request.
					ncr = requestQueue.take();
					// requests come in whenever we have them
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag so the loop condition ends the thread; ncr stays
					// null, so nothing is processed.
					Thread.currentThread().interrupt();
				}
				if (ncr == null) {
					continue;
				}

				try {
					// check the class
					String objectName = (String) ncr.json.get("ObjectName");
					if (!objectName.equals(CLASSNAME)) {
						// CaDSRMIClassNotFoundException Case
						JSONObject jobjret = new JSONObject();
						jobjret.put("Type", "Response");
						jobjret.put("State", "NOK");
						jobjret.put("Exception", "CaDSRMIClassNotFoundException");
						sendAnswer(ncr.socket, jobjret);
						continue;
					} else {
						// execute the request, the answer is sent in switchFunctions
						this.switchFunctions(ncr);
					}
				} catch (RuntimeException e) {
					// Also covers bad casts or missing fields inside switchFunctions, such as a
					// null FunctionName, which makes the string switch throw.
					CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(),
							"Invalid request ignored: " + e.getMessage());
					closeSocket(ncr.socket);
				}
			}
		}

		// here you can define the remote available functions

		private synchronized JSONObject switchFunctions(SkeletonClientRequest ncr) {
			// The returned object is ignored by the caller; each branch either sends the reply or
			// closes the socket itself.
			JSONObject rootobj = ncr.json;
			JSONObject jobjret = new JSONObject();
			jobjret.put("Type", "Response");
			String fn = (String) rootobj.get("FunctionName");

			switch (fn) {

			case "isUltraSonicOccupied": {
				// parameter of function isUltraSonicOccupied
				Map functionParameters = Collections.synchronizedMap(new HashMap());
				// Each element holds position, type and value. A negative position stops the scan,
				// and any type other than "int" closes the socket without a reply. For example,
				// [{"position":0,"type":"int","value":5}] stores the key 0L with the value 5.
				JSONArray jparray = (JSONArray) rootobj.get("Parameter_For_Function_0");

				for (Iterator iterator = jparray.iterator(); iterator.hasNext();) {
					JSONObject pp = (JSONObject) iterator.next();
					long pos = (Long) pp.get("position");
					if (pos < 0) {
						break;
					}
					String type = (String) pp.get("type");
					// The JSON parser yields a Long; casting to int keeps the low 32 bits, so
					// 4294967297 becomes 1.
					int value = (int) ((long) pp.get("value"));

					switch (type) {

					case "int": {
						functionParameters.put(pos, value);
						break;
					}

					default: {
						System.out.println("Type not supported ");
						closeSocket(ncr.socket);
						return jobjret;
					}

					}
				} // end for

				try {
					// The implementation takes no arguments, so the collected parameters do not
					// reach it.
					int returnValue = skeleton.getImpl().isUltraSonicOccupied();

					// Sent as a string, so 1 travels as "1"; the client turns it back into a
					// number.
					jobjret.put("ReturnValue", returnValue + "");
					sendAnswer(ncr.socket, jobjret);
				} catch (Exception e) {
					e.printStackTrace();
					// If the implementation throws, the socket is closed without a reply, and the
					// client reads null.
					closeSocket(ncr.socket);
				}

				break;
			}

			default: {
				System.err.println("[ERROR] Function not supported ");
				// Unknown function names get no reply; the client sees the connection close.
				closeSocket(ncr.socket);
				break;
			}
			} // end switch

			return jobjret;
		}

		/**
		 * Ignores close errors so that cleanup cannot throw.
		 */
		private void closeSocket(Socket s) {
			try {
				s.close();
			} catch (IOException e) {
				// NOP
			}
		}

	}

}
