/*
 * Exposes an IIDLCaDSEV3RMIMoveVertical implementation over TCP as one-line JSON requests. The
 * constructor binds a server socket to a free port. rebind announces that port and each of the
 * three remote functions to a name server, or to a proxy if one was given. run starts two threads
 * that share a blocking queue: SkeletonServer accepts connections, parses one JSON line from each
 * and queues it with its still-open socket, and SkeletonService takes requests in order, checks
 * the object name and dispatches by FunctionName to the implementation.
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
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveVertical;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Runnable so that run starts the accepting and serving threads; teardown stops them and finalize
 * sends a bye message to the name server.
 */
public class IDLCaDSEV3RMIMoveVerticalSkeleton implements Runnable {
	/**
	 * On collection, opens one connection to the name server host and port stored by rebind, never
	 * the proxy, and sends a single bye line with the same ObjectName as the rebind messages.
	 * Because ok stays false the loop body runs once, and connection errors are only printed.
	 */
	@Override
    protected void finalize() throws Throwable {
        boolean ok = false;
        do {
	        try {          
                client = new Socket(nhost, port);
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
	      	
                JSONObject json = new JSONObject();
                json.put("Type", "bye");
                json.put("ObjectName", "IDLCaDSEV3RMIMoveVertical_" + serviceName);
                out.println(json.toJSONString());
				out.flush();
                client.close();  
	        } catch (UnknownHostException e) {
                e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
                if(client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                
                    }
                }
            }
        } while (ok);
	}
	
	private final IIDLCaDSEV3RMIMoveVertical impl;
	/**
	 * Shared by SkeletonServer as producer and SkeletonService as consumer, so requests are
	 * handled one at a time in arrival order.
	 */
	private final BlockingQueue<SkeletonClientRequest> queue = new LinkedBlockingQueue<SkeletonClientRequest>();
	/**
	 * Local port chosen by the system for svrSocket; it is sent to the name server as ObjectPort
	 * so callers know where to connect.
	 */
	private final int skeletonPort;
	/**
	 * Reused by rebind for each registration connection and by finalize for the bye message.
	 */
	private Socket client = null;
    private ServerSocket svrSocket = null;
    private Thread skeleton_server = null;
    private Thread skeleton_service = null;
    private SkeletonServer skeleton_server_impl = null;
    
    /**
     * Name server address, stored by rebind and later read by the rebind messages and by finalize.
     */
    private String nhost = null;
    private int port = 0;
    private String serviceName = null;
    /**
     * Holds placeholder values in the one-argument constructor; these fields are only read when
     * proxyIsSet is true.
     */
    private String proxyIp;
    private int proxyPort;
    private boolean proxyIsSet;
	
	
	/**
	 * Registers directly with the name server; port 0 lets the system pick any free port, which is
	 * then read back into skeletonPort.
	 */
	public IDLCaDSEV3RMIMoveVerticalSkeleton(IIDLCaDSEV3RMIMoveVertical impl) {
		this.impl = impl;
        proxyIp = "-1.-1.-1.-1";
        proxyPort = -2;
        proxyIsSet = false;
        
        try {
            svrSocket = new ServerSocket(0);
            svrSocket.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        {
            // The bound address is read back to learn the chosen port: if the system picked 50123,
            // rebind advertises ObjectPort 50123.
            SocketAddress socketAddress = svrSocket.getLocalSocketAddress();
            if (!(socketAddress instanceof InetSocketAddress)) {
                throw new IllegalArgumentException("Proxy.address() is not " +
                                                   "an InetSocketAddress: " +
                                                   socketAddress.getClass());
            }
            InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, getClass().getSimpleName(),
                    "Rebind from " + inetSocketAddress.getHostName());
            this.skeletonPort = inetSocketAddress.getPort();
        }
	}
	
    // all requests go to the given proxy instead of the name server
    public IDLCaDSEV3RMIMoveVerticalSkeleton(IIDLCaDSEV3RMIMoveVertical impl, String ip, int port) {
        this.impl = impl;
        proxyIp = ip;
        proxyPort = port;
        proxyIsSet = true;
        
        // Same socket setup as the other constructor; only the destination of the rebind
        // connections differs.
        try {
            svrSocket = new ServerSocket(0);
            svrSocket.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        {
            SocketAddress socketAddress = svrSocket.getLocalSocketAddress();
            if (!(socketAddress instanceof InetSocketAddress)) {
                throw new IllegalArgumentException("Proxy.address() is not " +
                                                   "an InetSocketAddress: " +
                                                   socketAddress.getClass());
            }
            InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, getClass().getSimpleName(),
                    "Rebind from " + inetSocketAddress.getHostName());
            this.skeletonPort = inetSocketAddress.getPort();
        }
    }
	
    /**
     * Synchronized accessor the service thread uses to reach the implementation for each call.
     */
    public synchronized IIDLCaDSEV3RMIMoveVertical getImpl() {
        return impl;
    }
    
    // rebind at Name Server
    public void rebind(String serviceName, String ipAddress, int portNr) {
        boolean ready;
        boolean ok = false;
        // Stored before connecting so that each rebind message, and the later bye in finalize,
        // carry this address.
        nhost = ipAddress;
        port = portNr;
        this.serviceName = serviceName;
        int nrService = 0;
        
        // The outer loop retries the whole registration: an IOException sets ok, waits one second
        // and starts again from the first function, so every function message is resent.
        do {
			ready = false;
			try {
                nrService = 0;
			    // One short connection per message: nrService 0, 1 and 2 send the entries for
			    // moveVerticalToPercent, stop and getCurrentVerticalPercent and return true; at 3
			    // a connection is opened, nothing is written and false ends the loop.
			    do {
				    if(proxyIsSet) {
		                client = new Socket(proxyIp, proxyPort);
		            } else {
		                client = new Socket(nhost, port);
		            }
				    PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				    // no answer from Server
				    ready = getNextRebindRequest(serviceName, out, nrService++);
				    out.flush();
	                client.close();
            	} while(ready);
	            ok = false;
        		// good case ok==false
			} catch (UnknownHostException e) {
                e.printStackTrace();
				System.exit(-1);
            } catch (IOException ioe) {
			    CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(), 
                        "Connection Refused - retry after short time! - Is NameServer running?");
			    ok = true;
			    try {
			    	TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					//do nothing
				}
			} finally {
		        if(client != null) {
		            try {
		                client.close();
		            } catch (IOException e) {
		        
		            }
		        }
		    }
	   } while (ok);
    }
    
    /**
     * run must have been called first, since the threads and the server object are created there.
     * Closing the server socket makes the blocked accept throw, which ends SkeletonServer, and
     * interrupting the service thread wakes its take.
     */
    public void teardown() {
        skeleton_server.interrupt();
        skeleton_server_impl.teardown();
        skeleton_service.interrupt();
    }

    @Override
    public void run() {
        // The same queue is given to both threads; the service thread also gets this skeleton so
        // it can reach the implementation through getImpl.
        skeleton_server_impl = new SkeletonServer(svrSocket, queue);
        skeleton_server = new Thread(skeleton_server_impl);
        skeleton_server.setName("SkeletonServer - " + getClass().getSimpleName());
        skeleton_server.start();
        skeleton_service = new Thread(new SkeletonService(queue, this));
        skeleton_service.setName("SkeletonService - " + getClass().getSimpleName());
        skeleton_service.start();
    }
    
    /**
     * Accepting side: reads exactly one line per connection and leaves the socket open so the
     * service thread can answer on it.
     */
    private class SkeletonServer implements Runnable {
        private final BlockingQueue<SkeletonClientRequest> clientRequestQueue;
        private final ServerSocket serverSocket;

        SkeletonServer(
            ServerSocket serverSocket,
            BlockingQueue<SkeletonClientRequest> clientRequestQueue) {
            this.clientRequestQueue = clientRequestQueue;
            this.serverSocket = serverSocket;
        }

        public void run() {
            try {
                JSONParser parser = new JSONParser();
                // The interrupt flag is only checked between connections; a blocked accept is
                // ended by closing the socket in teardown.
                while (!Thread.currentThread().isInterrupted()) {
                    Socket socket = serverSocket.accept();
                    String inputline = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					// Connections that close at once or send an empty line are dropped without a
					// reply.
					if(inputline == null) {
                        socket.close();
                        continue;
                    }
                    if(inputline.length() == 0) {
                        socket.close();
                        continue;
                    }
					JSONObject json;
                    try {
                        json = (JSONObject) parser.parse(inputline);
                    } catch (ParseException | ClassCastException e) {
                        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(),
                                "Malformed request ignored");
                        socket.close();
                        continue;
                    }
                    try {
                        // The socket now belongs to the queued request; the service thread is
                        // responsible for closing it.
                        clientRequestQueue.put(new SkeletonClientRequest(socket, json));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        socket.close();
                    }
                }
            } catch (IOException e) {
                // Reached when accept fails, including when teardown closes the socket; the thread
                // then ends.
                CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(), 
                        "Middleware socket closed");
            }
        }

        public void teardown() {
            try {
                this.serverSocket.close();
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Pairs the parsed request with the open connection it came from.
     */
    private class SkeletonClientRequest {
        public JSONObject json = null;
        public Socket socket = null;

        SkeletonClientRequest(Socket socket, JSONObject json) {
            this.json = json;
            this.socket = socket;
        }
    }

    /**
     * Consumer side: handles one queued request at a time on its own thread.
     */
    private class SkeletonService implements Runnable {
        BlockingQueue<SkeletonClientRequest> q = null;
        IDLCaDSEV3RMIMoveVerticalSkeleton skel = null;
        /**
         * Requests whose ObjectName differs from this exact value get an NOK response instead of a
         * call.
         */
        final static String CLASSNAME = "IDLCaDSEV3RMIMoveVertical";
        
        public void run() {
            doRunService();
        }

        public SkeletonService(
            BlockingQueue<SkeletonClientRequest> requestQueue,
            IDLCaDSEV3RMIMoveVerticalSkeleton skel) {
                this.q = requestQueue;
                this.skel = skel;
        }
        
        /**
         * The PrintWriter flushes automatically, so println sends the line before the socket is
         * closed; every answer closes its connection.
         */
        public void sendAnswer(Socket client, JSONObject json) {
            try {
                PrintWriter pw = new PrintWriter(client.getOutputStream(),true);
                pw.println(json.toJSONString());
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void closeSocket(Socket socket) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private synchronized void doRunService() {
            SkeletonClientRequest req = null;
            // After an interrupted take, req stays null and the restored interrupt flag ends this
            // loop.
            while(!Thread.currentThread().isInterrupted()) {
                req = null;
                try {
                    req = q.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                if(req != null) {
                    try {
                        // A missing ObjectName, FunctionName or parameter makes a cast, equals or
                        // unboxing throw; the RuntimeException catch below logs it and closes the
                        // socket without a reply.
                        if(!((String) req.json.get("ObjectName")).equals(CLASSNAME)) {
                            JSONObject json = new JSONObject();
                            json.put("Type", "Response");
                            json.put("State", "NOK");
                            json.put("Exception", "CaDSRMIClassNotFoundException");
                            sendAnswer(req.socket, json);
                            continue;
                        }
                        switchFunctions(req);
                    } catch (RuntimeException e) {
                        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, getClass().getSimpleName(),
                                "Invalid request ignored: " + e.getMessage());
                        closeSocket(req.socket);
                    }
                }
            }
        }

        /**
         * Each case reads its parameter array, named by the function's index in the rebind order,
         * into a map from position to int value, then calls the implementation. For example,
         * Parameter_For_Function_0 holding position 0 value 3 and position 1 value 50 gives id 3
         * and percent 50. Only getCurrentVerticalPercent sends the response object.
         */
        private synchronized JSONObject switchFunctions(SkeletonClientRequest req) {
            JSONObject jsonReq = req.json;
            JSONObject jsonResp = new JSONObject();
            jsonResp.put("Type", "Response");

            switch ((String) jsonReq.get("FunctionName")) {
                case "moveVerticalToPercent": {
                    Map<Long, Integer> parametermap = Collections.synchronizedMap(new HashMap<Long, Integer>());
                    JSONArray parameters = ((JSONArray) jsonReq.get("Parameter_For_Function_0"));
                    // json-simple yields numbers as Long, hence the casts; a negative position
                    // stops reading the remaining entries, and the int cast keeps only the low 32
                    // bits of value.
                    for (Object json : parameters) {
                        JSONObject parameter = (JSONObject) json;
                        long position = (Long) parameter.get("position");
                        if(position < 0L) {
                            break;
                        }
                        String type = (String) parameter.get("type");
                        int value = (int) ((long) parameter.get("value"));

                        switch (type) {
                            case "int": parametermap.put(position, value); break;
                            // Any type other than int ends the request with the socket closed and
                            // the implementation not called.
                            default: System.out.println("Type not supported ");	closeSocket(req.socket); return jsonResp;
                         }
                    }
                    /* call Implementation function */
                    int id = parametermap.get(0L);
                    int percent = parametermap.get(1L);
                    try {
                        // The socket is closed before the call, so the caller gets no reply and
                        // learns nothing of an exception from moveVerticalToPercent.
                        req.socket.close();
                        skel.getImpl().moveVerticalToPercent(id, percent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;	
                case "stop": {
                    Map<Long, Integer> parametermap = Collections.synchronizedMap(new HashMap<Long, Integer>());
                    JSONArray parameters = ((JSONArray) jsonReq.get("Parameter_For_Function_1"));
                    for (Object json : parameters) {
                        JSONObject parameter = (JSONObject) json;
                        long position = (Long) parameter.get("position");
                        if(position < 0L) {
                            break;
                        }
                        String type = (String) parameter.get("type");
                        int value = (int) ((long) parameter.get("value"));

                        switch (type) {
                            case "int": parametermap.put(position, value); break;
                            default: System.out.println("Type not supported ");	closeSocket(req.socket); return jsonResp;
                         }
                    }
                    /* call Implementation function */
                    int id = parametermap.get(0L);
                    try {
                        // As with moveVerticalToPercent, the connection is closed before the call
                        // and no reply is sent.
                        req.socket.close();
                        skel.getImpl().stop(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;	
                case "getCurrentVerticalPercent": {
                    Map<Long, Integer> parametermap = Collections.synchronizedMap(new HashMap<Long, Integer>());
                    // Parameters are parsed and type-checked here, but none are passed to the
                    // call.
                    JSONArray parameters = ((JSONArray) jsonReq.get("Parameter_For_Function_2"));
                    for (Object json : parameters) {
                        JSONObject parameter = (JSONObject) json;
                        long position = (Long) parameter.get("position");
                        if(position < 0L) {
                            break;
                        }
                        String type = (String) parameter.get("type");
                        int value = (int) ((long) parameter.get("value"));

                        switch (type) {
                            case "int": parametermap.put(position, value); break;
                            default: System.out.println("Type not supported ");	closeSocket(req.socket); return jsonResp;
                         }
                    }
                    /* call Implementation function */
                    try {
                        int ret = skel.getImpl().getCurrentVerticalPercent();
                        // The return value is sent as a string, for example "42", in a message
                        // with Type Response.
                        jsonResp.put("ReturnValue", "" + ret);
                        sendAnswer(req.socket,jsonResp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeSocket(req.socket);
                    }
                }
                break;	
                // Unknown function names close the connection with no reply.
                default: System.err.println("[ERROR] Function not supported ");	closeSocket(req.socket);break;					
            }
            return jsonResp;
        }
    }
    
    /**
     * Builds and writes the registration line for one function, chosen by index: 0 is
     * moveVerticalToPercent with two int parameters, 1 is stop with one, and 2 is
     * getCurrentVerticalPercent with none. Each line carries the object name, service, name server
     * address and ObjectPort. Any other index writes nothing and returns false, which ends the
     * inner loop in rebind.
     */
    private boolean getNextRebindRequest(String serviceName, PrintWriter out, int numberOFService) {
    	boolean returnValue = false;
    	JSONObject json = new JSONObject();
    	switch(numberOFService) {		
					case 0 : 
					json.put("Type", "rebind");
					json.put("ObjectName", "IDLCaDSEV3RMIMoveVertical_" + serviceName);
					json.put("Service", serviceName);
					json.put("NameServerIP", nhost);
					json.put("NameServerPort", port);
					json.put("Function", "moveVerticalToPercent");
					json.put("ID", 0L);
					json.put("ObjectPort", skeletonPort);
					// Keys of the form Function_<index>parameter_<position> give each parameter's
					// type; the index matches the Parameter_For_Function_<index> key read by
					// switchFunctions.
					json.put("Function_0parameter_0", "int");
					json.put("Function_0parameter_1", "int");out.println(json.toJSONString());
					returnValue = true;
					break;
					case 1 : 
					json.put("Type", "rebind");
					json.put("ObjectName", "IDLCaDSEV3RMIMoveVertical_" + serviceName);
					json.put("Service", serviceName);
					json.put("NameServerIP", nhost);
					json.put("NameServerPort", port);
					json.put("Function", "stop");
					json.put("ID", 0L);
					json.put("ObjectPort", skeletonPort);
					json.put("Function_1parameter_0", "int");out.println(json.toJSONString());
					returnValue = true;
					break;
					case 2 : 
					json.put("Type", "rebind");
					json.put("ObjectName", "IDLCaDSEV3RMIMoveVertical_" + serviceName);
					json.put("Service", serviceName);
					json.put("NameServerIP", nhost);
					json.put("NameServerPort", port);
					json.put("Function", "getCurrentVerticalPercent");
					json.put("ID", 0L);
					json.put("ObjectPort", skeletonPort);
					returnValue = true;out.println(json.toJSONString());
					break;
			}
        return returnValue;
    }
}
