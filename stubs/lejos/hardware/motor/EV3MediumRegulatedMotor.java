/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API). The gripper's medium motor turns between the two
 * mechanical end stops of the jaws.
 */
package lejos.hardware.motor;

import lejos.hardware.port.Port;

public class EV3MediumRegulatedMotor extends BaseRegulatedMotor {
	/**
	 * Ignores the port, unlike leJOS, which opens the motor on it.
	 */
	public EV3MediumRegulatedMotor(Port port) {
		super(-240, 30);
	}
}
