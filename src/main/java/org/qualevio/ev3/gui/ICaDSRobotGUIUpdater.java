package org.qualevio.ev3.gui;

/**
 * What the consumer tells its window: the providers found, the one chosen, and the end of its
 * part.
 */
public interface ICaDSRobotGUIUpdater {
	/**
	 * Each call appends one entry; the Swing window does not skip duplicates.
	 */
	void addService(String service);

	void setChoosenService(String service);

	void teardown();
}
