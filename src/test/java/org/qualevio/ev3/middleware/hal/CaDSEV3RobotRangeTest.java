package org.qualevio.ev3.middleware.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lejos.hardware.motor.EV3LargeRegulatedMotor;
import lejos.hardware.port.MotorPort;
import lejos.hardware.port.SensorPort;
import lejos.hardware.sensor.EV3IRSensor;
import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.robotics.RegulatedMotor;

import org.junit.Test;

/**
 * The range rule of the rotate classes: an axis driven past an end fails the watchdog check, and
 * the watchdog action brings it back inside.
 */
public class CaDSEV3RobotRangeTest {

	@Test
	public void axesDrivenPastAnEndAreBroughtBack() throws Exception {
		RegulatedMotor motorC = new EV3LargeRegulatedMotor(MotorPort.C);
		CaDSEV3RobotRotateHorizontal h = new CaDSEV3RobotRotateHorizontal(motorC,
				new EV3UltrasonicSensor(SensorPort.S2), new EV3TouchSensor(SensorPort.S3));
		h.init();
		assertTrue(h.checkForDead());
		// left end: MAX_ANGLE lies below MIN_ANGLE here
		motorC.rotateTo(h.getMaxPosition() - 30);
		assertFalse(h.checkForDead());
		assertTrue(h.doWatchDogAction());
		assertTrue(h.checkForDead());
		// The action stops two degrees inside the end it passed; the range runs downward to MAX
		// here, so that is getMaxPosition() + 2.
		assertEquals(h.getMaxPosition() + 2, h.getCurrentPosition());
		motorC.rotateTo(h.getMinPosition() + 30);
		assertFalse(h.checkForDead());
		h.doWatchDogAction();
		assertEquals(h.getMinPosition() - 2, h.getCurrentPosition());

		RegulatedMotor motorB = new EV3LargeRegulatedMotor(MotorPort.B);
		CaDSEV3RobotRotateVertical v = new CaDSEV3RobotRotateVertical(motorB, new EV3IRSensor(SensorPort.S1));
		v.init();
		assertTrue(v.checkForDead());
		// upper end: MAX_ANGLE lies above MIN_ANGLE here
		motorB.rotateTo(v.getMaxPosition() + 30);
		assertFalse(v.checkForDead());
		assertTrue(v.doWatchDogAction());
		assertEquals(v.getMaxPosition() - 2, v.getCurrentPosition());
		motorB.rotateTo(v.getMinPosition() - 30);
		assertFalse(v.checkForDead());
		v.doWatchDogAction();
		assertEquals(v.getMinPosition() + 2, v.getCurrentPosition());
	}
}
