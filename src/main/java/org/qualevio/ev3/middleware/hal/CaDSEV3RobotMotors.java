/*
 * Creates leJOS regulated motors for the EV3 motor ports according to a setup number and hands
 * them out. initMotors rejects negative values, then builds the motors; setup 1 makes a medium
 * motor on A and large motors on B and C, each at speed 180, and any other number throws "Unknown
 * Setup". Each getter throws when its port has no motor, so getters work only after a successful
 * initMotors.
 */
package org.qualevio.ev3.middleware.hal;

import lejos.hardware.motor.EV3LargeRegulatedMotor;
import lejos.hardware.motor.EV3MediumRegulatedMotor;
import lejos.hardware.port.MotorPort;
import lejos.robotics.RegulatedMotor;

public class CaDSEV3RobotMotors implements ICaDSEV3RobotMotors {

	private final int THIS_SETUP = -1;
	/**
	 * leJOS setSpeed takes degrees per second, so each motor turns at 180 degrees per second.
	 */
	private final static int speedOfB = 180;
	private final static int speedOfA = 180;
	private final static int speedOfC = 180;

	private RegulatedMotor aMotorOnA;
	private RegulatedMotor aMotorOnB;
	private RegulatedMotor aMotorOnC;
	private RegulatedMotor aMotorOnD;

	@Override
	public void initMotors(int setup) throws Exception {
		// Negative values fail here; 0 and values above 1 pass this check and then throw in the
		// switch.
		if (setup < 0) {
			throw new Exception("Setup parameter not allowed");
		}

		this._initMotors(setup);
	}

	/**
	 * in this case we have one setup with motors on A, B and C
	 * 
	 * @param setup the setup number
	 * @throws Exception if the setup is unknown
	 */
	private void _initMotors(int setup) throws Exception {
		switch (setup) {
		case 1:
			this.aMotorOnA = new EV3MediumRegulatedMotor(MotorPort.A);
			this.aMotorOnA.setSpeed(speedOfA);
			this.aMotorOnB = new EV3LargeRegulatedMotor(MotorPort.B);
			this.aMotorOnB.setSpeed(speedOfB);
			this.aMotorOnC = new EV3LargeRegulatedMotor(MotorPort.C);
			this.aMotorOnC.setSpeed(speedOfC);
			break;
		default:
			throw new Exception("Unknown Setup");
		}
	}

	@Override
	public synchronized RegulatedMotor getMotorOnA() throws Exception {
		// Null here means initMotors has not succeeded or its setup created no motor for this
		// port.
		if (this.aMotorOnA == null) {
			throw new Exception("Motor A is not in this Setup");
		}

		return aMotorOnA;
	}

	@Override
	public synchronized RegulatedMotor getMotorOnB() throws Exception {
		if (this.aMotorOnB == null) {
			throw new Exception("Motor B is not in this Setup");
		}

		return aMotorOnB;
	}

	@Override
	public synchronized RegulatedMotor getMotorOnC() throws Exception {
		if (this.aMotorOnC == null) {
			throw new Exception("Motor C is not in this Setup");
		}

		return aMotorOnC;
	}

	/**
	 * No setup assigns a motor to port D, so this always throws.
	 */
	@Override
	public synchronized RegulatedMotor getMotorOnD() throws Exception {
		if (this.aMotorOnD == null) {
			throw new Exception("Motor D is not in this Setup");
		}

		return aMotorOnD;
	}

}
