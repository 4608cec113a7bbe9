package org.qualevio.ev3.middleware.hal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lejos.robotics.RegulatedMotor;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.json.simple.JSONObject;

public class CaDSEV3RobotGripper implements ICaDSEV3WatchdogAction, ICaDSEV3RobotInit {

	private final RegulatedMotor motor;
	private volatile boolean isClosed = true;
	private static final int zeroPosition = 0;
	private int openPosition = 65;
	private int closePosition = -30;
	
	private final List<ICaDSEV3RobotStatusListener> aStatusListenerList;

	CaDSEV3RobotGripper(RegulatedMotor motor) {
		this.motor = motor;
		this.aStatusListenerList = Collections.synchronizedList(new ArrayList<ICaDSEV3RobotStatusListener>());
	}
	
	@Override
	public void init() {
		/* Scan the motor range in steps of 10 to find the open and close
		 * positions of the gripper.
		 */
		try {
			// Init buffer values
			int previousCount = Integer.MIN_VALUE;
			int openEdgeValue = Integer.MIN_VALUE;
			int closeEdgeValue = Integer.MAX_VALUE;
			// Init edge variables 
			boolean closeEdgeFound = false;
			boolean openEdgeFound = false;
			
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, CaDSEV3RobotGripper.class.getSimpleName() + ": " + "ClosePosition = " + closePosition + ", OpenPosition = " + openPosition);
			
			// Steps through -250..250 in increments of 10 until the tacho count stops rising.
			for (int i = -250; i <= 250; i+=10) {
				motor.rotateTo(i);
				int currentTachoCount = motor.getTachoCount();
				
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, CaDSEV3RobotGripper.class.getSimpleName() + ": " + "currentTachoCount = " + currentTachoCount);
				
				// if previousCount < current count and openEdgeFound = false we found an edge which is the open position of the gripper
				if (previousCount < currentTachoCount && openEdgeFound == false) {
					// Jumps the loop index to the first reached position, rounded toward zero to a
					// multiple of 10, e.g. 47 becomes 40 and -47 becomes -40.
					i = openEdgeValue = (currentTachoCount / 10) * 10;
					openEdgeFound = true;
				}
				// if the count no longer rises and closeEdgeFound = false this is the close position of the gripper
				if (previousCount >= currentTachoCount && closeEdgeFound == false) {
					closeEdgeFound = true;
					closeEdgeValue = (currentTachoCount / 10) * 10;
					break;
				}
				
				previousCount = currentTachoCount;
			}
			
			// Example: an open edge of -240 and a close edge of 30 give compensation 270,
			// closePosition 20 and openPosition 30 - 135 = -105.
			int compensation = Math.abs(openEdgeValue)  + Math.abs(closeEdgeValue);
			// closePosition is slightly below the found "0"-Position an openPosition is in the middle 
			closePosition = closeEdgeValue - 10;
			openPosition = closeEdgeValue - (compensation / 2);
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, CaDSEV3RobotGripper.class.getSimpleName() + ": " + "ClosePosition = " + closePosition + ", OpenPosition = " + openPosition);
			
			// close gripper
			motor.rotateTo(closePosition);
			isClosed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	boolean getIsClosed() {
		return isClosed;
	}
	
	@Override
	public void teardown() {
		try {
			motor.rotateTo(zeroPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * just close the gripper
	 */
	public synchronized void close() {
		
		// Open and close return early when the gripper is already in the requested state, so the
		// motor is never driven twice.
		if (isClosed) {
			return;
		}
		
		try {
			motor.rotateTo(closePosition);
			isClosed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * just open the gripper
	 */
	public synchronized void open() {
		
		if (isClosed == false) {
			return;
		}
		
		try {
			motor.rotateTo(openPosition);
			isClosed = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * see {@link ICaDSEV3WatchdogAction}
	 */
	@Override
	public boolean doWatchDogAction() {
		return true;
	}

	public void register(ICaDSEV3RobotStatusListener listener) {
		this.aStatusListenerList.add(listener);
	}

	public void unregister(ICaDSEV3RobotStatusListener listener) {
		this.aStatusListenerList.remove(listener);
	}

	@SuppressWarnings("unchecked")
	private synchronized void informList() {
		JSONObject msg = new JSONObject();
		msg.put("type", "GRIPPER_INFO");
		msg.put("state", "gripper");
		// Counts below openPosition + 10 report "open", all others "closed".
		if (motor.getTachoCount() < openPosition+10) {
			msg.put("value", "open");
		} else {
			msg.put("value", "closed");
		}
		
		// Iterates a copy, taken under the synchronized list's lock.
		for (ICaDSEV3RobotStatusListener listener : new ArrayList<ICaDSEV3RobotStatusListener>(this.aStatusListenerList)) {
			listener.onStatusMessage(msg);
		}
	}	

	@Override
	public boolean checkForDead() {
		if (!this.aStatusListenerList.isEmpty()) {
			informList();
		}
		
		return true;
	}

}
