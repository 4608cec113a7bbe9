/*
 * Moves the simulated gripper arm up and down and reports its vertical position as a percentage to
 * the registered listeners. The constructor starts two watchdog loops. One runs this object's
 * checkForDead, which waits for the GUI singleton and then sends a GRIPPER_INFO JSON message on
 * each tick. The other runs the inner MotorSimulation, which steps the GUI one degree per tick in
 * whichever direction allowUP or allowDown permits. The start methods set one direction flag and
 * then block, polling wait_here, until a stop call or the GUI's end limit clears it.
 */
package org.qualevio.ev3.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lejos.utility.Delay;

import org.qualevio.ev3.middleware.hal.CaDSEV3RobotWatchDog;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotRotateVertical;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3WatchdogAction;
import org.json.simple.JSONObject;

public class CaDSEV3RobotRotateVerticalSimulation implements ICaDSEV3WatchdogAction, ICaDSEV3RobotRotateVertical {
	/****************************************************************************************************************************************
	 * Watchdog thread that periodically reports the vertical status to the listeners.
	 */
	private Thread watchdogT;
	/********************************************************************************************************************************
	 * Robot observer list
	 */
	private static final List<ICaDSEV3RobotStatusListener> aStatusListenerList = Collections
			.synchronizedList(new ArrayList<ICaDSEV3RobotStatusListener>());
	/*
	 * This method adds the listener
	 */
	public static void register(ICaDSEV3RobotStatusListener listener) {
		// The list is static, so a listener registered here gets the messages of every instance,
		// and the synchronized list lets any thread register.
		aStatusListenerList.add(listener);
	}
	/*****************************************************************************************************************************************
	 * Singleton for cooperation with GUI (Vertical Rotate)
	 */
	static CaDSEV3RobotGUI myGUI;
	/**********************************************************************************************************************************************************
	 * This method removes it again from list.
	 */
	public static void unregister(ICaDSEV3RobotStatusListener listener) {
		// Removal uses the listener's equals, and removing one that was never registered leaves
		// the list unchanged.
		aStatusListenerList.remove(listener);
	}
	/*****************************************************************************************************************************************
	 * Flag & selector block Starting and sending movement to the motor thread
	 *****************************************************************************************************************************************/
	private AtomicBoolean wait_here = new AtomicBoolean(true);
	/****************************************************************************************************************************************
	 * atomic boolean for up and down drive
	 */
	private AtomicBoolean allowUP = new AtomicBoolean(false);
	/**********************************************************************************************************************************************************
	 *  atomic boolean for allow down
	 */
	private AtomicBoolean allowDown = new AtomicBoolean(false);
	/*****************************************************************************************************************************************
	 * Simulation Motor Thread
	 */
	private MotorSimulation aMotor = null;
	/**********************************************************************************************************************************************************
	 * Maps the vertical position (18..66) to a percentage
	 */
	private synchronized int getAngle() throws Exception {
		// The GUI keeps the vertical counter between 18 and 66, so the margin is subtracted to
		// shift it to start at zero.
		final int angle_margin = 18;
		// The span is 48, which is the full counter range of 66 minus 18.
		final int angle_span = 30 + angle_margin;
		final int val = 100;
		// Integer division truncates the result. A counter of 18 gives 0, 42 gives 24*100/48 = 50,
		// 66 gives 100, and 19 gives 100/48 = 2.
		return (((myGUI.getVerticalStatus() - angle_margin) * val) / angle_span);
	}
	/**********************************************************************************************************************************************************
	 * This is implementation for listener interested in vertical state changes
	 */
	private synchronized void informList() {
		// If getAngle throws, percent stays 0 and the message is still sent with that value.
		long percent = 0;
		try {
			percent = getAngle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject aJSONMessage = new JSONObject();
		aJSONMessage.put("type", "GRIPPER_INFO");
		aJSONMessage.put("state", "vertical");
		aJSONMessage.put("percent", Long.valueOf(percent));
		// The loop iterates over a copy of the list, so a listener that registers or unregisters
		// during the callbacks does not disturb the loop.
		for (ICaDSEV3RobotStatusListener l : new ArrayList<ICaDSEV3RobotStatusListener>(aStatusListenerList)) {
			l.onStatusMessage(aJSONMessage);
		}
	}
	/**********************************************************************************************************************************************************
	 * The CaDSEV3RobotRotateVerticalSimulation is constructor make motor simulation and start dead'man service
	 */
	public CaDSEV3RobotRotateVerticalSimulation() {
		// The watchdog keeps calling this object's checkForDead, and that is the only path by
		// which myGUI is filled in and the listeners are informed.
		watchdogT = CaDSEV3RobotWatchDog.start(this, 10);
		// myGUI may still be null here. MotorSimulation keeps its own gui field and fetches the
		// singleton itself on a later tick.
		aMotor = new MotorSimulation(this, myGUI);
	}
	/*****************************************************************************************************************************************
	 * Called periodically by the watchdog; fetches the GUI once and informs the listeners.
	 */
	@Override
	public synchronized boolean checkForDead() {
		// myGUI is static, so once any instance has fetched the GUI, every other instance skips
		// this lookup.
		if (myGUI == null)
			try {
				myGUI = CaDSEV3RobotGUI.getGUI();
			} catch (Exception e) {
				// Until the GUI has built its scene, getGUI throws, and the tick ends here without
				// informing any listener.
				return true;
			}
		informList();
		return true;
	}
	/*****************************************************************************************************************************************************************************************************************
	 * This is helper sets a flag that motor may activate  motor based on this value
	 */
	public void setAllowUP(boolean isAllowed) {
		allowUP.set(isAllowed);
	}
	/*****************************************************************************************************************************************************************************************************************
	 * This is helper sets a flag that motor may activate  motor based on this value
	 */
	public void setAllowDown(boolean isAllowed) {
		allowDown.set(isAllowed);
	}
	public boolean getAllowUP() {
		return allowUP.get();
	}
	public boolean getAllowDown() {
		return allowDown.get();
	}
	
	/*****************************************************************************************************************************************************************************************************************
	 * Internal thread to form up down pulsed movement
	 */
	private class MotorSimulation implements ICaDSEV3WatchdogAction {
		Thread watchdogT;
		CaDSEV3RobotRotateVerticalSimulation sim;
		CaDSEV3RobotGUI gui;
		MotorSimulation(CaDSEV3RobotRotateVerticalSimulation sim, CaDSEV3RobotGUI gui) {
			this.gui = gui;
			this.sim = sim;
			watchdogT = CaDSEV3RobotWatchDog.start(this, 10);
		}
		@Override
		public boolean checkForDead() {
			// The tick that first obtains the GUI returns without stepping, so movement begins on
			// the following tick.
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
			if (sim.getAllowUP())
				if (gui.doStepUP() == false) {
					// At the limit of 66, doStepUP returns false without waiting, and clearing
					// wait_here releases the caller blocked in doUPStart. allowUP stays set, so
					// later ticks keep getting false until a stop call clears it.
					CaDSEV3RobotRotateVerticalSimulation.this.wait_here.set(false);
				}
			// This check is independent of the up check. The start methods keep at most one
			// direction flag set.
			if (sim.getAllowDown())
				if (gui.doStepDown() == false) {
					CaDSEV3RobotRotateVerticalSimulation.this.wait_here.set(false);
				}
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
	@Override
	public boolean doWatchDogAction() {
		return true;
	}
	/********************************************************************************************************************************************************************************************************************************
	 * Starting down push method
	 */
	@Override
	public void doDownStart() {
		 // Clearing the flag first releases any caller still blocked in an earlier start call.
		 wait_here.set(false); 
		 Delay.msDelay(50);
		 // Up is cleared before down is set, so a motor tick landing between the two lines sees
		 // neither flag and never sees both.
		 setAllowUP(false);
		 setAllowDown(true);
		 wait_here.set(true);
		 // The calling thread blocks here until doDownStop, doUPStop or the motor loop at the
		 // lower limit of 18 clears the flag. A stop therefore has to come from another thread.
		 while (wait_here.get() == true)
			 Delay.msDelay(50);
	}
	/********************************************************************************************************************************************************************************************************************************
	 * Stopping down push method
	 */
	@Override
	public void doDownStop() {
		// Both flags are cleared before wait_here is released, so the motor loop takes no further
		// steps once the waiting start call returns.
		setAllowUP(false);
		setAllowDown(false);
		wait_here.set(false);
	}
	/********************************************************************************************************************************************************************************************************************************
	 * Starting UP push method
	 */
	@Override
	public void doUPStart() {
		 // Same sequence as doDownStart, but it enables only the up direction.
		 wait_here.set(false); 
		 Delay.msDelay(50);
		 setAllowUP(true);
		 setAllowDown(false);
		 wait_here.set(true);
		 while (wait_here.get() == true)
			 Delay.msDelay(50);
	}
	/******************************************************************************************************************************************************************************************************************
	 * Stopping UP push method
	 */
	@Override
	public void doUPStop() {
		// Stopping up also clears down, so either stop method halts the arm whatever direction it
		// was moving.
		setAllowUP(false);
		setAllowDown(false);
		wait_here.set(false);
	}
	@Override
	public synchronized void teardown() {
		// Both watchdog threads have to be interrupted, because the motor loop runs on its own
		// thread, separate from the reporting loop.
		watchdogT.interrupt();
		aMotor.teardown();
	}
}
