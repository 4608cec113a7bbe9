/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API).
 */
package lejos.hardware.sensor;

import lejos.hardware.port.Port;
import lejos.robotics.SampleProvider;

public class EV3IRSensor extends BaseSensor {
	public EV3IRSensor(Port port) {
	}

	public SampleProvider getDistanceMode() {
		return this;
	}

	/**
	 * Far enough, above 26, for the vertical calibration to find its upper end.
	 */
	@Override
	float value() {
		return 50;
	}
}
