/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API).
 */
package lejos.utility;

public class Delay {
	/**
	 * Sleeps; an interrupt ends the sleep and stays set, so the caller's loop can see it.
	 */
	public static void msDelay(long period) {
		try {
			Thread.sleep(period);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
