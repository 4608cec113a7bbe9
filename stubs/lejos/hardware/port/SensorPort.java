/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API).
 */
package lejos.hardware.port;

public interface SensorPort {
	Port S1 = new Port() {
	};
	Port S2 = new Port() {
	};
	Port S3 = new Port() {
	};
	Port S4 = new Port() {
	};
}
