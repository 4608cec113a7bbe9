/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API).
 */
package lejos.hardware.sensor;

import lejos.hardware.port.Port;

public class EV3TouchSensor extends BaseSensor {
	public EV3TouchSensor(Port port) {
	}

	/**
	 * Pressed, so the horizontal calibration finds its end stop.
	 */
	@Override
	float value() {
		return 1;
	}
}
