package org.qualevio.ev3.middleware;

import org.json.simple.JSONObject;
import org.qualevio.ev3.middleware.hal.CaDSEV3Robot;
import org.qualevio.ev3.middleware.hal.ICaDSEV3Robot;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotFeedBackListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.qualevio.ev3.simulation.CaDSEV3RobotSimulation;

/**
 * Entry point of the middleware: creates the simulated or the real robot and hands it one JSON
 * command per move, in the form the robots read ({"type":"remote","move":...}).
 */
public class CaDSEV3RobotHAL {

	private final ICaDSEV3Robot robot;
	private final ICaDSEV3RobotFeedBackListener feedback;

	private CaDSEV3RobotHAL(ICaDSEV3Robot robot, ICaDSEV3RobotFeedBackListener feedback) {
		this.robot = robot;
		this.feedback = feedback;
	}

	/**
	 * Creates, initializes and returns a new HAL for the given robot type; blocks until the robot
	 * has finished its initialization.
	 */
	public static CaDSEV3RobotHAL createInstance(CaDSEV3RobotType type, ICaDSEV3RobotStatusListener status,
			ICaDSEV3RobotFeedBackListener feedback) {
		ICaDSEV3Robot robot;
		if (type == CaDSEV3RobotType.SIMULATION) {
			robot = new CaDSEV3RobotSimulation(status, feedback);
		} else {
			robot = new CaDSEV3Robot(status);
		}
		// The wait keeps moves from being sent to a robot whose setup has not finished.
		robot.init();
		robot.waitUntilInitIsFinished();
		// The feedback listener is kept because every move passes it on to doAction.
		return new CaDSEV3RobotHAL(robot, feedback);
	}

	@SuppressWarnings("unchecked")
	private void move(String move) {
		JSONObject cmd = new JSONObject();
		cmd.put("type", "remote");
		cmd.put("move", move);
		// Runs on the caller's thread; the horizontal service calls its start moves from a new
		// thread of their own.
		robot.doAction(feedback, cmd.toJSONString());
	}

	public void doOpen() {
		move("open");
	}

	public void doClose() {
		move("close");
	}

	public void moveUp() {
		move("up_start");
	}

	public void moveDown() {
		move("down_start");
	}

	public void moveLeft() {
		move("left_start");
	}

	public void moveRight() {
		move("right_start");
	}

	/**
	 * The horizontal stop always sends left_stop and the vertical stop always sends up_stop,
	 * whatever the current direction.
	 */
	public void stop_h() {
		move("left_stop");
	}

	public void stop_v() {
		move("up_stop");
	}

	public void teardown() {
		robot.teardown();
	}
}
