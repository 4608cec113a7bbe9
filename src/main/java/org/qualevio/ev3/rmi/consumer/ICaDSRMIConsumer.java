/*
 * Lets a consumer receive service updates and register a GUI updater.
 */
package org.qualevio.ev3.rmi.consumer;

import org.qualevio.ev3.gui.ICaDSRobotGUIUpdater;

public interface ICaDSRMIConsumer {

	public void update(final String service);
	public void register(final ICaDSRobotGUIUpdater robotGUI);
	
}
