package org.qualevio.ev3.middleware.hal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The real robot: init sets up motors and sensors, calibrates gripper and axes, and starts a
 * watchdog for each part; commands come in as the JSON the simulation reads.
 */
public class CaDSEV3Robot extends Thread implements ICaDSEV3Robot {

	/**
	 * Refresh intervals of the watchdogs in milliseconds; the LCD follows more slowly.
	 */
	private static final int WATCHDOG_INTERVAL = 10;
	private static final int HCI_INTERVAL = 200;

	private final ICaDSEV3RobotStatusListener statusListener;
	/**
	 * Counted down once, in the finally of run, so waitUntilInitIsFinished returns even when setup
	 * throws. In that case some parts may still be null.
	 */
	private final CountDownLatch initFinished = new CountDownLatch(1);
	private final List<Thread> watchdogs = new ArrayList<Thread>();

	private CaDSEV3RobotGripper g;
	private CaDSEV3RobotRotateVertical v;
	private CaDSEV3RobotRotateHorizontal h;
	private CaDSEV3RobotSensorUS u;
	private CaDSEV3RobotHCI hci;

	public CaDSEV3Robot(ICaDSEV3RobotStatusListener pListener) {
		this.statusListener = pListener;
	}

	@Override
	public boolean init() {
		// Setup runs on this thread, so true only means it was started. A second call throws
		// IllegalThreadStateException.
		start();
		return true;
	}

	@Override
	public void waitUntilInitIsFinished() {
		try {
			// An interrupt ends the wait early, possibly before setup has finished.
			initFinished.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up and calibrates the parts, then hands each one to its own watchdog.
	 */
	@Override
	public void run() {
		try {
			ICaDSEV3RobotMotors motors = new CaDSEV3RobotMotors();
			ICaDSEV3RobotSensors sensors = new CaDSEV3RobotSensors();
			motors.initMotors(ICaDSEV3RobotMotors.Gripper);
			// Sensors must be set up before the getters below are called, since each getter throws
			// while its sensor is missing.
			sensors.initSensors(ICaDSEV3RobotSensors.Gripper);

			g = new CaDSEV3RobotGripper(motors.getMotorOnA());
			v = new CaDSEV3RobotRotateVertical(motors.getMotorOnB(), sensors.getIR());
			h = new CaDSEV3RobotRotateHorizontal(motors.getMotorOnC(), sensors.getUS(), sensors.getTouch());
			u = new CaDSEV3RobotSensorUS(sensors.getUS());
			hci = new CaDSEV3RobotHCI(v, h, g, u);

			g.register(statusListener);
			v.register(statusListener);
			h.register(statusListener);
			u.register(statusListener);

			g.init();
			v.init();
			h.init();
			hci.init();

			// Watchdogs start only after every init has returned; an earlier exception leaves none
			// running.
			watchdogs.add(CaDSEV3RobotWatchDog.start(g, WATCHDOG_INTERVAL));
			watchdogs.add(CaDSEV3RobotWatchDog.start(v, WATCHDOG_INTERVAL));
			watchdogs.add(CaDSEV3RobotWatchDog.start(h, WATCHDOG_INTERVAL));
			watchdogs.add(CaDSEV3RobotWatchDog.start(u, WATCHDOG_INTERVAL));
			watchdogs.add(CaDSEV3RobotWatchDog.start(hci, HCI_INTERVAL));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			initFinished.countDown();
		}
	}

	/**
	 * Echoes a "remote" command to the feedback listener and runs its move; a start move returns
	 * when its axis is stopped or reaches its end.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doAction(ICaDSEV3RobotFeedBackListener feedBackChannel, String rootCmd) {
		JSONObject action = null;
		try {
			// Unparsable text and types other than remote are dropped before any echo is sent.
			action = (JSONObject) new JSONParser().parse(rootCmd);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (!"remote".equals(action.get("type"))) {
			System.err.println("[ERROR] Unknown move type " + action.get("type"));
			return;
		}
		// The parsed command itself becomes the echo, so the move read below comes from the same
		// object.
		action.put("type", "ev3_echo");
		action.put("cnt", Integer.toString(0));
		feedBackChannel.giveFeedbackByJSonTo(action);

		// A missing move becomes the text null here and falls through to default instead of
		// throwing.
		String moveAction = String.valueOf(action.get("move"));
		switch (moveAction) {
		case "up_start":
			v.doUPStart();
			break;
		case "up_stop":
			v.doUPStop();
			break;
		case "down_start":
			v.doDownStart();
			break;
		case "down_stop":
			v.doDownStop();
			break;
		case "left_start":
			h.doLeftStart();
			break;
		case "left_stop":
			h.doLeftStop();
			break;
		case "right_start":
			h.doRightStart();
			break;
		case "right_stop":
			h.doRightStop();
			break;
		case "close":
			g.close();
			break;
		case "open":
			g.open();
			break;
		default:
			System.err.println("[ERROR] Unknown move " + moveAction);
		}
	}

	/**
	 * Ends the watchdogs, then tears every part down.
	 */
	@Override
	public void teardown() {
		// Watchdogs are interrupted before the parts are torn down, but the interrupt does not
		// wait for a tick that is already running.
		for (Thread watchdog : watchdogs) {
			watchdog.interrupt();
		}
		g.teardown();
		v.teardown();
		h.teardown();
		u.teardown();
		hci.teardown();
	}
}
