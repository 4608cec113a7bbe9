package org.qualevio.ev3.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.qualevio.ev3.middleware.hal.CaDSEV3RobotWatchDog;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotGripper;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3WatchdogAction;
import org.json.simple.JSONObject;

/**
 * Simulated gripper: open and close switch the hinge in the GUI, and a watchdog tick reports the
 * GUI's gripper state to the listeners.
 */
public class CaDSEV3RobotGripperSimulation implements ICaDSEV3WatchdogAction, ICaDSEV3RobotGripper {
	/****************************************************************************************************************************************
	 * Singleton for cooperation with GUI (Gripper); open and close need it, so they must not be
	 * called before the first watchdog tick has found the GUI.
	 */
	static CaDSEV3RobotGUI myGUI;
	/**********************************************************************************************************************************/
	/** Robot observer list */
	private static final List<ICaDSEV3RobotStatusListener> aStatusListenerList = Collections
			.synchronizedList(new ArrayList<ICaDSEV3RobotStatusListener>());
	/** Adds a listener */
	public static void register(ICaDSEV3RobotStatusListener listener) {
		// The list is static, so every instance reports to the same listeners.
		aStatusListenerList.add(listener);
	}
	/** Removes a listener */
	public static void unregister(ICaDSEV3RobotStatusListener listener) {
		aStatusListenerList.remove(listener);
	}
	private synchronized void informList() {
		JSONObject aJSONMessage = new JSONObject();
		aJSONMessage.put("type", "GRIPPER_INFO");
		aJSONMessage.put("state", "gripper");
		aJSONMessage.put("value", myGUI.isClosed() ? "closed" : "open");
		// Iterating over a copy lets listeners register or unregister during a report without a
		// ConcurrentModificationException.
		for (ICaDSEV3RobotStatusListener l : new ArrayList<ICaDSEV3RobotStatusListener>(aStatusListenerList)) {
			l.onStatusMessage(aJSONMessage);
		}
	}
	/****************************************************************************************************************************************
	 * Watchdog thread that periodically reports the gripper status to the listeners.
	 */
	private Thread watchdogT;
	public CaDSEV3RobotGripperSimulation() {
		// Ticks every 100 ms from construction on. Until the GUI is found, each tick only retries
		// the lookup.
		watchdogT = CaDSEV3RobotWatchDog.start(this, 100);
	}
	/*****************************************************************************************************************************************
	 * Called periodically by the watchdog; fetches the GUI once and informs the listeners.
	 */
	@Override
	public boolean checkForDead() {
		// myGUI is static and set once, so the first instance to find the GUI shares it with all
		// the others.
		if (myGUI == null)
			try {
				myGUI = CaDSEV3RobotGUI.getGUI();
			} catch (Exception e) {
				// A failed lookup skips this report, and the next tick tries again.
				return true;
			}
		informList();
		return true;
	}
	@Override
	public boolean doWatchDogAction() {
		return true;
	}
	@Override
	public void open() {
		myGUI.doRelease();
	}
	@Override
	public void close() {
		myGUI.doClose();
	}
	@Override
	public void teardown() {
		// Stops only this instance's watchdog; its listeners stay in the shared list.
		watchdogT.interrupt();
	}
}
