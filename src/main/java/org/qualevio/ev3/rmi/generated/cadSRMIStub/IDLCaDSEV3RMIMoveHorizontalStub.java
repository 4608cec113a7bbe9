/*
 * Client-side proxy that turns each horizontal-move call into one line of JSON sent over TCP and
 * returns the integer the server sends back. The constructor reads the host and port from a
 * configuration object, then opens and closes one connection to check that the server accepts.
 * After that, every remote call opens its own socket through doConnection, writes the request,
 * reads a single reply line and closes the socket again. The socket and its two streams are
 * instance fields shared by all calls, so the remote methods are synchronized to stop one call
 * from replacing another's connection mid-exchange. A call returns -1 when the reply cannot be
 * read, is absent or is not JSON.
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
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveHorizontal;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDLCaDSEV3RMIMoveHorizontalStub implements IIDLCaDSEV3RMIMoveHorizontal, ICaDSRMIObject {

	private static final String CLASSNAME = "IDLCaDSEV3RMIMoveHorizontal";

	private final String host;
	private final int port;

	/**
	 * Replaced on each call by doConnection, so only the most recently opened socket is held here.
	 */
	private Socket client = null;
	private PrintWriter out = null;
	private BufferedReader in = null;

	/**
	 * Opens a new socket to host:port and wraps its streams. The writer auto-flushes, so each
	 * println goes out at once. An IOException such as a refused connection is rethrown as a plain
	 * Exception with a new message.
	 */
	private void doConnection() throws Exception {
		try {
			// create a connection
			client = new Socket(host, port);
			out = new PrintWriter(client.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		} catch (IOException e) {
			throw new Exception("IDLCaDSEV3RMIMoveHorizontal" + "foo failed to initialize");
		}
	}

	public IDLCaDSEV3RMIMoveHorizontalStub(final JSONObject config) throws Exception {
		host = (String) config.get("Host");
		// The value must be a Long, which is what json-simple produces for JSON integers. It is
		// unboxed and narrowed, so 5000L becomes 5000. A missing Port throws NullPointerException,
		// and any other type throws ClassCastException.
		port = (int) ((long) config.get("Port"));

		// Probe connection: construction fails if the server is unreachable. The socket is closed
		// straight away because each call opens its own.
		this.doConnection();
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failure to close the probe socket ends the whole JVM with status -1 instead of
			// throwing.
			System.exit(-1);
		}
	}

	/**
	 * Closes the socket from the latest connection. A completed call has already closed it, and
	 * closing a closed Java socket has no effect.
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
	 * Sends the id and the target percent as two int parameters and returns the server's
	 * ReturnValue.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public synchronized int moveHorizontalToPercent(int _id, int _percent) throws Exception {
		// Stays -1 unless a reply line arrives and parses as JSON.
		int result = -1;

		final JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		final JSONObject obj = new JSONObject();

		// Set the top value.
		obj.put("Type", "Request");
		obj.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontal");
		obj.put("FunctionName", "moveHorizontalToPercent");

		@SuppressWarnings("unchecked")
		final JSONArray paramArray = new JSONArray();

		@SuppressWarnings("unchecked")
		final JSONObject paramObj = new JSONObject();
		// Position gives the argument order on the server side: 0 is the id, 1 the target
		// percent.
		paramObj.put("position", 0);
		paramObj.put("type", "int");
		paramObj.put("value", _id);
		paramArray.add(paramObj);
		@SuppressWarnings("unchecked")
		final JSONObject paramObj2 = new JSONObject();
		paramObj2.put("position", 1);
		paramObj2.put("type", "int");
		paramObj2.put("value", _percent);
		paramArray.add(paramObj2);

		// The parameter-list key suffix differs per method in this class: 0 here, 1 in stop and 2
		// in getCurrentHorizontalPercent.
		obj.put("Parameter_For_Function_0", paramArray);

		try {
			// A fresh socket is opened for each call. A connect failure is rethrown, so the caller
			// sees an Exception rather than -1.
			this.doConnection();
		} catch (Exception e) {
			throw new Exception("IDLCaDSEV3RMIMoveHorizontal" + "can not call ");
		}

		// Send data to the remote server.
		out.println(obj.toJSONString());
		out.flush();

		try {
			// Blocks until the server sends a full line. The socket is closed before the reply is
			// parsed, so each exchange is exactly one request line and one reply line.
			String response = in.readLine();
			client.close();

			// Decode the received JSON data.
			if (response != null) {
				JSONObject jsonObj = null;
				try {
					jsonObj = (JSONObject) parser.parse(response);
					// A reply of {"ReturnValue":42} yields 42. Going through toString works for
					// both a Long and a string value. A missing ReturnValue throws
					// NullPointerException, and a non-integer one throws NumberFormatException;
					// both leave the method.
					result = Integer.parseInt(jsonObj.get("ReturnValue").toString());
				} catch (ParseException e) {
					// For a reply that is not JSON, the trace is printed and result keeps -1.
					e.printStackTrace();
				}

				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
				return result;
			}
			// Reached only when readLine returned null because the server closed without sending a
			// line; result is still -1.
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "response:" + response);
		} catch (IOException e) {
			// A read failure closes the socket and reports -1 instead of propagating. If this
			// close itself fails, that exception does leave the method.
			client.close();
			return -1;
		}
		return result;
	}

	/**
	 * Same exchange as moveHorizontalToPercent, with a single int parameter, the id, at position
	 * 0.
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
		obj.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontal");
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
			throw new Exception("IDLCaDSEV3RMIMoveHorizontal" + "can not call ");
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
	 * Sends no arguments and returns the server's ReturnValue, or -1 when no readable JSON reply
	 * arrives.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public synchronized int getCurrentHorizontalPercent() throws Exception {
		int result = -1;

		final JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		final JSONObject obj = new JSONObject();

		// Set the top value.
		obj.put("Type", "Request");
		obj.put("ObjectName", "IDLCaDSEV3RMIMoveHorizontal");
		obj.put("FunctionName", "getCurrentHorizontalPercent");

		@SuppressWarnings("unchecked")
		final JSONArray paramArray = new JSONArray();

		// The empty array is still included in the request and serializes as [].
		obj.put("Parameter_For_Function_2", paramArray);

		try {
			this.doConnection();
		} catch (Exception e) {
			throw new Exception("IDLCaDSEV3RMIMoveHorizontal" + "can not call ");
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
