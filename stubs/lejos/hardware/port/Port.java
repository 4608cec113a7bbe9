/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API). A port only names where a device is plugged in.
 */
package lejos.hardware.port;

public interface Port {
}
