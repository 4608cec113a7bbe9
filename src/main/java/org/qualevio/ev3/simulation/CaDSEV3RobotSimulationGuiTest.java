/*
 * Runs the simulated robot from the console by creating the simulation HAL with this class as both
 * status and feedback listener, so both kinds of message are printed. The main loop then drives
 * the robot endlessly with competing moves.
 */
package org.qualevio.ev3.simulation;

import org.qualevio.ev3.middleware.CaDSEV3RobotHAL;
import org.qualevio.ev3.middleware.CaDSEV3RobotType;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotFeedBackListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.json.simple.JSONObject;

public class CaDSEV3RobotSimulationGuiTest implements ICaDSEV3RobotStatusListener, ICaDSEV3RobotFeedBackListener
{
	static int sum = 0;

	@Override
	public void onStatusMessage(JSONObject pStatusMessage) 
	{
		System.out.println(pStatusMessage);
	}

	@Override
	public void giveFeedbackByJSonTo(JSONObject pJSON) 
	{
		System.out.println(pJSON);
	}

	private static CaDSEV3RobotHAL hal;
	public static void main(String[] args)
	{
		try
		{
			CaDSEV3RobotSimulationGuiTest listener = new CaDSEV3RobotSimulationGuiTest();
			// The same object receives both status messages and feedback echoes.
			hal = CaDSEV3RobotHAL.createInstance(CaDSEV3RobotType.SIMULATION, listener, listener);
			
			// The loop has no exit, and each pass starts two new threads that call moveRight and
			// moveLeft concurrently on the shared hal.
			while (true)
			{
				new Thread(new Runnable(){
					@Override
					public void run() {
						hal.moveRight();
					}}).start();
				
				new Thread(new Runnable(){
					@Override
					public void run() {
						hal.moveLeft();
					}}).start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Reached only after an exception has been caught and printed.
		return;
	}	
}
