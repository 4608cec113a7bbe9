/*
 * Exposes an implementation of the horizontal-move interface to remote callers over plain TCP,
 * using one line of JSON per connection. A constructor binds a server socket on a free port, and
 * rebind then registers each of the three remote functions with the name server (or a proxy),
 * opening one connection per function. run starts two threads that share a blocking queue:
 * SkeletonServer accepts connections and queues each socket with its parsed message, and
 * SkeletonService takes them off, checks the object name and dispatches by function name to the
 * implementation. finalize sends a "bye" for the registered object name, and teardown stops both
 * threads.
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
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveHorizontal;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIMoveHorizontalSkeleton implements Runnable {

	/**
	 * Receiver of every dispatched call; the service thread reaches it through getImpl.
	 */
	private final IIDLCaDSEV3RMIMoveHorizontal impl;
	/**
	 * Hand-off between the accepting thread and the dispatching thread; a LinkedBlockingQueue
	 * created without a capacity is bounded only by Integer.MAX_VALUE, so put in practice blocks
	 * only if interrupted.
	 */
	private final BlockingQueue<SkeletonClientRequest> queue = new LinkedBlockingQueue<SkeletonClientRequest>();

	/**
	 * Shared by rebind and finalize for their outgoing connections, so their finally blocks close
	 * whichever socket was opened last.
	 */
	private Socket client = null;
	private ServerSocket svrSocket = null;
	/**
	 * Port the OS picked for svrSocket, advertised to the name server as ObjectPort in every
	 * rebind message.
	 */
	private final int skeletonPort;
	private Thread skeleton_server = null;
	private Thread skeleton_service = null;
	private SkeletonServer skeleton_server_impl = null;
	//ip und port des Nameservers, u.a. fuer den finalizer damit wir uns "abmelden" koennen
	private String nhost = null;
	/**
	 * Set by rebind; until then nhost is null and port is 0, and finalize uses these same values.
	 */
	private int    port  = 0;
	private String serviceName = null;

	//proxy server 
	private String proxyIp;
	/**
	 * When proxyIsSet is true, rebind connects to proxyIp/proxyPort instead, but the messages
	 * still carry nhost and port as NameServerIP and NameServerPort.
	 */
	private int    proxyPort;
	private boolean proxyIsSet;

	/**
	 * Sends a single "bye" line to the name server recorded by rebind; released is never set to
	 * true here, so the loop body runs exactly once.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			boolean released = false;
			do{
				client = new Socket(nhost, port);  
				PrintWriter toNameServer = new PrintWriter(client.getOutputStream(), true);
				JSONObject request = new JSONObject();
				request.put("Type", "bye"); 	
				// Same ObjectName that rebind registers, so the name server can match the "bye" to
				// the earlier registrations.
				request.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontal_" + serviceName);
				toNameServer.println(request.toJSONString());
				toNameServer.flush();
				client.close();
			}
			while(released);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(client != null)  {try { client.close(); } catch(IOException e) {} }
		}
	}

	/**
	 * Direct mode: the proxy fields get placeholder values and proxyIsSet stays false, so rebind
	 * talks to nhost/port directly.
	 */
	public IDLCaDSEV3RMIMoveHorizontalSkeleton(IIDLCaDSEV3RMIMoveHorizontal _impl) {
		this.impl = _impl;
		this.proxyIp = "-1.-1.-1.-1";
		this.proxyPort = -2;
		this.proxyIsSet = false;
		try {
			this.svrSocket = new ServerSocket(0); //wir wollen einen freien Port fuer die Kommuniktion haben
			this.svrSocket.setReuseAddress(true);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 

		SocketAddress socketAddress = this.svrSocket.getLocalSocketAddress();
		if (!(socketAddress instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Proxy.address() is not an InetSocketAddress: " + socketAddress.getClass());
		}
		InetSocketAddress localSocketAddress = (InetSocketAddress)socketAddress;
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, this.getClass().getSimpleName(), "Rebind from " + localSocketAddress.getHostName() );
		// If the OS hands out port 50123, that number is what each of the rebind messages
		// announces as ObjectPort.
		this.skeletonPort = localSocketAddress.getPort();

	}


	/**
	 * Proxy mode: identical to the other constructor except that rebind will open its connections
	 * to the given proxy address.
	 */
	public IDLCaDSEV3RMIMoveHorizontalSkeleton(IIDLCaDSEV3RMIMoveHorizontal _impl, String _proxyIp, int _proxyPort) {
		this.impl = _impl;
		this.proxyIp = _proxyIp;
		this.proxyPort = _proxyPort;
		this.proxyIsSet = true;
		try {
			this.svrSocket = new ServerSocket(0); //wir wollen einen freien Port fuer die Kommuniktion haben
			this.svrSocket.setReuseAddress(true);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 

		SocketAddress socketAddress = this.svrSocket.getLocalSocketAddress();
		if (!(socketAddress instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("Proxy.address() is not an InetSocketAddress: " + socketAddress.getClass());
		}
		InetSocketAddress localSocketAddress = (InetSocketAddress)socketAddress;
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, this.getClass().getSimpleName(), "Rebind from " + localSocketAddress.getHostName() );
		this.skeletonPort = localSocketAddress.getPort();

	}

	
	public synchronized IIDLCaDSEV3RMIMoveHorizontal getImpl() {
		return impl;
	}

	/**
	 * Records the name server address for finalize, then asks getNextRebindRequest for message 0,
	 * 1, 2, ... on a fresh connection each time until it returns false; messages 0 to 2 return
	 * true and number 3 writes nothing, so four connections are opened and the last one carries no
	 * data. A refused connection waits one second and starts over, and an unknown host ends the
	 * JVM.
	 */
	public void rebind(String _serviceName, String _nhost, int _port)  {

		boolean released = false;
		this.nhost = _nhost; //wir muessen uns beim finalizer "beim nameservien abmelden"
		this.port = _port;
		this.serviceName = _serviceName;

		do{
			try {
				// Reset inside the retry loop, so after an IOException all registrations are sent
				// again starting with function 0.
				int nextRequestNr = 0;
				boolean nextRequestAvailable;
				//fuer jede Rebind-Nachricht wird eine eigene Verbindung aufgebaut
				do{
					if(proxyIsSet){ client = new Socket(proxyIp, proxyPort); } else{ client = new Socket(nhost, port); }

					PrintWriter toNameServer = new PrintWriter(client.getOutputStream(), true);			
					nextRequestAvailable = getNextRebindRequest(_serviceName, toNameServer, nextRequestNr++);
					toNameServer.flush();
					client.close();
					released = false;
				}while(nextRequestAvailable);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				System.exit(-1);
			} catch (IOException e) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(), "Connection Refused - retry after short time! - Is NameServer running?");
				// Makes the outer loop repeat; the inner loop sets it back to false after each
				// successful message.
				released = true;
				try {
					TimeUnit.SECONDS.sleep( 1 );
				} catch (InterruptedException e1) {
				}
			} finally{
				if(client != null)  { try { client.close(); } catch(IOException e) {} }
			}

		}while(released);

	}


	/**
	 * Needs run to have been called first, since the thread fields are only set there. Closing the
	 * server socket is what unblocks accept, which then throws and ends SkeletonServer.run;
	 * interrupting the service thread makes take throw, and that thread's loop then exits.
	 */
	public void teardown(){
		this.skeleton_server.interrupt();
		this.skeleton_server_impl.teardown();
		this.skeleton_service.interrupt();
	}

	/**
	 * Returns right after starting both threads, which share the queue; the server thread is
	 * created first so requests have a consumer as soon as both are running.
	 */
	@Override
	public void run() {

		this.skeleton_server_impl = new SkeletonServer(this.svrSocket, queue);
		this.skeleton_server = new Thread(skeleton_server_impl);
		this.skeleton_server.setName("SkeletonServer - " + this.getClass().getSimpleName());
		this.skeleton_server.start();

		this.skeleton_service = new Thread(new SkeletonService(queue, this));
		this.skeleton_service.setName("SkeletonService - " + this.getClass().getSimpleName());
		this.skeleton_service.start();


	}	
	//=========================================================================


	/** getNextRebindRequest schreibt eine JSON-Nachricht fuer jede einzelne Funktion welche bei
	 * dem Nameserver rebind wird
	 */
	private boolean getNextRebindRequest( String _serviceName, PrintWriter _toNameServer, int _nextRequestNr){

		// Writes the rebind message numbered _nextRequestNr and returns true; any number outside 0
		// to 2 writes nothing and returns false, which ends rebind's loop. The keys
		// "Function_<n>parameter_<i>" list the parameter types, with n matching the
		// "Parameter_For_Function_<n>" array that switchFunctions reads: two ints for
		// moveHorizontalToPercent, one for stop and none for getCurrentHorizontalPercent.
		boolean nextRequestAvailable = false;
		JSONObject request = new JSONObject();

		switch(_nextRequestNr){
		

		/* ============================= start function moveHorizontalToPercent =========================================*/
		case 0:	
					request.put("Type", "rebind"); 	
					request.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontal_" + _serviceName);					
					request.put("Service", _serviceName);
					request.put("NameServerIP", this.nhost);
					request.put("NameServerPort", this.port);
					request.put("Function", "moveHorizontalToPercent"); 
					request.put("ID", 0L);  //immer ID = 0
					request.put("ObjectPort", this.skeletonPort);
					request.put("Function_0parameter_0", "int"); // Typ von Parameter 0 (erstes Parameter) hier setzt man die Liste mit den Parametern an die man brauch
	request.put("Function_0parameter_1", "int"); // Typ von Parameter 1 (zweites Parameter) hier setzt man die Liste mit den Parametern an die man brauch
					_toNameServer.println(request.toJSONString());
					
					nextRequestAvailable = true;
				break;
		/* ================================= stop function moveHorizontalToPercent =========================================*/
		/* ============================= start function stop =========================================*/
		case 1:	
					request.put("Type", "rebind"); 	
					request.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontal_" + _serviceName);					
					request.put("Service", _serviceName);
					request.put("NameServerIP", this.nhost);
					request.put("NameServerPort", this.port);
					request.put("Function", "stop"); 
					request.put("ID", 0L);  //immer ID = 0
					request.put("ObjectPort", this.skeletonPort);
					request.put("Function_1parameter_0", "int"); // Typ von Parameter 0 (erstes Parameter) hier setzt man die Liste mit den Parametern an die man brauch
					_toNameServer.println(request.toJSONString());
					
					nextRequestAvailable = true;
				break;
		/* ================================= stop function stop =========================================*/
		/* ============================= start function getCurrentHorizontalPercent =========================================*/
		case 2:	
					request.put("Type", "rebind"); 	
					request.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontal_" + _serviceName);					
					request.put("Service", _serviceName);
					request.put("NameServerIP", this.nhost);
					request.put("NameServerPort", this.port);
					request.put("Function", "getCurrentHorizontalPercent"); 
					request.put("ID", 0L);  //immer ID = 0
					request.put("ObjectPort", this.skeletonPort);
					_toNameServer.println(request.toJSONString());
					
					nextRequestAvailable = true;
				break;
		/* ================================= stop function getCurrentHorizontalPercent =========================================*/

		}

		return nextRequestAvailable;
	}
	
	
	
	

	//=========================================================================


	private class SkeletonServer implements Runnable {

		/**
		 * Producer end of the shared queue; SkeletonService consumes from the same instance.
		 */
		private final BlockingQueue<SkeletonClientRequest> clientRequestQueue;
		private final ServerSocket serverSocket;

		//=========================================================================
		/** 
		 * Der Server lauscht auf dem Socket, empfaengt JSON-Daten und legt diese in die Warteschlange des SkeletonService
		 */
		SkeletonServer(ServerSocket _serverSocket, BlockingQueue<SkeletonClientRequest> _clientRequestQueue) {
			this.clientRequestQueue = _clientRequestQueue;
			this.serverSocket = _serverSocket;
		}

		/**
		 * Reads only the first line of each connection and leaves the socket open, handing it to
		 * the service thread, which either replies on it or closes it.
		 */
		public void run() {   //Einmal gestartet, soll dauerhaft neue Anfragen entgegen nehmen

			try {
				JSONParser parser = new JSONParser();
				while (!Thread.currentThread().isInterrupted()){ //als lange es geht, arbeiten ;)						
						Socket activeClient = this.serverSocket.accept();
						BufferedReader fromNameServer = new BufferedReader(new InputStreamReader(activeClient.getInputStream()));
						String readFromClient = fromNameServer.readLine();

						// A connection closed without data or sending an empty line is dropped
						// without a reply.
						if(readFromClient == null){ activeClient.close(); continue; }
						if(readFromClient.length() == 0){ activeClient.close(); continue; }

						JSONObject nextRequest;
						try {
							// ClassCastException covers valid JSON whose top level is not an
							// object, such as an array.
							nextRequest = (JSONObject)parser.parse(readFromClient);
						} catch (ParseException | ClassCastException e) {
							CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(), "Malformed request ignored");
							activeClient.close(); continue;
						}
						try {
							this.clientRequestQueue.put(new SkeletonClientRequest(activeClient, nextRequest)); 
						} catch (InterruptedException e) {
							e.printStackTrace();
							activeClient.close();
						}
				}
			} catch (IOException e) {
				// Reached when teardown closes the server socket and accept throws, which ends
				// this thread.
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(), "Middleware socket closed");
			}
		}

		public void teardown(){
			try {
				serverSocket.close();
			} catch (IOException e) {}
		}
	}


	/**
	 * Pairs the still-open client socket with its parsed message; whoever takes it from the queue
	 * must answer on the socket or close it.
	 */
	private class SkeletonClientRequest {
		public SkeletonClientRequest(Socket _clientSocket, JSONObject _jsonMessage) { this.json = _jsonMessage; this.socket = _clientSocket; }
		public JSONObject json = null;
		public Socket socket = null;
	}

	private class SkeletonService implements Runnable {

		BlockingQueue<SkeletonClientRequest> requestQueue = null;
		IDLCaDSEV3RMIMoveHorizontalSkeleton skeleton = null;
		/**
		 * Incoming requests must name exactly this string, without the "_" + serviceName suffix
		 * that rebind and finalize add to ObjectName.
		 */
		static final String CLASSNAME = "IDLCaDSEV3RMIMoveHorizontal";

		@Override
		public void run() {
			this.doRunService();      			
		}

		public SkeletonService(BlockingQueue<SkeletonClientRequest> _requestQueue, IDLCaDSEV3RMIMoveHorizontalSkeleton _skel){
			this.requestQueue = _requestQueue;
			this.skeleton = _skel;
		}

		/**
		 * Writes the answer as one JSON line and then closes the socket, so each connection
		 * carries at most one reply.
		 */
		public void sendAnswer(Socket _socket, JSONObject _nextAnswer){
			try {
				PrintWriter toNameServer = new PrintWriter(_socket.getOutputStream(), true);
				toNameServer.println(_nextAnswer.toJSONString());
				_socket.close();
			} catch (IOException e) { e.printStackTrace(); }
		}

		//=========================================================================
		private synchronized void doRunService(){

			SkeletonClientRequest nextRequest = null;

			// The loop ends once the thread is interrupted; the catch below sets the flag again
			// because take clears it when it throws.
			while (!Thread.currentThread().isInterrupted()) {   
				nextRequest = null;
				try {
					nextRequest = this.requestQueue.take();
				} catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); }

				// Only reached with null when take was interrupted.
				if(nextRequest == null) { continue; }   

				try {
					// A missing ObjectName makes equals throw a NullPointerException and a
					// non-string value a ClassCastException; both land in the RuntimeException
					// catch below.
					if(!((String)nextRequest.json.get("ObjectName")).equals(CLASSNAME )){
						JSONObject errorMessage = new JSONObject();
						errorMessage.put("Type", "Response");
						errorMessage.put("State", "NOK");
						errorMessage.put("Exception", "CaDSRMIClassNotFoundException");
						sendAnswer(nextRequest.socket, errorMessage);
					} else{
						this.switchFunctions(nextRequest); 
					}
				} catch (RuntimeException e) {
					CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.getClass().getSimpleName(), "Invalid request ignored: " + e.getMessage());
					closeQuietly(nextRequest.socket);
				}
			}
		}
		
		
				
		/**
		 * Closes a socket, ignoring any IOException, when no answer will be sent.
		 */
		private void closeQuietly(Socket _socket){
			try { _socket.close(); } catch (IOException e) {}
		}

		/**
		 * Collects the parameters from "Parameter_For_Function_<n>" into a map keyed by position
		 * and then calls the implementation. For the two void functions the socket is closed
		 * before the call, so the caller gets no reply and does not wait for the work; only
		 * getCurrentHorizontalPercent answers. The returned object is not used by doRunService.
		 */
		private synchronized JSONObject switchFunctions(SkeletonClientRequest _request){

			JSONObject tmpObject = _request.json;
			JSONObject answer = new JSONObject();
			answer.put("Type", "Response");
			// A missing FunctionName makes the string switch throw a NullPointerException, caught
			// in doRunService.
			switch((String)tmpObject.get("FunctionName")){
		/* ============================= start function moveHorizontalToPercent =========================================*/
		case "moveHorizontalToPercent":
						Map<Long, Object> tmp_moveHorizontalToPercent = Collections.synchronizedMap(new HashMap<Long, Object>());
						JSONObject tmp_moveHorizontalToPercentJSON = null;
						// If the array is absent this is null and the for loop throws a
						// NullPointerException.
						JSONArray func0paramsJSONArray = (JSONArray)tmpObject.get("Parameter_For_Function_0");
						
						for(Object oo: func0paramsJSONArray){		
										tmp_moveHorizontalToPercentJSON = (JSONObject)oo;
										// position must be a JSON integer, which json-simple
										// parses as Long; anything else fails the cast.
										long position = (long)tmp_moveHorizontalToPercentJSON.get("position");
										// A negative position stops reading any entries that
										// follow it in the array.
										if(position < 0) { break; }
										/*
										 * Aus dem JSON wird das Argument gelesen. Damit es nachher mit dem 
										 * Rest zusammen in die Funktion uebergeben werden kann, muss geschaut
										 * werden, welcher Typ den eigentlich uebergeben werden muss...
										 */
										String type = (String)tmp_moveHorizontalToPercentJSON.get("type");
										if(!"int".equals(type)) { throw new IllegalArgumentException("Type not supported"); }
										// The long is narrowed to int, so 4294967297 becomes 1.
										Object value = (int)((Long)tmp_moveHorizontalToPercentJSON.get("value")).longValue();
										switch(type){
										case "int":
											// A repeated position overwrites the value stored
											// earlier for it.
											tmp_moveHorizontalToPercent.put(position, value);	
										
														break;
										default: System.out.println("Type not supported " ); System.exit(-1);
										}					
						}

		
										// For
										// [{"position":0,"type":"int","value":3},{"position":1,"type":"int","value":75}]
										// this gives moveId 3 and movePercent 75; a missing
										// position gives null, and unboxing it throws a
										// NullPointerException.
										int moveId = (int)tmp_moveHorizontalToPercent.get(0L);					

										int movePercent = (int)tmp_moveHorizontalToPercent.get(1L);					

			
							
						try {
							//Ab hier wird die Original-Funktion mit den extrahierten Argumenten aufgerufen
							_request.socket.close();
							skeleton.getImpl().moveHorizontalToPercent(moveId, movePercent);			           
						} catch (Exception e) {
							e.printStackTrace();
						} 
						break;
		/* ============================= stop function moveHorizontalToPercent =========================================*/
		/* ============================= start function stop =========================================*/
		case "stop":
						Map<Long, Object> tmp_stop = Collections.synchronizedMap(new HashMap<Long, Object>());
						JSONObject tmp_stopJSON = null;
						JSONArray func1paramsJSONArray = (JSONArray)tmpObject.get("Parameter_For_Function_1");
						
						for(Object oo: func1paramsJSONArray){		
										tmp_stopJSON = (JSONObject)oo;
										long position = (long)tmp_stopJSON.get("position");
										if(position < 0) { break; }
										/*
										 * Aus dem JSON wird das Argument gelesen. Damit es nachher mit dem 
										 * Rest zusammen in die Funktion uebergeben werden kann, muss geschaut
										 * werden, welcher Typ den eigentlich uebergeben werden muss...
										 */
										String type = (String)tmp_stopJSON.get("type");
										if(!"int".equals(type)) { throw new IllegalArgumentException("Type not supported"); }
										Object value = (int)((Long)tmp_stopJSON.get("value")).longValue();
										switch(type){
										case "int":
											tmp_stop.put(position, value);	
										
														break;
										default: System.out.println("Type not supported " ); System.exit(-1);
										}					
						}

		
										// Only position 0 is used; entries at other positions are
										// stored but ignored.
										int stopId = (int)tmp_stop.get(0L);					
			
							
						try {
							//Ab hier wird die Original-Funktion mit den extrahierten Argumenten aufgerufen
							_request.socket.close();
							skeleton.getImpl().stop(stopId);			           
						} catch (Exception e) {
							e.printStackTrace();
						} 
						break;
		/* ============================= stop function stop =========================================*/
		/* ============================= start function getCurrentHorizontalPercent =========================================*/
		case "getCurrentHorizontalPercent":
						Map<Long, Object> tmp_getCurrentHorizontalPercent = Collections.synchronizedMap(new HashMap<Long, Object>());
						JSONObject tmp_getCurrentHorizontalPercentJSON = null;
						// This function takes no arguments, but the array must still be present
						// because the loop below iterates it.
						JSONArray func2paramsJSONArray = (JSONArray)tmpObject.get("Parameter_For_Function_2");
						
						for(Object oo: func2paramsJSONArray){		
										tmp_getCurrentHorizontalPercentJSON = (JSONObject)oo;
										long position = (long)tmp_getCurrentHorizontalPercentJSON.get("position");
										if(position < 0) { break; }
										/*
										 * Aus dem JSON wird das Argument gelesen. Damit es nachher mit dem 
										 * Rest zusammen in die Funktion uebergeben werden kann, muss geschaut
										 * werden, welcher Typ den eigentlich uebergeben werden muss...
										 */
										String type = (String)tmp_getCurrentHorizontalPercentJSON.get("type");
										if(!"int".equals(type)) { throw new IllegalArgumentException("Type not supported"); }
										Object value = (int)((Long)tmp_getCurrentHorizontalPercentJSON.get("value")).longValue();
										switch(type){
										case "int":
											tmp_getCurrentHorizontalPercent.put(position, value);	
										
														break;
										default: System.out.println("Type not supported " ); System.exit(-1);
										}					
						}

		
			
							
						try {
							//Ab hier wird die Original-Funktion mit den extrahierten Argumenten aufgerufen
							
					int returnValue = skeleton.getImpl().getCurrentHorizontalPercent();
											
									// The result is sent as a string, so 42 becomes
									// "ReturnValue":"42" next to "Type":"Response".
									answer.put("ReturnValue", returnValue + "");
							sendAnswer(_request.socket, answer);	
						} catch (Exception e) {
							e.printStackTrace();
							// On failure the caller's connection is closed with no answer.
							closeQuietly(_request.socket);
						} 
						break;
		/* ============================= stop function getCurrentHorizontalPercent =========================================*/
			default: System.err.println("[ERROR] Function not supported " ); throw new IllegalArgumentException("Function not supported");
			}
			return answer;
		}
	}

}
