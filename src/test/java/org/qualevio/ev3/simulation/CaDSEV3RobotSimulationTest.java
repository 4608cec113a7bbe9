package org.qualevio.ev3.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.qualevio.ev3.middleware.CaDSEV3RobotHAL;
import org.qualevio.ev3.middleware.CaDSEV3RobotType;

public class CaDSEV3RobotSimulationTest
{
	/** Last reported percent or value per status "state" */
	private final Map<Object, Object> last = new ConcurrentHashMap<>();
	private final List<JSONObject> echoes = Collections.synchronizedList(new ArrayList<JSONObject>());

	@Test
	public void armMovesStopsGripsAndEchoesInTheWindow() throws Exception
	{
		// The gripper reports "value" (open or closed), the axes report "percent".
		CaDSEV3RobotHAL hal = CaDSEV3RobotHAL.createInstance(CaDSEV3RobotType.SIMULATION,
				s -> last.put(s.get("state"), s.containsKey("percent") ? s.get("percent") : s.get("value")),
				f -> echoes.add(f));
		// the parts report only once the window exists; the gripper starts closed
		waitFor(15000, () -> last.containsKey("horizontal") && last.containsKey("vertical")
				&& "closed".equals(last.get("gripper")));

		// the arm starts at the right and lower ends (0 percent), so go left and up first
		moveAndStop(hal::moveLeft, hal::stop_h, "horizontal", 1);
		// Each move starts from where the previous one stopped.
		moveAndStop(hal::moveRight, hal::stop_h, "horizontal", -1);
		moveAndStop(hal::moveUp, hal::stop_v, "vertical", 1);
		moveAndStop(hal::moveDown, hal::stop_v, "vertical", -1);

		hal.doOpen();
		waitFor(5000, () -> "open".equals(last.get("gripper")));
		hal.doClose();
		waitFor(5000, () -> "closed".equals(last.get("gripper")));

		// one echo per command: 4 starts, 4 stops, open, close
		assertEquals(10, echoes.size());
		for (JSONObject echo : echoes)
		{
			assertEquals("ev3_echo", echo.get("type"));
		}
		assertEquals("close", echoes.get(9).get("move"));
		hal.teardown();
	}

	/**
	 * A step and a gripper switch called off the FX thread, as the motor and job threads call them,
	 * change the arm and the hinge in the scene on the FX thread.
	 */
	@Test(timeout = 20000)
	public void stepsAndGripperChangeTheSceneOnTheFxThread() throws Exception
	{
		CaDSEV3RobotHAL hal = CaDSEV3RobotHAL.createInstance(CaDSEV3RobotType.SIMULATION, s -> {}, f -> {});
		CaDSEV3RobotGUI gui = null;
		// getGUI throws until the window exists, so this polls every 20 ms within the test
		// timeout.
		while (gui == null)
		{
			try
			{
				gui = CaDSEV3RobotGUI.getGUI();
			}
			catch (Exception e)
			{
				Thread.sleep(20);
			}
		}
		List<Boolean> onFxThread = Collections.synchronizedList(new ArrayList<Boolean>());
		// Each listener records whether its change ran on the FX thread.
		gui.robot_arm_side.ry.angleProperty().addListener((p, o, n) -> onFxThread.add(Platform.isFxApplicationThread()));
		gui.robot_gripper_hinge.materialProperty().addListener((p, o, n) -> onFxThread.add(Platform.isFxApplicationThread()));
		gui.doStepUP();
		gui.doRelease();
		// Each call changes one of the two watched properties, so two calls give two entries.
		waitFor(5000, () -> onFxThread.size() == 2);
		gui.doStepDown();
		gui.doClose();
		waitFor(5000, () -> onFxThread.size() == 4);
		assertEquals(Arrays.asList(true, true, true, true), onFxThread);
		hal.teardown();
	}

	/**
	 * Starts the blocking move on its own thread, waits until the percent went 5 points the given
	 * way, stops it and checks that the move returns and the percent stays put.
	 */
	private void moveAndStop(Runnable start, Runnable stop, String state, int sign) throws Exception
	{
		// Reported percents arrive as Long.
		long before = (Long) last.get(state);
		Thread mover = new Thread(start);
		mover.start();
		// sign 1 waits for a growing percent, -1 for a falling one.
		waitFor(5000, () -> sign * ((Long) last.get(state) - before) >= 5);
		stop.run();
		// The move blocks until stopped, so a live thread after 2 s means stop did not end it.
		mover.join(2000);
		assertFalse(mover.isAlive());
		// Lets a report already on its way arrive before the reference value is taken.
		Thread.sleep(200);
		Object stopped = last.get(state);
		Thread.sleep(500);
		assertEquals(stopped, last.get(state));
	}

	private static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// The condition is checked first, so one that is already true passes even past the
			// deadline.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
