/*
 * Serves a gripper implementation to remote callers using line-based JSON over TCP. The
 * constructor binds a server socket on a port the system picks. rebind then announces each of the
 * three functions with that port to the nameserver, or to a proxy when one was given. run starts
 * an accepting thread and a dispatching thread joined by a queue; the dispatcher checks the object
 * name, decodes parameters and calls the implementation, answering only isGripperClosed. teardown
 * is valid only after run, and finalize sends a bye message under the registered name.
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
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveGripper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIMoveGripperSkeleton implements Runnable {

	/**
	 * Every dispatched call reaches this object through getImpl.
	 */
	private final IIDLCaDSEV3RMIMoveGripper impl;

	/**
	 * Hands parsed requests, each with its still-open socket, from the accepting thread to the
	 * dispatching thread; the queue is unbounded.
	 */
	private final BlockingQueue<SkeletonClientRequest> queue = new LinkedBlockingQueue<>();
	/**
	 * Port assigned by the system and read back after binding; it is advertised as ObjectPort in
	 * every registration.
	 */
	private final int skeletonPort;
	/**
	 * Shared by rebind and finalize for their outgoing connections.
	 */
	private Socket client = null;
	private ServerSocket svrSocket = null;
	private Thread skeleton_server = null;
	private Thread skeleton_service = null;

	private SkeletonServer skeleton_server_impl = null;

	/**
	 * Set by rebind; finalize reuses them to address the bye message.
	 */
	private String nhost = null;
	private int port = 0;
	private String service = null;

	// Optional Proxy
	private String proxyIp;
	private int proxyPort;
	/**
	 * When true, rebind connects to proxyIp:proxyPort, while the messages still carry the
	 * nameserver host and port.
	 */
	private boolean proxyIsSet;

	// Tells the nameserver that this object is gone
	@Override
	protected void finalize() throws Throwable {
		// Uses the same ObjectName format as the registrations. The close in finally repeats the
		// one in try; closing a socket that is already closed has no effect.
		try {
			client = new Socket(nhost, port);
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			JSONObject request = new JSONObject();
			request.put("Type", "bye");
			request.put("ObjectName", "IDLCaDSEV3RMIMoveGripper_" + service);
			out.println(request.toJSONString());
			out.flush();
			client.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					// ...ignore
				}
			}
		}
	}

	/**
	 * Binds without a proxy. The proxy fields get placeholder values that rebind ignores, because
	 * proxyIsSet is false.
	 */
	public IDLCaDSEV3RMIMoveGripperSkeleton(final IIDLCaDSEV3RMIMoveGripper impl) {
		this.impl = impl;
		proxyIp = "-1.-1.-1.-1";
		proxyPort = -2;
		proxyIsSet = false;

		try {
			// Port 0 asks the system for any free port, which is read back below into
			// skeletonPort.
			svrSocket = new ServerSocket(0);
			svrSocket.setReuseAddress(true);
		} catch (SocketException e1) {

			e1.printStackTrace();
		} catch (IOException e1) {

			e1.printStackTrace();
		}
		SocketAddress sock = svrSocket.getLocalSocketAddress();
		if (!(sock instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Proxy.address() is not " + "an InetSocketAddress: " + sock.getClass());
		}
		InetSocketAddress sockaddr = (InetSocketAddress) sock;
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, this.getClass().getSimpleName(),
				"Rebind from " + sockaddr.getHostName());
		skeletonPort = sockaddr.getPort();

	}

	/**
	 * Binds the same way as the other constructor, but rebind will send its registrations to
	 * proxyip:proxyport.
	 */
	public IDLCaDSEV3RMIMoveGripperSkeleton(final IIDLCaDSEV3RMIMoveGripper impl, String proxyip, int proxyport) {
		this.impl = impl;
		proxyIp = proxyip;
		proxyPort = proxyport;
		proxyIsSet = true;

		try {
			svrSocket = new ServerSocket(0);
			svrSocket.setReuseAddress(true);
		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		SocketAddress sock = svrSocket.getLocalSocketAddress();
		if (!(sock instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Proxy.address() is not " + "an InetSocketAddress: " + sock.getClass());
		}
		InetSocketAddress sockaddr = (InetSocketAddress) sock;
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, this.getClass().getSimpleName(),
				"Rebind from " + sockaddr.getHostName());
		skeletonPort = sockaddr.getPort();

	}

	public synchronized IIDLCaDSEV3RMIMoveGripper getImpl() {
		return impl;
	}

	/**
	 * Registers in one pass of four connections: indexes 0, 1 and 2 send closeGripper, openGripper
	 * and isGripperClosed, and index 3 writes nothing and ends the inner loop. Any IOException
	 * sleeps one second and restarts from index 0, so all three are resent; this repeats until a
	 * pass succeeds. An unknown host ends the process.
	 */
	public void rebind(final String service, final String host, final int portNumber) {
		nhost = host;
		port = portNumber;
		this.service = service;
		boolean finished = false;
		do {
			try {
				boolean another_rebindrequest = true;
				int numberOverAllRebinds = 0;
				do {

					// Cleared on each connection, so a pass that completes after earlier failures
					// leaves the outer loop.
					finished = false;
					if (proxyIsSet) {
						client = new Socket(this.proxyIp, this.proxyPort);
					} else {
						client = new Socket(this.nhost, this.port);
					}

					PrintWriter out = new PrintWriter(client.getOutputStream(), true);
					another_rebindrequest = this.getNextRebindRequest(service, out, numberOverAllRebinds++);
					out.flush();
					client.close();
				} while (another_rebindrequest);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				System.exit(-1);
			} catch (IOException e) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(),
						"Connection Refused - retry after short time! - Is NameServer running?");
				// Setting finished keeps the outer loop going; here it means retry, not done.
				finished = true;
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e1) {
				}

			} finally {
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						// ...ignore
					}
				}
			}
		} while (finished);
	}

	/**
	 * Requires run to have executed, since the thread fields are assigned there. Closing the
	 * server socket makes the blocked accept throw and ends the accepting thread, and the
	 * interrupt wakes the dispatcher out of take.
	 */
	public void teardown() {
		skeleton_server.interrupt();
		skeleton_server_impl.teardown();
		skeleton_service.interrupt();

	}

	/**
	 * Returns at once; both threads share the queue and the server socket bound in the
	 * constructor.
	 */
	@Override
	public void run() {
		skeleton_server_impl = new SkeletonServer(svrSocket, queue);
		skeleton_server = new Thread(skeleton_server_impl);
		skeleton_server.setName("SkeletonServer - " + this.getClass().getSimpleName());
		skeleton_server.start();

		skeleton_service = new Thread(new SkeletonService(queue, this));
		skeleton_service.setName("SkeletonService - " + this.getClass().getSimpleName());
		skeleton_service.start();

	}

	/**
	 * Writes the registration for one function index and returns true, or writes nothing and
	 * returns false past index 2. Functions taking an int declare it under
	 * Function_<index>parameter_0, the same index that switchFunctions uses for
	 * Parameter_For_Function_<index>; isGripperClosed declares no parameter.
	 */
	private boolean getNextRebindRequest(final String service, final PrintWriter out, final int numberOfRebinds) {
		boolean retval = false;
		JSONObject request = new JSONObject();
		switch (numberOfRebinds) {

		case 0:
			request.put("Type", "rebind");
			request.put("ObjectName", "IDLCaDSEV3RMIMoveGripper_" + service);
			request.put("Service", service);
			request.put("NameServerIP", nhost);
			request.put("NameServerPort", port);
			request.put("Function", "closeGripper");
			request.put("ID", 0L);
			request.put("ObjectPort", skeletonPort);
			request.put("Function_0parameter_0", "int");

			out.println(request.toJSONString());
			retval = true;
			break;

		case 1:
			request.put("Type", "rebind");
			request.put("ObjectName", "IDLCaDSEV3RMIMoveGripper_" + service);
			request.put("Service", service);
			request.put("NameServerIP", nhost);
			request.put("NameServerPort", port);
			request.put("Function", "openGripper");
			request.put("ID", 0L);
			request.put("ObjectPort", skeletonPort);
			request.put("Function_1parameter_0", "int");

			out.println(request.toJSONString());
			retval = true;
			break;

		case 2:
			request.put("Type", "rebind");
			request.put("ObjectName", "IDLCaDSEV3RMIMoveGripper_" + service);
			request.put("Service", service);
			request.put("NameServerIP", nhost);
			request.put("NameServerPort", port);
			request.put("Function", "isGripperClosed");
			request.put("ID", 0L);
			request.put("ObjectPort", skeletonPort);
			out.println(request.toJSONString());
			retval = true;
			break;

		default:
			retval = false;
		}
		return retval;

	}

	private class SkeletonServer implements Runnable {
		private final ServerSocket serverSocket;
		private final BlockingQueue<SkeletonClientRequest> clientRequestQueue;

		SkeletonServer(final ServerSocket serverSocket, final BlockingQueue<SkeletonClientRequest> clientRequestQueue) {
			this.clientRequestQueue = clientRequestQueue;
			this.serverSocket = serverSocket;
		}

		@Override
		public void run() {

			try {

				Socket nextConnection;
				JSONObject json = null;
				JSONParser parser = new JSONParser();
				while (!Thread.currentThread().isInterrupted()) {
					// Blocks until a caller connects. Once the server socket is closed, this call
					// throws and the outer catch ends the loop.
					nextConnection = this.serverSocket.accept();

					// Only the first line is read; the socket stays open so the dispatcher can
					// reply on it.
					String answer = new BufferedReader(new InputStreamReader(nextConnection.getInputStream()))
							.readLine();

					// Skip connections that sent nothing
					if (answer == null) {
						nextConnection.close();
						continue;
					}
					if (answer.length() == 0) {
						nextConnection.close();
						continue;
					}

					try {
						json = (JSONObject) parser.parse(answer);
					} catch (ParseException | ClassCastException e) {
						CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(),
								"Malformed request ignored");
						nextConnection.close();
						continue;
					}
					try {
						// The unbounded queue does not block on put. From here on the dispatcher
						// owns the socket and must close it.
						this.clientRequestQueue.put(new SkeletonClientRequest(nextConnection, json));
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						nextConnection.close();
					}

				}

			} catch (IOException e1) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(),
						"Middleware socket closed");
			}
		}

		public void teardown() {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}

		}

	}

	/**
	 * Pairs a parsed request with the socket it came on, which is still open.
	 */
	private class SkeletonClientRequest {
		public JSONObject json = null;
		public Socket socket = null;

		SkeletonClientRequest(Socket sock, JSONObject js) {
			json = js;
			this.socket = sock;
		}
	}

	private class SkeletonService implements Runnable {
		BlockingQueue<SkeletonClientRequest> q = null;
		IDLCaDSEV3RMIMoveGripperSkeleton skel = null;

		/**
		 * Requests must name exactly this class, without the _service suffix used when
		 * registering.
		 */
		final static String CLASSNAME = "IDLCaDSEV3RMIMoveGripper";

		@Override
		public void run() {
			doRunService();

		}

		public SkeletonService(final BlockingQueue<SkeletonClientRequest> q, final IDLCaDSEV3RMIMoveGripperSkeleton skel)

		{
			this.q = q;
			this.skel = skel;

		}

		/**
		 * Writes one JSON line and closes the socket, so each request gets at most one answer.
		 */
		public void sendAnswer(final Socket socket, final JSONObject json) {

			try {
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				out.println(json.toJSONString());
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		/**
		 * An interrupt during take sets the flag again and leaves req null, and the loop condition
		 * then ends the thread. A request for another object gets a NOK reply naming
		 * CaDSRMIClassNotFoundException. A RuntimeException from decoding, such as a missing key,
		 * a bad cast or an unsupported type or function, closes the socket with no reply.
		 */
		private synchronized void doRunService() {
			while (!Thread.currentThread().isInterrupted()) {

				JSONObject json;
				SkeletonClientRequest req = null;
				try {
					req = q.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}

				if (null == req) {
					continue;
				}

				json = req.json;

				try {
					if (!((String) json.get("ObjectName")).equals(CLASSNAME)) {

						JSONObject reply = new JSONObject();
						reply.put("Type", "Response");
						reply.put("State", "NOK");
						reply.put("Exception", "CaDSRMIClassNotFoundException");
						sendAnswer(req.socket, reply);
						continue;

					} else {
						switchFunctions(req);
					}
				} catch (RuntimeException e) {
					CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(),
							"Invalid request ignored: " + e.getMessage());
					closeSocket(req.socket);
				}
			}
		}

		private void closeSocket(final Socket socket) {
			try {
				socket.close();
			} catch (IOException e) {
				// ...ignore
			}
		}

		/**
		 * Decodes parameters from Parameter_For_Function_<index> as objects with position, type
		 * and value, stopping at the first negative position. For example,
		 * [{"position":0,"type":"int","value":3},{"position":-1}] gives {0=3}, so closeGripper(3)
		 * runs. doRunService does not use the returned reply.
		 */
		private synchronized JSONObject switchFunctions(final SkeletonClientRequest req) {

			JSONObject json = req.json;
			JSONObject reply = new JSONObject();
			reply.put("Type", "Response");
			String functionname = (String) json.get("FunctionName");
			switch (functionname) {

			///////////////////////////// CLOSEGRIPPER
			case "closeGripper":
				Map<Long, Object> mapClosegripper = Collections.synchronizedMap(new HashMap<Long, Object>());
				JSONArray jsonParaClosegripper = (JSONArray) json.get("Parameter_For_Function_0");
				for (Iterator<JSONObject> iterator = jsonParaClosegripper.iterator(); iterator.hasNext();) {
					final JSONObject para = iterator.next();
					// json-simple parses integer literals as Long, hence the long casts before
					// value is narrowed to int.
					long pos = (long) para.get("position");

					// Check for end of "list", negative numbers labeling the
					// end
					if (pos < 0) {
						break;
					}
					final String type = (String) para.get("type");
					final int value = (int) ((long) para.get("value"));

					switch (type) {
					case "int":
						mapClosegripper.put(pos, value);
						break;
					default:
						System.out.println("Type not supported ");
						throw new IllegalArgumentException("Type not supported");
					}
				}

				// Unboxing throws a NullPointerException when position 0 was not sent;
				// doRunService catches it and closes the socket.
				int para_id_closegripper = (int) mapClosegripper.get(0L);
				try {
					// The socket closes before the call, so the caller gets no answer and the
					// return value is dropped; exceptions from the implementation are only
					// printed.
					req.socket.close();
					skel.getImpl().closeGripper(para_id_closegripper);

				} catch (final Exception e) {

					e.printStackTrace();
				}

				break;

			///////////////////////////// OPENGRIPPER
			case "openGripper":
				Map<Long, Object> mapOpengripper = Collections.synchronizedMap(new HashMap<Long, Object>());
				JSONArray jsonParaOpengripper = (JSONArray) json.get("Parameter_For_Function_1");
				for (Iterator<JSONObject> iterator = jsonParaOpengripper.iterator(); iterator.hasNext();) {
					final JSONObject para = iterator.next();
					long pos = (long) para.get("position");

					// Check for end of "list", negative numbers labeling the
					// end
					if (pos < 0) {
						break;
					}
					final String type = (String) para.get("type");
					final int value = (int) ((long) para.get("value"));

					switch (type) {
					case "int":
						mapOpengripper.put(pos, value);
						break;
					default:
						System.out.println("Type not supported ");
						throw new IllegalArgumentException("Type not supported");
					}
				}

				int para_id_opengripper = (int) mapOpengripper.get(0L);
				try {
					req.socket.close();
					skel.getImpl().openGripper(para_id_opengripper);

				} catch (final Exception e) {

					e.printStackTrace();
				}

				break;

			///////////////////////////// ISGRIPPERCLOSED
			case "isGripperClosed":
				Map<Long, Object> mapIsgripperclosed = Collections.synchronizedMap(new HashMap<Long, Object>());
				JSONArray jsonParaIsgripperclosed = (JSONArray) json.get("Parameter_For_Function_2");
				for (Iterator<JSONObject> iterator = jsonParaIsgripperclosed.iterator(); iterator.hasNext();) {
					final JSONObject para = iterator.next();
					long pos = (long) para.get("position");

					// Check for end of "list", negative numbers labeling the
					// end
					if (pos < 0) {
						break;
					}
					final String type = (String) para.get("type");
					final int value = (int) ((long) para.get("value"));

					switch (type) {
					case "int":
						mapIsgripperclosed.put(pos, value);
						break;
					default:
						System.out.println("Type not supported ");
						throw new IllegalArgumentException("Type not supported");
					}
				}
				// The only case here that sends a reply: ReturnValue carries the result as a
				// string, so 1 becomes "1".
				int ret = 0;
				try {
					ret = skel.getImpl().isGripperClosed();
					reply.put("ReturnValue", "" + ret);
					sendAnswer(req.socket, reply);
				} catch (final Exception e) {

					e.printStackTrace();
					// A failing call closes the socket without an answer.
					closeSocket(req.socket);
				}

				break;

			default:
				System.err.println("[ERROR] Function not supported ");
				// Caught in doRunService, which closes the socket.
				throw new IllegalArgumentException("Function not supported");

			}
			return reply;

		}

	}

}
