/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API).
 */
package lejos.hardware.port;

public interface MotorPort {
	Port A = new Port() {
	};
	Port B = new Port() {
	};
	Port C = new Port() {
	};
	Port D = new Port() {
	};
}
