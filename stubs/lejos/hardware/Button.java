/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API). Off the brick there are no lights to set.
 */
package lejos.hardware;

public class Button {
	public static void LEDPattern(int pattern) {
	}
}
