package org.qualevio.ev3.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lejos.utility.Delay;

import org.qualevio.ev3.middleware.hal.CaDSEV3RobotWatchDog;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotRotateHorizontal;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3WatchdogAction;
import org.json.simple.JSONObject;

public class CaDSEV3RobotRotateHorizontalSimulation
		implements ICaDSEV3WatchdogAction, ICaDSEV3RobotRotateHorizontal {
	/****************************************************************************************************************************************
	 * Singleton for cooperation with GUI (Horizontal Rotate)
	 */
	static CaDSEV3RobotGUI myGUI;
	/**********************************************************************************************************************************/
	/** Robot observer list */
	private static final List<ICaDSEV3RobotStatusListener> aStatusListenerList = Collections
			.synchronizedList(new ArrayList<ICaDSEV3RobotStatusListener>());
	/** Adds a listener */
	public static void register(ICaDSEV3RobotStatusListener listener) {
		aStatusListenerList.add(listener);
	}
	/** Removes a listener */
	public static void unregister(ICaDSEV3RobotStatusListener listener) {
		aStatusListenerList.remove(listener);
	}
	// Maps the horizontal position (-16..144) to a percentage
	private synchronized int getAngle() throws Exception {
		final int angle_margin = 16;
		final int angle_span = 144 + angle_margin;
		final int val = 100;
		// Throws a NullPointerException if myGUI is still null; informList catches it and reports
		// 0 percent.
		return (((myGUI.getHorizontalStatus() + angle_margin) * val) / angle_span);
	}
	private synchronized void informList() {
		long percent = 0;
		try {
			percent = getAngle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject aJSONMessage = new JSONObject();
		aJSONMessage.put("type", "GRIPPER_INFO");
		aJSONMessage.put("state", "horizontal");
		aJSONMessage.put("percent", Long.valueOf(percent));
		// Iterates a copy, taken under the synchronizedList's lock, so a register or unregister
		// call during this loop cannot throw a ConcurrentModificationException.
		for (ICaDSEV3RobotStatusListener l : new ArrayList<ICaDSEV3RobotStatusListener>(aStatusListenerList)) {
			l.onStatusMessage(aJSONMessage);
		}
	}
	/****************************************************************************************************************************************
	 * Watchdog thread that periodically reports the horizontal status to the listeners.
	 */
	private Thread watchdogT;
	/*****************************************************************************************************************************************
	 * Flag & selector block Starting and sending movement to the motor thread
	 */
	private AtomicBoolean wait_here = new AtomicBoolean(true);
	/*****************************************************************************************************************************************
	 * Simulation Motor Thread
	 */
	private MotorSimulation aMotor = null;
	/**********************************************************************************************************************************************************
	 * atomic boolean for right and left drive
	 */
	private AtomicBoolean allowRight = new AtomicBoolean(false);
	private AtomicBoolean allowLeft = new AtomicBoolean(false);
	/*****************************************************************************************************************************************
	 * Moves robot left and right via thread
	 */
	public CaDSEV3RobotRotateHorizontalSimulation() {
		// this is the watchdog thread that reports the status
		watchdogT = CaDSEV3RobotWatchDog.start(this, 10);
		// this is the simulation thread for controlling the GUI state machine
		aMotor = new MotorSimulation(this, myGUI);
	}
	/*****************************************************************************************************************************************
	 * Called periodically by the watchdog; fetches the GUI once and informs the listeners.
	 */
	@Override
	public boolean checkForDead() {
		// Until the GUI exists, this tick reports nothing; once found, it reports the current
		// position on every tick.
		if (myGUI == null)
			try {
				myGUI = CaDSEV3RobotGUI.getGUI();
			} catch (Exception e) {
				return true;
			}
		informList();
		return true;
	}
	/*****************************************************************************************************************************************
	 * Internal thread to form left right pulsed movement
	 */
	private class MotorSimulation implements ICaDSEV3WatchdogAction {
		Thread watchdogT;
		CaDSEV3RobotRotateHorizontalSimulation sim;
		CaDSEV3RobotGUI gui;
		MotorSimulation(CaDSEV3RobotRotateHorizontalSimulation sim, CaDSEV3RobotGUI gui) {
			this.gui = gui;
			this.sim = sim;
			watchdogT = CaDSEV3RobotWatchDog.start(this, 10);
		}
		@Override
		public boolean checkForDead() {
			// The tick that fetches the GUI returns without moving, so motion begins one tick
			// later.
			if (gui == null)
				try {
					gui = CaDSEV3RobotGUI.getGUI();
					return true;
				} catch (Exception e) {
					return true;
				}
			/*****************************************************************************************************************************************
			 * before this all elements of the simulation must be initialized
			 */
			if (sim.getAllowRight())
				if (gui.doStepRight() == false)
					CaDSEV3RobotRotateHorizontalSimulation.this.wait_here.set(false);
			if (sim.getAllowLeft())
				if (gui.doStepLeft() == false)
					CaDSEV3RobotRotateHorizontalSimulation.this.wait_here.set(false);
			return true;
		}
		@Override
		public boolean doWatchDogAction() {
			return true;
		}
		@Override
		public void teardown() {
			watchdogT.interrupt();
		}
	}
	/*****************************************************************************************************************************************************************************************************************
	 * This is helper sets a flag that motor may activate  motor based on this value
	 */
	public void setAllowLeft(boolean isAllowed) {
		allowLeft.set(isAllowed);
	}
	/*****************************************************************************************************************************************************************************************************************
	 * This is helper sets a flag that motor may activate  motor based on this value
	 */
	public void setAllowRight(boolean isAllowed) {
		allowRight.set(isAllowed);
	}
	public boolean getAllowRight() {
		return allowRight.get();
	}
	public boolean getAllowLeft() {
		return allowLeft.get();
	}
	/*****************************************************************************************************************************************************************************************************************
	 * Dummy method
	 */
	@Override
	public boolean doWatchDogAction() {
		return false;
	}
	@Override
	public void teardown() {
		watchdogT.interrupt(); // stop watch-dog service
		aMotor.teardown(); // stop motor service
	}
	/********************************************************************************************************************************************************************************************************************
	 * Starting left side rotation push method
	 */
	@Override
	public void doLeftStart() {
		 // First releases any start call that is still waiting, then pauses 50 ms so that call can
		 // see the flag before it is set true again.
		 wait_here.set(false); 
		 Delay.msDelay(50);
		 setAllowLeft(true);
		 setAllowRight(false);
		 wait_here.set(true);
		 // Blocks the caller until doLeftStop or doRightStop runs, or the arm reaches the left
		 // limit of 144.
		 while (wait_here.get() == true)
			 Delay.msDelay(50);
	}
	/********************************************************************************************************************************************************************************************************************
	 * Stopping  left side rotation push method
	 */
	@Override
	public void doLeftStop() {
		setAllowLeft(false);
		setAllowRight(false);
		wait_here.set(false);
	}
	/********************************************************************************************************************************************************************************************************************
	 * Starting right side rotation push method
	 */
	@Override
	public void doRightStart() {
		 // Same handover as doLeftStart, in the other direction; returns once stopped or at the
		 // right limit of -16.
		 wait_here.set(false); 
		 Delay.msDelay(50);
		 setAllowLeft(false);
		 setAllowRight(true);
		 wait_here.set(true);
		 while (wait_here.get() == true)
			 Delay.msDelay(50);

	}
	/********************************************************************************************************************************************************************************************************************************
	 * Stopping right side rotation push method
	 */
	@Override
	public void doRightStop() {
		setAllowLeft(false);
		setAllowRight(false);
		wait_here.set(false);
	}
}
