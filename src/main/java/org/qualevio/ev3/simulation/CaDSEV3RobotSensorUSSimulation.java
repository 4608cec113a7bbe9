/*
 * Publishes an ultrasonic status message to every registered status listener whenever the watchdog
 * callback checkForDead runs. The listener list is static, so all instances share it, and register
 * and unregister are plain static calls. Each instance starts a watchdog thread while it is being
 * constructed, and teardown interrupts that thread. The message always carries the fixed value
 * "not defined".
 */
package org.qualevio.ev3.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.qualevio.ev3.middleware.hal.CaDSEV3RobotWatchDog;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3WatchdogAction;
import org.json.simple.JSONObject;

public class CaDSEV3RobotSensorUSSimulation implements ICaDSEV3WatchdogAction
{	
	/**
	 * Field initializers run before the constructor body, so the watchdog thread is started with a
	 * reference to an object that is still being constructed.
	 */
	private Thread watchdogT = CaDSEV3RobotWatchDog.start(this, 5000);
	
	/**
	 * A single static synchronized list is shared by every instance, so a listener registered
	 * twice is stored, and notified, twice.
	 */
	private static final List<ICaDSEV3RobotStatusListener> aStatusListenerList = Collections.synchronizedList(new ArrayList<ICaDSEV3RobotStatusListener>());
	
	public static void register(ICaDSEV3RobotStatusListener pListener) 
	{
		aStatusListenerList.add(pListener);
	}
	
	public static void unregister(ICaDSEV3RobotStatusListener pListener)
	{
		aStatusListenerList.remove(pListener);
	}
	
	/**
	 * A new message is built on every call, and that same object is handed to each listener in
	 * turn.
	 */
	private synchronized void informList()
	{
		JSONObject stat = new JSONObject();
		stat.put("type", "GRIPPER_INFO");
		stat.put("state", "ultraSonic");
		stat.put("value", "not defined");
		
		// Iterates a copy, taken under the synchronized list's lock, so a concurrent register or
		// unregister during this loop does not disturb it.
		for (ICaDSEV3RobotStatusListener robotListener : new ArrayList<ICaDSEV3RobotStatusListener>(aStatusListenerList))
		{
			robotListener.onStatusMessage(stat);
		}
	}
	
	/**
	 * Publishes the status and always returns true, whatever the listeners do.
	 */
	@Override
	synchronized public boolean checkForDead()
	{
		informList();
		return true;
	}
	
	@Override
	synchronized public void teardown()
	{
		watchdogT.interrupt();
	}

	/**
	 * Performs nothing and always reports success.
	 */
	@Override
	public boolean doWatchDogAction() 
	{
		return true;
	}	
}
