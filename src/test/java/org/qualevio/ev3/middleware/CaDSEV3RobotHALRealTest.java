/*
 * Drives the REAL robot through the HAL with this test as both listeners. Status messages fill a
 * map keyed by state and await polls it; the feedback listener keeps the last echo. A second test
 * starts 100 watchdogs and checks the thread each ran on, and a third stops a horizontal move
 * partway.
 */
package org.qualevio.ev3.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lejos.hardware.sensor.EV3UltrasonicSensor;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.qualevio.ev3.middleware.hal.CaDSEV3RobotWatchDog;
import org.qualevio.ev3.middleware.hal.ICaDSEV3WatchdogAction;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotFeedBackListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;

/**
 * The real robot on the device stand-in, driven through the HAL.
 */
public class CaDSEV3RobotHALRealTest implements ICaDSEV3RobotStatusListener, ICaDSEV3RobotFeedBackListener {

	/**
	 * Written by the listener callbacks and read by the polling test thread; the value is the
	 * message's percent when it has one, else its value.
	 */
	private final Map<String, Object> status = new ConcurrentHashMap<String, Object>();
	private volatile JSONObject echo;

	@Override
	public void onStatusMessage(JSONObject msg) {
		status.put((String) msg.get("state"), msg.containsKey("percent") ? msg.get("percent") : msg.get("value"));
	}

	@Override
	public void giveFeedbackByJSonTo(JSONObject feedback) {
		echo = feedback;
	}

	/**
	 * Polls every 10 ms for up to five seconds, then asserts, so a timeout reports the state with
	 * the last value seen.
	 */
	private void await(String state, Object value) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!value.equals(status.get(state)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(state, value, status.get(state));
	}

	@Test
	public void movesReachTheListeners() throws Exception {
		CaDSEV3RobotHAL hal = CaDSEV3RobotHAL.createInstance(CaDSEV3RobotType.REAL, this, this);

		hal.doOpen();
		await("gripper", "open");
		assertEquals("ev3_echo", echo.get("type"));
		assertEquals("open", echo.get("move"));
		hal.doClose();
		await("gripper", "closed");

		hal.moveLeft();
		// Percents arrive as Long, so an Integer 100 would never equal the stored value.
		await("horizontal", 100L);
		hal.moveRight();
		await("horizontal", 0L);
		hal.moveUp();
		await("vertical", 100L);
		hal.moveDown();
		await("vertical", 0L);

		EV3UltrasonicSensor.setDistance(0.03f);
		await("ultraSonic", "occupied");
		EV3UltrasonicSensor.setDistance(0.5f);
		await("ultraSonic", "free");
	}

	/**
	 * Watchdogs started in quick succession, as the robot starts its parts' watchdogs: each one
	 * runs on the thread that its start call returned, so interrupting that thread ends it.
	 */
	@Test(timeout = 20000)
	public void eachWatchdogRunsOnTheThreadItsStartReturned() throws Exception {
		// Each watchdog records, under its own index, the thread its check ran on.
		final Map<Integer, Thread> ranOn = new ConcurrentHashMap<Integer, Thread>();
		List<Thread> started = new ArrayList<Thread>();
		for (int i = 0; i < 100; i++) {
			final int id = i;
			started.add(CaDSEV3RobotWatchDog.start(new ICaDSEV3WatchdogAction() {
				@Override
				public boolean checkForDead() {
					ranOn.put(id, Thread.currentThread());
					return false;
				}

				@Override
				public boolean doWatchDogAction() {
					return false;
				}

				@Override
				public void teardown() {
				}
			}, 1));
		}
		for (int i = 0; i < started.size(); i++) {
			// join waits for the watchdog's thread to end; the entry for index i must then be that
			// same Thread object.
			started.get(i).join();
			assertEquals("watchdog " + i, started.get(i), ranOn.get(i));
		}
	}

	@Test(timeout = 20000)
	public void stopHaltsAMoveMidway() throws Exception {
		final CaDSEV3RobotHAL hal = CaDSEV3RobotHAL.createInstance(CaDSEV3RobotType.REAL, this, this);
		Thread move = new Thread(hal::moveLeft);
		move.start();
		// The default 0L covers the time before the first horizontal status; the move thread is
		// stopped once it reports 20 percent or more.
		while ((Long) status.getOrDefault("horizontal", 0L) < 20) {
			Thread.sleep(5);
		}
		hal.stop_h();
		// Reads the position twice, 200 ms apart: equal readings show the axis stands still, and a
		// value below 100 shows it stopped short of the end.
		move.join(2000);
		Thread.sleep(100);
		long stopped = (Long) status.get("horizontal");
		Thread.sleep(200);
		assertTrue("stopped at " + stopped, stopped < 100);
		assertEquals(stopped, status.get("horizontal"));
	}
}
