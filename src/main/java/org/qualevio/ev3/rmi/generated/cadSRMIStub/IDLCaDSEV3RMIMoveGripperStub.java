/*
 * Client proxy for a remote gripper: each call opens a fresh TCP connection to the Host and Port
 * from the given JSON, writes one JSON request line, reads one reply line and closes. The
 * constructor connects once and closes at once, so an unreachable target makes construction throw.
 * Calls are synchronized because they all replace and use the shared client, out and in fields.
 * Each method returns the reply's ReturnValue as an int, or -1 when reading fails, the server
 * closes without answering, or the reply is not valid JSON.
 */
package org.qualevio.ev3.rmi.generated.cadSRMIStub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.consumer.ICaDSRMIObject;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveGripper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

// client stub of IDLCaDSEV3RMIMoveGripper
public class IDLCaDSEV3RMIMoveGripperStub implements IIDLCaDSEV3RMIMoveGripper, ICaDSRMIObject {

	/**
	 * Sent as ObjectName in every request this stub builds.
	 */
	private static final String CLASSNAME = "IDLCaDSEV3RMIMoveGripper";
	private final String nhost;
	private final int port;
	/**
	 * Replaced by doConnection on every call, so these always refer to the latest connection.
	 */
	private Socket client = null;
	private PrintWriter out = null;
	private BufferedReader in = null;

	// initialization of the stub, including socket connections
	private void doConnection() throws Exception {
		// Wraps any IOException in a plain Exception, dropping the original cause.
		try {
			client = new Socket(nhost, port);
			out = new PrintWriter(client.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		} catch (IOException e) {
			throw new Exception("IDLCaDSEV3RMIMoveGripper" + "foo failed to initialize");
		}
	}

	public IDLCaDSEV3RMIMoveGripperStub(JSONObject content) throws Exception {
		nhost = (String) content.get("Host");
		// The JSON parser yields Port as a Long, so it is unboxed and then cast; a missing Port
		// throws a NullPointerException.
		port = (int) ((long) content.get("Port"));
		doConnection();
		// This connection only checks that the target is reachable; if closing it fails, the JVM
		// exits with status -1.
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	// closes the connection of the stub
	@Override
	public void teardown() {
		try {
			// Each call already closes its own connection, so this usually closes a socket that is
			// already closed.
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized int closeGripper(int id) throws Exception {
		int response = -1;
		// local variables
		JSONParser parser = new JSONParser();
		JSONObject root = new JSONObject();
		root.put("Type", "Request");
		root.put("ObjectName", CLASSNAME);
		root.put("FunctionName", "closeGripper");
		JSONArray arr = new JSONArray();
		JSONObject argObj = new JSONObject();
		// The single int argument sits at position 0, the form a skeleton reads back by position
		// and type.
		argObj.put("position", 0);
		argObj.put("type", "int");
		argObj.put("value", id);
		arr.add(argObj);
		// The key suffix is the function's index in this stub: 0 for closeGripper, 1 for
		// openGripper and 2 for isGripperClosed.
		root.put("Parameter_For_Function_0", arr);
		// this part catches a "Connection Refused"
		try {
			doConnection();
		} catch (Exception e1) {
			throw new Exception("IDLCaDSEV3RMIMoveGripper" + "can not call ");
		}
		// Send out the request
		out.println(root.toJSONString());
		out.flush();
		// Now, only wait for the answer
		String input_line = null;
		try {
			// The server closes after one reply line, so a single readLine is the whole answer.
			input_line = in.readLine();
			client.close();
		} catch (IOException e) {
			client.close();
			return -1;
		}
		if (input_line != null) {
			try {
				JSONObject answer_jobj = (JSONObject) parser.parse(input_line);
				// ReturnValue arrives as a string, so "1" becomes 1; a missing key throws a
				// NullPointerException, and non-numeric text throws a NumberFormatException, to
				// the caller.
				response = Integer.parseInt(answer_jobj.get("ReturnValue").toString());
			} catch (ParseException e) {
				// On invalid JSON, response keeps its initial -1.
				e.printStackTrace();
			}
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "response:" + input_line);
			return response;
		}
		// A null line means the server closed without answering, for example on an unknown
		// function, so -1 is returned.
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "response:" + input_line);
		return response;
	}

	@Override
	public synchronized int openGripper(int id) throws Exception {
		int response = -1;
		// local variables
		JSONParser parser = new JSONParser();
		JSONObject root = new JSONObject();
		root.put("Type", "Request");
		root.put("ObjectName", CLASSNAME);
		root.put("FunctionName", "openGripper");
		JSONArray arr = new JSONArray();
		JSONObject argObj = new JSONObject();
		argObj.put("position", 0);
		argObj.put("type", "int");
		argObj.put("value", id);
		arr.add(argObj);
		// Uses index 1, so a server must read Parameter_For_Function_1 for openGripper.
		root.put("Parameter_For_Function_1", arr);
		// this part catches a "Connection Refused"
		try {
			doConnection();
		} catch (Exception e1) {
			throw new Exception("IDLCaDSEV3RMIMoveGripper" + "can not call ");
		}
		// Send out the request
		out.println(root.toJSONString());
		out.flush();
		// Now, only wait for the answer
		String input_line = null;
		try {
			input_line = in.readLine();
			client.close();
		} catch (IOException e) {
			client.close();
			return -1;
		}
		if (input_line != null) {
			try {
				JSONObject answer_jobj = (JSONObject) parser.parse(input_line);
				response = Integer.parseInt(answer_jobj.get("ReturnValue").toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "response:" + input_line);
			return response;
		}
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "response:" + input_line);
		return response;
	}

	@Override
	public synchronized int isGripperClosed() throws Exception {
		int response = -1;
		// local variables
		JSONParser parser = new JSONParser();
		JSONObject root = new JSONObject();
		root.put("Type", "Request");
		root.put("ObjectName", CLASSNAME);
		root.put("FunctionName", "isGripperClosed");
		JSONArray arr = new JSONArray();
		// isGripperClosed takes no arguments, so its parameter array is sent empty.
		root.put("Parameter_For_Function_2", arr);
		// this part catches a "Connection Refused"
		try {
			doConnection();
		} catch (Exception e1) {
			throw new Exception("IDLCaDSEV3RMIMoveGripper" + "can not call ");
		}
		// Send out the request
		out.println(root.toJSONString());
		out.flush();
		// Now, only wait for the answer
		String input_line = null;
		try {
			input_line = in.readLine();
			client.close();
		} catch (IOException e) {
			client.close();
			return -1;
		}
		if (input_line != null) {
			try {
				JSONObject answer_jobj = (JSONObject) parser.parse(input_line);
				response = Integer.parseInt(answer_jobj.get("ReturnValue").toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "response:" + input_line);
			return response;
		}
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "response:" + input_line);
		return response;
	}

}
