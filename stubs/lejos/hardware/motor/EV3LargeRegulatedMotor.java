/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API). The axes' large motors turn without end stops.
 */
package lejos.hardware.motor;

import lejos.hardware.port.Port;

public class EV3LargeRegulatedMotor extends BaseRegulatedMotor {
	/**
	 * Ignores the port, unlike leJOS, which opens the motor on it.
	 */
	public EV3LargeRegulatedMotor(Port port) {
		super(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
}
