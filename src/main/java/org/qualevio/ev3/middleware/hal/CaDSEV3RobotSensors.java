package org.qualevio.ev3.middleware.hal;

import lejos.hardware.port.SensorPort;
import lejos.hardware.sensor.EV3IRSensor;
import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;

/**
 * Creates the EV3 sensors of one port setup and hands them out on request. Setup 1 is the only one
 * known.
 */
public class CaDSEV3RobotSensors implements ICaDSEV3RobotSensors {

	private EV3IRSensor aIR;
	private EV3UltrasonicSensor aUS;
	private EV3TouchSensor aTouch;

	@Override
	public void initSensors(int setup) throws Exception {
		// Negative setups are rejected here; any other number except 1 fails in _initSensors.
		if (setup < 0) {
			throw new Exception("Setup parameter not allowed");
		}

		this._initSensors(setup);
	}

	/**
	 * in this case we have one setup with the IR sensor on S1, the ultrasonic sensor on S2 and the
	 * touch sensor on S3
	 * 
	 * @param setup the setup number
	 * @throws Exception if the setup is unknown
	 */
	private void _initSensors(int setup) throws Exception {
		// All three fields are set together, so after a successful setup every getter returns its
		// sensor. A failed setup leaves all three unset.
		switch (setup) {
		case 1:
			this.aIR = new EV3IRSensor(SensorPort.S1);
			this.aUS = new EV3UltrasonicSensor(SensorPort.S2);
			this.aTouch = new EV3TouchSensor(SensorPort.S3);
			break;
		default:
			throw new Exception("Unknown Setup");
		}
	}

	/**
	 * Getters throw instead of returning null when a sensor is not in the current setup or
	 * initSensors has not run.
	 */
	@Override
	public synchronized EV3IRSensor getIR() throws Exception {
		if (this.aIR == null) {
			throw new Exception("IR sensor is not in this Setup");
		}

		return aIR;
	}

	@Override
	public synchronized EV3UltrasonicSensor getUS() throws Exception {
		if (this.aUS == null) {
			throw new Exception("Ultrasonic sensor is not in this Setup");
		}

		return aUS;
	}

	@Override
	public synchronized EV3TouchSensor getTouch() throws Exception {
		if (this.aTouch == null) {
			throw new Exception("Touch sensor is not in this Setup");
		}

		return aTouch;
	}

}
