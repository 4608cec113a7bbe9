package org.qualevio.ev3.rmi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The provider started as a user does by default, with the SIMULATION robot, registered directly
 * at the name server (own JVM: the simulation window ends it); and the skeletons it offers its
 * services through, each driven by raw request lines as the stubs send them.
 */
public class CaDSRMIProviderTest extends ProviderRobotChecks
{
	/** Each object: name, getter, its function index, a function with an int parameter, its index */
	static final String[][] OBJECTS = {
			{ "IDLCaDSEV3RMIMoveGripper", "isGripperClosed", "2", "closeGripper", "0" },
			{ "IDLCaDSEV3RMIMoveHorizontal", "getCurrentHorizontalPercent", "2", "stop", "1" },
			{ "IDLCaDSEV3RMIMoveVertical", "getCurrentVerticalPercent", "2", "stop", "1" },
			{ "IDLCaDSEV3RMIUltraSonic", "isUltraSonicOccupied", "0", null, null } };

	/**
	 * The provider's services run once main returns; checkMovesThroughConsumer first waits until
	 * the name server resolves all four of them.
	 */
	@Test(timeout = 120000)
	public void consumerDrivesSimulationThroughNameServer() throws Exception
	{
		int nsPort = freeShortPort();
		startNameServer(nsPort);
		CaDSRMIProvider.main(new String[] { "-p", String.valueOf(nsPort) });
		checkMovesThroughConsumer(nsPort);
	}

	/** A line that is no JSON object, or a request missing its function or parameter, is closed */
	@Test(timeout = 20000)
	public void badRequestsAreClosedAndLaterCallsAnswered() throws Exception
	{
		for (String[] object : OBJECTS)
		{
			// The handler answers 7 to every method, so each getter must reply "7" (a string) once
			// the bad requests are past.
			int port = start(skeleton(object[0], (proxy, method, args) -> 7));
			assertNull(call(port, "{not json"));
			assertNull(call(port, "[]"));
			// A request with no FunctionName.
			assertNull(call(port, "{\"Type\":\"Request\",\"ObjectName\":\"" + object[0] + "\"}"));
			if (object[3] != null)
			{
				// An empty parameter array, for a function that takes an int.
				assertNull(call(port, request(object[0], object[3], object[4], "")));
			}
			assertEquals(object[0], "7", getter(port, object));
		}
	}

	/** A request for another object is answered NOK */
	@Test(timeout = 20000)
	public void wrongObjectNameAnsweredNok() throws Exception
	{
		for (String[] object : OBJECTS)
		{
			int port = start(skeleton(object[0], (proxy, method, args) -> 7));
			// The function and its index are valid, and only the object name differs.
			String reply = call(port, request("IDLCaDSEV3RMINone", object[1], object[2], ""));
			assertEquals(object[0], "NOK", ((JSONObject) new JSONParser().parse(reply)).get("State"));
		}
	}

	/** A getter whose implementation fails closes the connection */
	@Test(timeout = 20000)
	public void failingGetterClosesConnection() throws Exception
	{
		int port = start(skeleton(OBJECTS[1][0], (proxy, method, args) -> {
			throw new Exception("no position");
		}));
		// OBJECTS[1] is the horizontal object, whose getter is getCurrentHorizontalPercent.
		assertNull(call(port, request(OBJECTS[1][0], OBJECTS[1][1], OBJECTS[1][2], "")));
	}

	/** Teardown ends the service thread waiting for requests */
	@Test(timeout = 40000)
	public void teardownStopsServiceThread() throws Exception
	{
		for (String[] object : OBJECTS)
		{
			Object skeleton = skeleton(object[0], (proxy, method, args) -> 7);
			start(skeleton);
			// Reads the private field by name, so renaming skeleton_service in the skeletons
			// breaks this test.
			Field field = skeleton.getClass().getDeclaredField("skeleton_service");
			field.setAccessible(true);
			Thread service = (Thread) field.get(skeleton);
			skeleton.getClass().getMethod("teardown").invoke(skeleton);
			// The join is bounded, so a thread that keeps running fails the assert before the test
			// timeout.
			service.join(5000);
			assertFalse(object[0], service.isAlive());
		}
	}

	/** Two skeletons of one class in one process each call their own implementation */
	@Test(timeout = 20000)
	public void twoSkeletonsOfOneClassCallTheirOwnImplementation() throws Exception
	{
		for (String[] object : OBJECTS)
		{
			// The handlers answer 1 and 2, so each reply shows which implementation served it.
			int first = start(skeleton(object[0], (proxy, method, args) -> 1));
			int second = start(skeleton(object[0], (proxy, method, args) -> 2));
			/* two calls in a row, as a shared queue hands them to both service threads in turn */
			for (int port : new int[] { first, first, second, second })
			{
				assertEquals(object[0], port == first ? "1" : "2", getter(port, object));
			}
		}
	}

	/** A skeleton of the object whose implementation is the handler */
	static Object skeleton(String object, InvocationHandler impl) throws Exception
	{
		// Names follow the pattern I<object> in cadSRMIInterface and <object>Skeleton in
		// cadSRMISkeleton.
		Class<?> iface = Class.forName("org.qualevio.ev3.rmi.generated.cadSRMIInterface.I" + object);
		return Class.forName("org.qualevio.ev3.rmi.generated.cadSRMISkeleton." + object + "Skeleton")
				.getConstructor(iface)
				.newInstance(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, impl));
	}

	/** Rebinds the skeleton as service "test" at a stand-in name server, starts it, returns its port */
	static int start(Object skeleton) throws Exception
	{
		// Port 0 takes any free port, and this socket only catches the rebind line.
		try (ServerSocket nameServer = new ServerSocket(0))
		{
			skeleton.getClass().getMethod("rebind", String.class, String.class, int.class).invoke(skeleton, "test",
					"localhost", nameServer.getLocalPort());
			((Runnable) skeleton).run();
			try (Socket rebind = nameServer.accept())
			{
				String line = new BufferedReader(new InputStreamReader(rebind.getInputStream())).readLine();
				// json-simple parses JSON integers as Long.
				return ((Long) ((JSONObject) new JSONParser().parse(line)).get("ObjectPort")).intValue();
			}
		}
	}

	/** A request line as the stub sends it, with the given parameter objects */
	static String request(String object, String function, String index, String parameters)
	{
		// For example, request("X", "stop", "1", "") gives
		// {"Type":"Request","ObjectName":"X","FunctionName":"stop","Parameter_For_Function_1":[]}.
		return "{\"Type\":\"Request\",\"ObjectName\":\"" + object + "\",\"FunctionName\":\"" + function
				+ "\",\"Parameter_For_Function_" + index + "\":[" + parameters + "]}";
	}

	/** The return value the skeleton answers to the object's getter */
	static Object getter(int port, String[] object) throws Exception
	{
		String reply = call(port, request(object[0], object[1], object[2], ""));
		return ((JSONObject) new JSONParser().parse(reply)).get("ReturnValue");
	}

	/** Sends one line, returns the answer line or null when the skeleton closed without one */
	static String call(int port, String line) throws IOException
	{
		try (Socket socket = new Socket("localhost", port))
		{
			// Autoflush sends the line before the read below.
			new PrintWriter(socket.getOutputStream(), true).println(line);
			// readLine gives null at end of stream, which is what a closed connection looks like.
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}
}
