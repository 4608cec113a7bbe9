package org.qualevio.ev3.rmi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import lejos.hardware.sensor.EV3UltrasonicSensor;

import org.qualevio.ev3.gui.ICaDSRobotGUIUpdater;
import org.qualevio.ev3.rmi.consumer.CaDSRMIConsumer;
import org.qualevio.ev3.rmi.consumer.CaDSRobotBroker;
import org.qualevio.ev3.rmi.nameServer.CaDSNameServer;

/**
 * Shared steps of the provider tests: a name server on a free port, and a consumer built as its
 * main builds it, driving the REAL stand-in robot through all four services.
 */
public abstract class ProviderRobotChecks
{
	/** Allowed distance in percent between a target and the position the axis stops at */
	private static final int TOLERANCE = 5;

	/** Returns a free port below 32768 */
	public static int freeShortPort() throws IOException
	{
		// The random start in 20000 to 29999 makes parallel runs likely to differ; the scan stops
		// before 32000.
		for (int port = 20000 + (int) (Math.random() * 10000); port < 32000; port++)
		{
			// The socket closes again at once, so another process can take the port before the
			// caller binds it.
			try (ServerSocket socket = new ServerSocket(port))
			{
				return port;
			} catch (IOException e)
			{
				/* taken, try the next one */
			}
		}
		throw new IOException("no free port");
	}

	/** Starts a name server on its own thread (its start blocks) */
	public static void startNameServer(final int port)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// An IOException is only printed; the test then fails when the objects never
					// resolve.
					new CaDSNameServer(port).start();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Opens and closes the gripper, moves both axes both ways and reads the ultrasonic state of the
	 * REAL robot, all through a consumer asking the name server on nsPort.
	 */
	static void checkRobotThroughConsumer(int nsPort) throws Exception
	{
		final CaDSRMIConsumer consumer = checkMovesThroughConsumer(nsPort);
		Callable<Integer> ultraSonic = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception { return consumer.isUltraSonicOccupied(); }
		};
		// 0.03 m is below the stub's free threshold of 0.07, so the sensor reads occupied (1); 1 m
		// reads free (0).
		EV3UltrasonicSensor.setDistance(0.03f);
		await(1, 0, ultraSonic);
		EV3UltrasonicSensor.setDistance(1f);
		await(0, 0, ultraSonic);
	}

	/**
	 * Opens and closes the gripper and moves each axis to one target and then to another, through
	 * a consumer asking the name server on nsPort; returns that consumer.
	 */
	static CaDSRMIConsumer checkMovesThroughConsumer(int nsPort) throws Exception
	{
		// Resolve first, so the consumer's register finds all four objects.
		awaitResolvable(nsPort);
		final CaDSRMIConsumer consumer = registeredConsumer(nsPort);

		/*
		 * the robot starts closed, and the simulation reports it only once its window exists;
		 * each command runs on its own thread, so wait for each
		 */
		Callable<Integer> gripper = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception { return consumer.isGripperClosed(); }
		};
		await(1, 0, gripper);
		consumer.openGripper(0);
		await(0, 0, gripper);
		consumer.closeGripper(0);
		await(1, 0, gripper);

		Callable<Integer> horizontal = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception { return consumer.getCurrentHorizontalPercent(); }
		};
		/* the second argument is the percent: left (growing), then right */
		consumer.moveHorizontalToPercent(0, 60);
		// TOLERANCE 5 accepts 55 to 65.
		await(60, TOLERANCE, horizontal);
		consumer.moveHorizontalToPercent(0, 30);
		await(30, TOLERANCE, horizontal);

		Callable<Integer> vertical = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception { return consumer.getCurrentVerticalPercent(); }
		};
		consumer.moveVerticalToPercent(0, 60);
		await(60, TOLERANCE, vertical);
		consumer.moveVerticalToPercent(0, 30);
		await(30, TOLERANCE, vertical);
		return consumer;
	}

	/** A window that shows nothing */
	public static final ICaDSRobotGUIUpdater NO_WINDOW = new ICaDSRobotGUIUpdater() {
		@Override
		public void addService(String service) {}

		@Override
		public void setChoosenService(String service) {}

		@Override
		public void teardown() {}
	};

	/** A consumer of the provider "Default", registered with a window that shows nothing */
	public static CaDSRMIConsumer registeredConsumer(int nsPort)
	{
		// "Default" is the provider name that awaitResolvable also resolves.
		CaDSRMIConsumer consumer = new CaDSRMIConsumer("Default", "localhost", nsPort);
		consumer.register(NO_WINDOW);
		return consumer;
	}

	/** Waits until the name server resolves all four objects, since a proxy forwards rebinds later */
	private static void awaitResolvable(int nsPort) throws Exception
	{
		final CaDSRobotBroker broker = new CaDSRobotBroker("localhost", nsPort);
		for (final String className : new String[] { "IDLCaDSEV3RMIMoveGripper", "IDLCaDSEV3RMIMoveHorizontal",
				"IDLCaDSEV3RMIMoveVertical", "IDLCaDSEV3RMIUltraSonic" })
		{
			await(1, 0, new Callable<Integer>() {
				@Override
				public Integer call() { return broker.resolve("Default", className) != null ? 1 : 0; }
			});
		}
	}

	/**
	 * Polls value until it lies within tolerance of expected and holds still between two polls,
	 * failing after thirty seconds (the simulation opens its window first, and moves one degree per
	 * 50 ms). Waiting for the axis to stop matters: a new target given while it still moves toward
	 * the old one can be cancelled by the listener's stop for the old one; polls 200 ms apart see
	 * the simulation move.
	 */
	private static void await(int expected, int tolerance, Callable<Integer> value) throws Exception
	{
		long deadline = System.currentTimeMillis() + 30000;
		int previous;
		// Polled before the first sleep, so holding still takes two equal polls 200 ms apart.
		int last = value.call();
		do
		{
			Thread.sleep(200);
			previous = last;
			last = value.call();
		} while ((Math.abs(last - expected) > tolerance || last != previous)
				&& System.currentTimeMillis() < deadline);
		// Tolerance 0 uses assertEquals for its expected/actual message.
		if (tolerance == 0)
		{
			assertEquals(expected, last);
		} else
		{
			assertTrue("expected " + expected + " +-" + tolerance + " but was " + last,
					Math.abs(last - expected) <= tolerance);
		}
	}
}
