package org.qualevio.ev3.rmi.nameServer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Name server that handles one client at a time. Each connection carries one JSON request line,
 * gets at most one JSON reply line, and is then closed.
 */
public class CaDSNameServer {
	
	/**
	 * Where a named object can be reached, and which parameter strings each of its functions
	 * registered.
	 */
	private class RMIEntry {
		
		private RMIEntry () {}
		
		public RMIEntry (String objectRemoteHost, int objectRemotePort,
				String service) {
			this.objectRemoteHost = objectRemoteHost;
			this.objectRemotePort = objectRemotePort;
			this.service = service;
		}
		
		public String objectRemoteHost;

		public int objectRemotePort;
		
		public String service;
		
		/**
		 * Keyed by function name. The inner map is keyed by parameter position, counted from 0 as
		 * read in doRebind.
		 */
		public Map <String /*functionName*/, Map<Integer /*ID*/, String /*value*/>> functionMap = Collections.synchronizedMap( new HashMap <String, Map<Integer,String>>());
		
	}
	
	/** Default port of CaDS name server */
	private final static int DEFAULT_PORT = 4096;

	
	/**
	 * Resolved against the working directory. Its "Port" replaces DEFAULT_PORT.
	 */
	private static final String filePath = "config.json";

	
	/** Hash map of stored binder entries */
	static private Map<String /*objectName*/, RMIEntry> objectMap = Collections.synchronizedMap(new HashMap<String, RMIEntry>());
	
	/** This attribute contains the port for the name service */
	private int nameServicePort = 0;
	
	/**
	 * Constructor of name server class
	 * @param nameServicePort Port this name service listens to 
	 */
	public CaDSNameServer(int nameServicePort) {
		this.nameServicePort = nameServicePort;
	}
	
	/** Processes a name resolve request
	 * @param jsonMsg The JSON request message
	 * @return JSON reply message with host, port and function parameters
	 */
	private JSONObject doResolve(JSONObject jsonMsg) {
		JSONObject resolveReplyMsg = new JSONObject();
		resolveReplyMsg.put("Type", "rply");
		/* get the object name */
		String objectName = (String) jsonMsg.get("ObjectName");
		/* get the host and port for object name */
		RMIEntry remoteRMIEntry = objectMap.get(objectName);
		if (remoteRMIEntry != null){
			// i numbers functions by their position in map iteration, not by the ID sent at
			// rebind, and the function name itself is not sent. With two functions of two
			// parameters each, the keys are Function_0parameter_0, Function_0parameter_1,
			// Function_1parameter_0 and Function_1parameter_1.
			int i = 0;
			resolveReplyMsg.put("Host", remoteRMIEntry.objectRemoteHost);
			resolveReplyMsg.put("Port", remoteRMIEntry.objectRemotePort);
			
			for (Iterator<Map.Entry <String, Map<Integer, String>>> it = remoteRMIEntry.functionMap.entrySet().iterator(); it.hasNext() ; ) {
				Map.Entry <String, Map<Integer, String>> pairs = it.next();
				Map <Integer, String> miniMap = pairs.getValue();
			    for (Iterator<Map.Entry<Integer, String>> it2 = miniMap.entrySet().iterator(); it2.hasNext(); ) {
			        Map.Entry<Integer, String> pairs2 = it2.next();
			        resolveReplyMsg.put("Function_" + i + "parameter_" + pairs2.getKey().toString(), pairs2.getValue());
			    }
			    i++;
			}
			
			
			resolveReplyMsg.put("State", "OK");
		}else {
			resolveReplyMsg.put("State", "NOK");
			resolveReplyMsg.put("Error Description", "Object and function not binded...");
		}
		
		
		return resolveReplyMsg;		
	}
	
