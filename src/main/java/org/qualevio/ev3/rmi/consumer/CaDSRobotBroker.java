/*
 * Client-side lookup against a nameserver reached at one host and port. Each operation opens a
 * fresh socket, sends one JSON line with a Type field, reads one JSON line back and closes the
 * socket. findGripperServices collects service names into a map. resolve asks for a named object
 * and wraps the reply in one of four generated stubs, recording each stub in a list shared by
 * every broker so that teardown can later shut them all down. Connection failures in the
 * constructor, the service query and the resolve request end the process.
 */
package org.qualevio.ev3.rmi.consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIStub.IDLCaDSEV3RMIMoveGripperStub;
import org.qualevio.ev3.rmi.generated.cadSRMIStub.IDLCaDSEV3RMIMoveHorizontalStub;
import org.qualevio.ev3.rmi.generated.cadSRMIStub.IDLCaDSEV3RMIMoveVerticalStub;
import org.qualevio.ev3.rmi.generated.cadSRMIStub.IDLCaDSEV3RMIUltraSonicStub;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CaDSRobotBroker {

	/**
	 * Maps each service name to 0. It is kept across calls, so repeated queries add names and
	 * never remove them, and it is returned by reference.
	 */
	private final Map<String, Integer> mapServices = Collections.synchronizedMap(new HashMap<String, Integer>());
	private static final List<String> listOfObjects = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Static, so it collects the stubs resolved by every broker instance in the process; resolve
	 * fills it and teardown walks it.
	 */
	private static final List<ICaDSRMIObject> listOfInitiatedObjects = Collections
			.synchronizedList(new ArrayList<ICaDSRMIObject>());
	String nhost = null;
	int port = 0;

	/**
	 * Only a reachability probe: one empty line is written and the socket is closed without
	 * reading an answer. An unreachable nameserver ends the process with -1.
	 */
	public CaDSRobotBroker(final String nhost, final int port) {
		this.nhost = nhost;
		this.port = port;
		// Broker has to check availability of nameserver
		try {
			final Socket socket = new Socket(this.nhost, this.port);
			final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println("");
			socket.close();
		} catch (Exception e) {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRobotBroker.class.getSimpleName(),
					"Broker cannot connect to nameserver...\n[Note] Is nameserver running?");
			System.exit(-1);
		}
	}

	/**
	 * The reply is expected to hold service names under consecutive string keys starting at "0".
	 * For example, {"0":"a","1":"b"} adds a and b, and the lookup of "2" returns null and ends the
	 * loop.
	 */
	public Map<String, Integer> findGripperServices() {
		Socket client = null;

		JSONObject json = null;
		JSONParser parser = new JSONParser();
		PrintWriter out = null;
		BufferedReader in = null;
		JSONObject request = new JSONObject();
		String answer = null;
		int idx = 0;
		try {

			client = new Socket(nhost, port);
			out = new PrintWriter(client.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));

			request.put("Type", "services");

			out.println(request.toJSONString());
			answer = in.readLine();
			client.close();
			System.err.println(answer);
			try {
				json = (JSONObject) parser.parse(answer);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Stops at the first missing index, so names after a gap in the numbering are not
			// read.
			while (!Thread.currentThread().isInterrupted()) {
				String value = (String) json.get(String.valueOf(idx++));
				if (null != value) {
					mapServices.put(value, 0);
				} else {
					break;
				}
			}

		} catch (IOException e1) {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRobotBroker.class.getSimpleName(),
					"Socket Exception!");
			e1.printStackTrace();
			System.exit(-1);
		}
		return mapServices;

	}

	public List<String> findObjectsForService() {
		return listOfObjects;
	}

	/**
	 * Reaches stubs from all brokers, because the list is static.
	 */
	public void teardown() {
		for (ICaDSRMIObject e : listOfInitiatedObjects) {
			e.teardown();
		}
	}

	/**
	 * The object is requested as className_service; for example, IDLCaDSEV3RMIMoveGripper and s1
	 * give IDLCaDSEV3RMIMoveGripper_s1. Returns null when the reply does not parse, has State NOK,
	 * names an unsupported class or makes the stub constructor throw; otherwise the whole reply
	 * object is handed to the stub.
	 */
	public Object resolve(final String service, final String className) {
		String answer = null;

		try {

			Socket client = new Socket(nhost, port);
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			JSONObject request = new JSONObject();
			request.put("Type", "resolve");
			request.put("ObjectName", className + "_" + service);
			request.put("Service", service);
			out.println(request.toJSONString());
			answer = in.readLine();
			client.close();

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		JSONObject json = null;
		JSONParser parser = new JSONParser();
		String state = null;
		try {
			json = (JSONObject) parser.parse(answer);
			state = (String) json.get("State");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return null;
		}
		if (state.equals("NOK")) {
			System.err.println("Could not resolve " + className);
			return null;
		}

		// The class name picks the stub type. Each built stub is added to the shared list before
		// it is returned, so teardown reaches it.
		switch (className) {

		case "IDLCaDSEV3RMIUltraSonic":
			IDLCaDSEV3RMIUltraSonicStub ultraSonic = null;
			try {

				ultraSonic = new IDLCaDSEV3RMIUltraSonicStub(json);
			} catch (Exception e1) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRobotBroker.class.getSimpleName(),
						"IDLCaDSEV3RMIUltraSonic could not be created!");
				return null;

			}
			listOfInitiatedObjects.add(ultraSonic);
			return ultraSonic;

		case "IDLCaDSEV3RMIMoveGripper":
			IDLCaDSEV3RMIMoveGripperStub moveGripper = null;
			try {

				moveGripper = new IDLCaDSEV3RMIMoveGripperStub(json);
			} catch (Exception e1) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRobotBroker.class.getSimpleName(),
						"IDLCaDSEV3RMIMoveGripper could not be created!");
				return null;

			}
			listOfInitiatedObjects.add(moveGripper);
			return moveGripper;

		case "IDLCaDSEV3RMIMoveHorizontal":
			IDLCaDSEV3RMIMoveHorizontalStub moveHorizontal = null;
			try {

				moveHorizontal = new IDLCaDSEV3RMIMoveHorizontalStub(json);
			} catch (Exception e1) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRobotBroker.class.getSimpleName(),
						"IDLCaDSEV3RMIMoveHorizontal could not be created!");
				return null;

			}
			listOfInitiatedObjects.add(moveHorizontal);
			return moveHorizontal;

		case "IDLCaDSEV3RMIMoveVertical":
			IDLCaDSEV3RMIMoveVerticalStub moveVertical = null;
			try {

				moveVertical = new IDLCaDSEV3RMIMoveVerticalStub(json);
			} catch (Exception e1) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRobotBroker.class.getSimpleName(),
						"IDLCaDSEV3RMIMoveVertical could not be created!");
				return null;

			}
			listOfInitiatedObjects.add(moveVertical);
			return moveVertical;

		default:
			System.out.println("Class not supported : " + className);
			return null;
		}
	}
}
