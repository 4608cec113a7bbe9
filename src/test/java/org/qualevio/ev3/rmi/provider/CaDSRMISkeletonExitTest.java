package org.qualevio.ev3.rmi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.qualevio.ev3.rmi.provider.CaDSRMIProviderTest.OBJECTS;
import static org.qualevio.ev3.rmi.provider.CaDSRMIProviderTest.call;
import static org.qualevio.ev3.rmi.provider.CaDSRMIProviderTest.getter;
import static org.qualevio.ev3.rmi.provider.CaDSRMIProviderTest.request;
import static org.qualevio.ev3.rmi.provider.CaDSRMIProviderTest.skeleton;
import static org.qualevio.ev3.rmi.provider.CaDSRMIProviderTest.start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * Requests and finalizers that must leave the process of the skeletons running (own JVM: where
 * they end it, the cases fail by ending it).
 */
public class CaDSRMISkeletonExitTest
{
	/** An unknown function, or a parameter type other than int, is closed */
	@Test(timeout = 20000)
	public void unsupportedFunctionOrTypeIsClosed() throws Exception
	{
		for (String[] object : OBJECTS)
		{
			int port = start(skeleton(object[0], (proxy, method, args) -> 7));
			// The function name matches no function of the object.
			assertNull(call(port, request(object[0], "noSuchFunction", "9", "")));
			if (object[3] != null)
			{
				// The parameter is typed String but carries a number.
				assertNull(call(port, request(object[0], object[3], object[4],
						"{\"position\":0,\"type\":\"String\",\"value\":1}")));
			}
			assertEquals(object[0], "7", getter(port, object));
		}
	}

	/**
	 * A skeleton finalized without a reachable name server leaves the process running, and one
	 * finalized after its rebind signs off under the name it was bound with.
	 */
	@Test(timeout = 20000)
	public void finalizeSignsOffUnderBoundNameAndKeepsProcess() throws Exception
	{
		for (String[] object : OBJECTS)
		{
			// Not rebound, so no name server is known; finalize must still return without ending
			// the JVM.
			finalize(skeleton(object[0], (proxy, method, args) -> 7));
		}
		try (ServerSocket nameServer = new ServerSocket(0))
		{
			Object horizontal = skeleton(OBJECTS[1][0], (proxy, method, args) -> 7);
			horizontal.getClass().getMethod("rebind", String.class, String.class, int.class).invoke(horizontal,
					"test", "localhost", nameServer.getLocalPort());
			// Called directly, as the garbage collector would.
			finalize(horizontal);
			String line = null;
			for (int i = 0; i < 5; i++) // three rebinds and an empty connection, then the bye
			{
				try (Socket socket = nameServer.accept())
				{
					line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				}
			}
			JSONObject bye = (JSONObject) new JSONParser().parse(line);
			assertEquals("bye", bye.get("Type"));
			// The bound name is the object name, "_", then the service name "test".
			assertEquals("IDLCaDSEV3RMIMoveHorizontal_test", bye.get("ObjectName"));
		}
	}

	/**
	 * getDeclaredMethod finds only an override declared by the skeleton class itself; Object's
	 * protected finalize does not count and gives NoSuchMethodException.
	 */
	private static void finalize(Object skeleton) throws Exception
	{
		Method finalize = skeleton.getClass().getDeclaredMethod("finalize");
		finalize.setAccessible(true);
		finalize.invoke(skeleton);
	}
}