	/** Process a rebind request
	 * @param jsonMsg The JSON request message
	 * @param clientSocket The client that requested name service registration
	 * @return JSON reply message
	 */
	private JSONObject doRebind(JSONObject jsonMsg,Socket clientSocket) {
		
		JSONObject rebindReplyMsg = new JSONObject();	
		rebindReplyMsg.put("Type", "rply");		
		/* get remote socket address */
		Object remoteAddress = clientSocket.getRemoteSocketAddress();
		/* only inet socket addresses carry a host name */
		if (!(remoteAddress instanceof InetSocketAddress)) {
			// The stored host comes from the registering connection, not from the message, so the
			// object must be reachable at the address it registered from.
			throw new IllegalArgumentException("Proxy.address() is not "
					+ "an InetSocketAddress: " + remoteAddress.getClass());
		}
		/* get remote InetSocketAddress */
		InetSocketAddress remoteSocketAddress = (InetSocketAddress) remoteAddress;
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, 
				getClass().getSimpleName(),
				"Rebind from " + remoteSocketAddress.getHostName() +
				" Port: " + remoteSocketAddress.getPort());		
		/* get the object name */
		String objectName = (String) jsonMsg.get("ObjectName");
		/* a rebind needs the object's port, and the ID of its function */
		if (jsonMsg.get("ObjectPort") == null || (jsonMsg.get("Function") != null && jsonMsg.get("ID") == null)) {
			rebindReplyMsg.put("State", "NOK");
			rebindReplyMsg.put("Error Description", "ObjectPort or ID missing...");
			return rebindReplyMsg;
		}
		/* get the port on with the object is hosted */
		int objectPort = (int) ((long) jsonMsg.get("ObjectPort"));
		
		String service = (String) jsonMsg.get("Service");

