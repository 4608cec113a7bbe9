/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API). Prints what is drawn, so the brick's screen can be
 * read on the console.
 */
package lejos.hardware.lcd;

public class LCD {
	public static void drawString(String str, int x, int y) {
		System.out.println("[LCD " + x + "," + y + "] " + str);
	}

	/**
	 * Does nothing, unlike leJOS, which clears the screen.
	 */
	public static void clearDisplay() {
	}

	public static void refresh() {
	}
}
