package org.qualevio.ev3.middleware;

/**
 * Enum defines the type of the robot (real or simulation)
 */
public enum CaDSEV3RobotType {
	/**
	 * real hardware
	 */
	REAL,
	/**
	 * simulation software
	 */
	SIMULATION
}
