/*
 * Client-side proxy for the ultrasonic sensor query. It sends the call as one JSON line over a
 * short-lived TCP connection and returns the integer ReturnValue from the reply. The constructor
 * checks once that the configured host and port accept a connection. The query opens its own
 * socket, exchanges one line each way and closes it, and it returns -1 when the reply is missing,
 * unreadable or not JSON.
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
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIUltraSonic;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIUltraSonicStub implements IIDLCaDSEV3RMIUltraSonic, ICaDSRMIObject {

	private static final String CLASSNAME = "IDLCaDSEV3RMIUltraSonic";

	private final String host;
	private final int port;

	private Socket client = null;
	private PrintWriter out = null;
	private BufferedReader in = null;

	/**
	 * Opens a new connection and line-based streams, with auto-flush on println. A connect
	 * IOException is rethrown as a plain Exception.
	 */
	private void doConnection() throws Exception {
		try {
			// create a connection
			client = new Socket(host, port);
			out = new PrintWriter(client.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		} catch (IOException e) {
			throw new Exception("IDLCaDSEV3RMIUltraSonic" + "foo failed to initialize");
		}
	}

	public IDLCaDSEV3RMIUltraSonicStub(final JSONObject config) throws Exception {
		host = (String) config.get("Host");
		// The value must be a Long, as json-simple gives for JSON integers; 7000L is narrowed to
		// 7000. A missing or differently typed value throws.
		port = (int) ((long) config.get("Port"));

		// Throwaway connection that makes construction fail when the server is unreachable.
		this.doConnection();
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	@Override
	public void teardown() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized because the socket and stream fields are shared. It returns the server's
	 * ReturnValue, or -1 on a missing, unreadable or non-JSON reply.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public synchronized int isUltraSonicOccupied() throws Exception {
		int result = -1;

		final JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		final JSONObject obj = new JSONObject();

		// Set the top value.
		obj.put("Type", "Request");
		obj.put("ObjectName", "IDLCaDSEV3RMIUltraSonic");
		obj.put("FunctionName", "isUltraSonicOccupied");

		@SuppressWarnings("unchecked")
		final JSONArray paramArray = new JSONArray();

		// This query has no arguments, so an empty array is sent as [].
		obj.put("Parameter_For_Function_0", paramArray);

		try {
			this.doConnection();
		} catch (Exception e) {
			throw new Exception("IDLCaDSEV3RMIUltraSonic" + "can not call ");
		}

		// Send data to the remote server.
		out.println(obj.toJSONString());
		out.flush();

		try {
			// Reads exactly one reply line and closes the socket before decoding it.
			String response = in.readLine();
			client.close();

			// Decode the received JSON data.
			if (response != null) {
				JSONObject jsonObj = null;
				try {
					jsonObj = (JSONObject) parser.parse(response);
					// A reply of {"ReturnValue":1} gives 1. A missing or non-integer ReturnValue
					// throws out of the method rather than returning -1.
					result = Integer.parseInt(jsonObj.get("ReturnValue").toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
				return result;
			}
			// Reached when readLine returned null because the server closed without replying; -1
			// is returned.
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
		} catch (IOException e) {
			client.close();
			return -1;
		}
		return result;
	}

}
