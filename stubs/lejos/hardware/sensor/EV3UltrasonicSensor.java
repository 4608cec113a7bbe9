/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API).
 */
package lejos.hardware.sensor;

import lejos.hardware.port.Port;
import lejos.robotics.SampleProvider;

public class EV3UltrasonicSensor extends BaseSensor {
	/**
	 * Distance in metres that every ultrasonic sensor reads; free (above 0.07) until a test sets it.
	 */
	private static volatile float distance = 0.5f;

	public EV3UltrasonicSensor(Port port) {
	}

	/**
	 * Test hook: what lies in front of the sensor.
	 */
	public static void setDistance(float metres) {
		distance = metres;
	}

	public SampleProvider getDistanceMode() {
		return this;
	}

	/**
	 * Any name gives this mode, unlike leJOS, which throws for an unknown name.
	 */
	public SampleProvider getMode(String modeName) {
		return this;
	}

	@Override
	float value() {
		return distance;
	}
}