		if (!Thread.currentThread().isInterrupted()) 
		{
		int j = 0;
		String function = (String) jsonMsg.get("Function");
			// A rebind without "Function" stores nothing but still gets an "OK" reply.
			if (function != null){
				// ID only selects which "Function_<ID>parameter_<j>" keys are read. It is not
				// stored.
				long ID = (long) jsonMsg.get("ID");
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
						getClass().getSimpleName(),
						"Object: " + objectName + " with function " + function 
						+ ", we will be rebinded");
				
				Map <Integer, String> miniMap= Collections.synchronizedMap(new HashMap<Integer, String>());
				
				RMIEntry newRMIEntry;
				// A new function is added to the existing entry, which keeps its old host, port
				// and service. Rebinding a function that is already known drops the whole entry,
				// including its other functions, and starts a fresh one with the new host, port
				// and service.
				if (objectMap.get(objectName) == null){
					newRMIEntry = new RMIEntry (remoteSocketAddress.getHostName(), objectPort, service);	
				} else {
					newRMIEntry = objectMap.get(objectName);
					if (newRMIEntry.functionMap.containsKey(function)) {
						newRMIEntry.functionMap.remove(function);
						CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
								getClass().getSimpleName(),
								"Function known!!!! Clean complete Object: " + objectName);
						newRMIEntry = new RMIEntry (remoteSocketAddress.getHostName(), objectPort, service);						
					}
					objectMap.remove(objectName);
				}
				// Reads indices 0, 1, 2, ... and stops at the first one missing. If parameters 0,
				// 1 and 3 are sent, only 0 and 1 are kept.
				while (!Thread.currentThread().isInterrupted()) {
					String parValue = (String) jsonMsg.get("Function_" + ID + "parameter_" + j);
					if (parValue != null){
					miniMap.put(j, parValue);
					j++;
					
					} else {
						break;
					}
				}	
				newRMIEntry.functionMap.put(function, miniMap);
				objectMap.put(objectName, newRMIEntry);
			}
		}	
		rebindReplyMsg.put("State", "OK");
		return rebindReplyMsg;		
	}
	

	/**
	 * Services are listed under keys "0", "1", ... in map iteration order. Object names are not
	 * included, and the reply has no "State".
	 */
	private synchronized JSONObject getAllServices(JSONObject jsonMsg) {
		JSONObject servicesReplyMsg = new JSONObject();
		servicesReplyMsg.put("Type", "rply");
		int i = 0;
		for (Map.Entry <String, RMIEntry> pairs : objectMap.entrySet()) {
			servicesReplyMsg.put(String.valueOf(i++), pairs.getValue().service);
		}
		return servicesReplyMsg;
	}

	/**
	 * Delete object entry
	 * @param jsonMsg JSON request
	 */
	private synchronized void doRemove(JSONObject jsonMsg) {		
		/* get the object name */
		String objectName = (String) jsonMsg.get("ObjectName");
		/* unbind the name*/
		for (Iterator<Map.Entry <String, RMIEntry>> it = objectMap.entrySet().iterator(); it.hasNext(); ) {
			// A missing ObjectName matches no key, so nothing is removed.
			if (it.next().getKey().equals(objectName)) {
				it.remove();
			}
		}
		
	}

	/** entry method for this class*/
	public void start() throws UnknownHostException, IOException {

		Socket clientSocket = null;
		JSONParser parser = new JSONParser();
		/* create new socket that listens on the servicePort*/
		ServerSocket serverSocket = new ServerSocket();	
		/* enable reuse of port every time the server is restarted */
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(nameServicePort));
		
		JSONObject jsonMsg = null, replyMsg = null;
		String messageType = null;
		
		// The next accept waits until this client's line has been read and answered.
		while (!Thread.currentThread().isInterrupted()) {			
			/* wait for new incomming connections*/
			clientSocket = serverSocket.accept();
			/* get message */
			String inputLine = new BufferedReader(new InputStreamReader(
					clientSocket.getInputStream())).readLine();
			/* check if input line is null*/
			if (inputLine == null){
				clientSocket.close();
				continue;
			}
			// Null and empty lines are dropped without a reply.
			if (inputLine.isEmpty()) {
				clientSocket.close();
				continue;
			}
			/* try to parse String to JSON object */
			try {
				// The ClassCastException also covers valid JSON that is not an object (for example
				// an array) and a non-string "Type".
				jsonMsg = (JSONObject) parser.parse(inputLine);
				/* check if JSON object is empty*/
				if (jsonMsg.isEmpty()){
					clientSocket.close();
					continue;
				}
				/* get message type*/
				messageType = (String) jsonMsg.get("Type");
			} catch (ParseException | ClassCastException e) {
				e.printStackTrace();
				clientSocket.close();
				continue;
			}
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
					getClass().getSimpleName(),
					"CaDSNameServer: in: " + jsonMsg.toJSONString());
			/* what to do?*/
			switch (String.valueOf(messageType)) {
			case "rebind":
				replyMsg = doRebind(jsonMsg, clientSocket);
				break;
			case "resolve":
				replyMsg = doResolve(jsonMsg);
				break;
			case "services":
				replyMsg = getAllServices(jsonMsg);
				break;
			// "bye" sends no reply; the connection is simply closed.
			case "bye":
				doRemove(jsonMsg);
				break;
			default:
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
						getClass().getSimpleName(),
						"Message type not supported");
				break;
			}
			if (replyMsg != null){
				new PrintWriter(clientSocket.getOutputStream(), true)
					.println(replyMsg.toJSONString());
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
						getClass().getSimpleName(),
						"CaDSNameServer: out: " + replyMsg.toJSONString());
				// Reset so that a later request that builds no reply does not resend this one.
				replyMsg = null;
			}
			clientSocket.close();
		}
		serverSocket.close();		
	}
	
	static public void main(String args[]) {
		CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.ALWAYS, false, "");
		
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
				CaDSNameServer.class.getSimpleName(),
				"Start CaDS myRMI Middleware Nameservice (CaCMMNa)");
		
		FileReader reader = null;
		
		long port = DEFAULT_PORT;
		
		/*Config Parameter aus .json File auslesen*/
		try {
			reader = new FileReader(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		JSONParser parser = new JSONParser();
		// The config must be a JSON object holding integer "Version" and "Port". If either is
		// missing, the unboxing cast below throws.
		JSONObject jsonObject = null;
		try {
			jsonObject = (JSONObject) parser.parse(reader);
			reader.close();
		} catch (IOException | ParseException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		/*Config Parameter auslesen*/
		//Versionsnummer 
		long version = (long) jsonObject.get("Version");
		System.out.println("[INFO] Load config for Version " + version);
		
		//Nameserver Port
		port = (long) jsonObject.get("Port");
		System.out.println("[INFO] Use port from config file  " + port);
		
		/* try to start server */
		try {
			// start() blocks until the thread is interrupted or an I/O error ends it.
			new CaDSNameServer((int) port).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
