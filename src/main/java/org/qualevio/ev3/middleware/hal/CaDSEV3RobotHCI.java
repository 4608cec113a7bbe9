/*
 * Shows the vertical and horizontal angles, gripper state and ultrasonic occupancy on the EV3 LCD.
 * init draws fixed labels with the starting texts "closed" and "free". Each checkForDead call
 * reads the four parts, redraws only the fields whose value differs from the cached one, and
 * refreshes the screen once if anything changed. The cached fields start in step with what init
 * drew, so a state is redrawn only once it really changes. teardown replaces the screen with a
 * goodbye line.
 */
package org.qualevio.ev3.middleware.hal;

import lejos.hardware.Button;
import lejos.hardware.lcd.LCD;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;

public class CaDSEV3RobotHCI implements ICaDSEV3WatchdogAction {

	/**
	 * Columns just past each label: "Vertical:" has 9 characters, so its value starts at column 9;
	 * "Horizontal:" has 11, "Gripper:" 8 and "USonic:" 7.
	 */
	private final int startPointVertical = 9;
	private final int startPointHorizontal = 11;
	private final int startPointGripper = 8;
	private final int startPointUSonic = 7;

	private final CaDSEV3RobotRotateVertical caDSEV3RobotRotateVertical;
	private final CaDSEV3RobotRotateHorizontal caDSEV3RobotRotateHorizontal;
	private final CaDSEV3RobotGripper caDSEV3RobotGripper;
	private final CaDSEV3RobotSensorUS caDSEV3RobotSensorUS;
	
	private final boolean sound = false;
	
	/**
	 * These match the texts init draws, so a check redraws them only when the real state differs.
	 */
	private boolean gripperIsClosed = true;
	private boolean ultraSonicIsOccupied = false;

	/**
	 * Starting at -1 makes the first check draw any angle other than -1.
	 */
	private int verticalValue = -1;
	private int horizontalValue = -1;
	
	CaDSEV3RobotHCI(CaDSEV3RobotRotateVertical _caDSEV3RobotRotateVertical, CaDSEV3RobotRotateHorizontal _caDSEV3RobotRotateHorizontal, CaDSEV3RobotGripper _caDSEV3RobotGripper, CaDSEV3RobotSensorUS _caDSEV3RobotSensorUS) {

		this.caDSEV3RobotGripper = _caDSEV3RobotGripper;
		this.caDSEV3RobotRotateHorizontal = _caDSEV3RobotRotateHorizontal;
		this.caDSEV3RobotRotateVertical = _caDSEV3RobotRotateVertical;
		this.caDSEV3RobotSensorUS = _caDSEV3RobotSensorUS;
	}
	
	public void init() {
		
		LCD.clearDisplay();
		LCD.refresh();

		LCD.drawString("CaDS Robot - HAW!", 0, 0);
		LCD.drawString("Vertical:", 0, 1);
		LCD.drawString("Horizontal:", 0, 2);
		LCD.drawString("Gripper:closed ", 0, 3);
		LCD.drawString("USonic:free    ", 0, 4);
		
		LCD.refresh();

		doAllLights();
		doTestBeep();
		Button.LEDPattern(3);
		Button.LEDPattern(5);
		Button.LEDPattern(0);
	}

	private void doTestBeep() {
	}

	private void doAllLights() {
		Button.LEDPattern(4);
	}

	@Override
	public boolean checkForDead() {
		boolean refresh = false; 
		try {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "vertical!");
			int tempVerticalValue = caDSEV3RobotRotateVertical.getAngle();
			if (tempVerticalValue != verticalValue) {
				// The two trailing spaces overwrite leftover characters when the number gets
				// shorter, e.g. "100" followed by "95  " leaves no stale "0".
				LCD.drawString(Integer.toString(tempVerticalValue) + "  ", startPointVertical, 1);
				verticalValue = tempVerticalValue;
				refresh = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each angle is read in its own try, so an exception on one axis still lets the other
		// fields update.
		try {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "horizontal!");
			int tempHorizontalValue = caDSEV3RobotRotateHorizontal.getAngle();
			if (tempHorizontalValue != horizontalValue) {
				LCD.drawString(Integer.toString(tempHorizontalValue) + "  ", startPointHorizontal, 2);
				horizontalValue = tempHorizontalValue;
				refresh = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "gripper!");
		if (this.caDSEV3RobotGripper.getIsClosed() != gripperIsClosed) {
			// The cached value and the gripper's differ and both are booleans, so flipping the
			// cache makes it equal.
			this.gripperIsClosed = !this.gripperIsClosed;
			if (this.gripperIsClosed) {
				LCD.drawString("closed", startPointGripper, 3);
			} else {
				// The trailing spaces cover the longer "closed" left from the previous draw.
				LCD.drawString("open  ", startPointGripper, 3);
			}
			refresh = true;
		}
		
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, getClass().getSimpleName(), "ultraSonic!");
		if (this.caDSEV3RobotSensorUS.getUltraSonicOccupied() != ultraSonicIsOccupied) {
			this.ultraSonicIsOccupied = !this.ultraSonicIsOccupied;
			if (this.ultraSonicIsOccupied) {
				LCD.drawString("occupied", startPointUSonic, 4);
			} else {
				// Padded to the length of "occupied" so no letters of it remain.
				LCD.drawString("free    ", startPointUSonic, 4);
			}
			refresh = true;
		}
		// A single refresh per check, only when a field was redrawn.
		if (refresh) {LCD.refresh();}

		return true;
	}
	
	@Override
	public boolean doWatchDogAction() {
		return false;
	}

	@Override
	public void teardown() {
		LCD.clearDisplay();
		LCD.refresh();
		
		LCD.drawString("CaDS Robot - HAW!", 0, 0);
		LCD.drawString("Goodbye!", 0, 1);
	}
}
