/*
 * Client-side proxy for vertical movement that sends each call as a single JSON line over TCP and
 * decodes the integer in the reply. The host and port come from a configuration object in the
 * constructor, which makes one throwaway connection to confirm the server is reachable. Each
 * remote method builds a request naming the object, the function and its typed, positioned
 * arguments, then opens a fresh connection with doConnection. It writes one line, reads one line,
 * closes the socket and parses ReturnValue. The methods are synchronized because they all reuse
 * the same socket and stream fields.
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
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveVertical;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIMoveVerticalStub implements IIDLCaDSEV3RMIMoveVertical, ICaDSRMIObject {

	private static final String CLASSNAME = "IDLCaDSEV3RMIMoveVertical";

	private final String host;
	private final int port;

	/**
	 * Holds whichever socket doConnection opened last; each call overwrites it.
	 */
	private Socket client = null;
	private PrintWriter out = null;
	private BufferedReader in = null;

	/**
	 * Connects and sets up line-based text streams. The writer auto-flushes on println. A connect
	 * IOException becomes a plain Exception naming the stub.
	 */
	private void doConnection() throws Exception {
		try {
			// create a connection
			client = new Socket(host, port);
			out = new PrintWriter(client.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		} catch (IOException e) {
			throw new Exception("IDLCaDSEV3RMIMoveVertical" + "foo failed to initialize");
		}
	}

	public IDLCaDSEV3RMIMoveVerticalStub(final JSONObject config) throws Exception {
		host = (String) config.get("Host");
		// Requires a Long value, as json-simple gives for JSON integers, narrowed to int; for
		// example, 8080L becomes 8080. A missing key or a different type fails with
		// NullPointerException or ClassCastException.
		port = (int) ((long) config.get("Port"));

		// Checks reachability once. A connect failure makes construction throw, and the probe
		// socket is then closed because calls never reuse it.
		this.doConnection();
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Exits the JVM with status -1 if the probe socket cannot be closed.
			System.exit(-1);
		}
	}

	/**
	 * Closes the last socket opened. After a finished call it is already closed, and a second
	 * close of a Java socket does nothing.
	 */
	@Override
	public void teardown() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to move to a vertical percent for the given id and returns its ReturnValue.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public synchronized int moveVerticalToPercent(int _id, int _percent) throws Exception {
		// Remains -1 unless a reply is received and parsed.
		int result = -1;

		final JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		final JSONObject obj = new JSONObject();

		// Set the top value.
		obj.put("Type", "Request");
		obj.put("ObjectName", "IDLCaDSEV3RMIMoveVertical");
		obj.put("FunctionName", "moveVerticalToPercent");

		@SuppressWarnings("unchecked")
		final JSONArray paramArray = new JSONArray();

		@SuppressWarnings("unchecked")
		final JSONObject paramObj = new JSONObject();
		paramObj.put("position", 0);
		paramObj.put("type", "int");
		paramObj.put("value", _id);
		paramArray.add(paramObj);
		@SuppressWarnings("unchecked")
		final JSONObject paramObj2 = new JSONObject();
		// Position 1 carries the vertical target percent; position 0 the id.
		paramObj2.put("position", 1);
		paramObj2.put("type", "int");
		paramObj2.put("value", _percent);
		paramArray.add(paramObj2);

		// Key suffix 0 is used here, 1 in stop and 2 in getCurrentVerticalPercent.
		obj.put("Parameter_For_Function_0", paramArray);

		try {
			// Connecting happens only after the request is fully built. Failure propagates as an
			// Exception, not as -1.
			this.doConnection();
		} catch (Exception e) {
			throw new Exception("IDLCaDSEV3RMIMoveVertical" + "can not call ");
		}

		// Send data to the remote server.
		out.println(obj.toJSONString());
		out.flush();

		try {
			// Waits for one complete reply line, then closes the socket before decoding.
			String response = in.readLine();
			client.close();

			// Decode the received JSON data.
			if (response != null) {
				JSONObject jsonObj = null;
				try {
					jsonObj = (JSONObject) parser.parse(response);
					// For example, {"ReturnValue":0} gives 0. A missing key throws
					// NullPointerException, and a non-numeric value throws NumberFormatException
					// out of the method.
					result = Integer.parseInt(jsonObj.get("ReturnValue").toString());
				} catch (ParseException e) {
					// A malformed reply prints the trace and leaves result at -1.
					e.printStackTrace();
				}

				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
				return result;
			}
			// Runs only when the server closed without a line, so -1 is returned.
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
		} catch (IOException e) {
			// Any read error yields -1 after closing the socket. An error from that close is not
			// caught here.
			client.close();
			return -1;
		}
		return result;
	}

	/**
	 * Single id argument at position 0; otherwise the exchange matches moveVerticalToPercent.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public synchronized int stop(int _id) throws Exception {
		int result = -1;

		final JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		final JSONObject obj = new JSONObject();

		// Set the top value.
		obj.put("Type", "Request");
		obj.put("ObjectName", "IDLCaDSEV3RMIMoveVertical");
		obj.put("FunctionName", "stop");

		@SuppressWarnings("unchecked")
		final JSONArray paramArray = new JSONArray();

		@SuppressWarnings("unchecked")
		final JSONObject paramObj = new JSONObject();
		paramObj.put("position", 0);
		paramObj.put("type", "int");
		paramObj.put("value", _id);
		paramArray.add(paramObj);

		obj.put("Parameter_For_Function_1", paramArray);

		try {
			this.doConnection();
		} catch (Exception e) {
			throw new Exception("IDLCaDSEV3RMIMoveVertical" + "can not call ");
		}

		// Send data to the remote server.
		out.println(obj.toJSONString());
		out.flush();

		try {
			String response = in.readLine();
			client.close();

			// Decode the received JSON data.
			if (response != null) {
				JSONObject jsonObj = null;
				try {
					jsonObj = (JSONObject) parser.parse(response);
					result = Integer.parseInt(jsonObj.get("ReturnValue").toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
				return result;
			}
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
		} catch (IOException e) {
			client.close();
			return -1;
		}
		return result;
	}

	/**
	 * Takes no arguments and returns the reported ReturnValue, or -1 if no usable JSON reply comes
	 * back.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public synchronized int getCurrentVerticalPercent() throws Exception {
		int result = -1;

		final JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		final JSONObject obj = new JSONObject();

		// Set the top value.
		obj.put("Type", "Request");
		obj.put("ObjectName", "IDLCaDSEV3RMIMoveVertical");
		obj.put("FunctionName", "getCurrentVerticalPercent");

		@SuppressWarnings("unchecked")
		final JSONArray paramArray = new JSONArray();

		// An empty array is sent as [] under the key with suffix 2.
		obj.put("Parameter_For_Function_2", paramArray);

		try {
			this.doConnection();
		} catch (Exception e) {
			throw new Exception("IDLCaDSEV3RMIMoveVertical" + "can not call ");
		}

		// Send data to the remote server.
		out.println(obj.toJSONString());
		out.flush();

		try {
			String response = in.readLine();
			client.close();

			// Decode the received JSON data.
			if (response != null) {
				JSONObject jsonObj = null;
				try {
					jsonObj = (JSONObject) parser.parse(response);
					result = Integer.parseInt(jsonObj.get("ReturnValue").toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
				return result;
			}
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
		} catch (IOException e) {
			client.close();
			return -1;
		}
		return result;
	}

}
