/*
 * Simulates the robot behind the ICaDSEV3Robot interface by turning JSON commands into calls on
 * the simulated horizontal, vertical and gripper parts. The constructor adds the status listener
 * to each part's shared listener list, and init starts this thread, which opens the GUI. doAction
 * runs each command on its own thread and blocks until it ends; there, the command is echoed to
 * the feedback listener and then dispatched on its "move" field. teardown stops the four parts and
 * removes the listener again.
 */
package org.qualevio.ev3.simulation;

import org.qualevio.ev3.middleware.hal.ICaDSEV3Robot;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotFeedBackListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CaDSEV3RobotSimulation extends Thread implements ICaDSEV3Robot
{
	/**
	 * A job holds one command string and the feedback listener that receives its echo.
	 */
	private class SimulationJob implements Runnable 
	{
		ICaDSEV3RobotFeedBackListener feedback = null;
		String jsonString = null;
		
		SimulationJob(ICaDSEV3RobotFeedBackListener pFeedBack, String pJSONString)
		{
			feedback = pFeedBack;
			jsonString = pJSONString;
		}
		
		/**
		 * If parsing fails, only the stack trace is printed and moveType stays null, so the switch
		 * below then throws a NullPointerException.
		 */
		synchronized public void doAction() {
			
			JSONParser parser = new JSONParser();
			String moveType = null;
			JSONObject action = null;
			
			try {
				action = (JSONObject) parser.parse(jsonString);
				moveType = (String) action.get("type");
						
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			switch (moveType)
			{
				// For example, {"type":"remote","move":"up_start"} is echoed as
				// {"move":"up_start","type":"ev3_echo","cnt":"0"}, and then v.doUPStart() is
				// called.
				case "remote" :
					// The parsed object, edited into an echo, goes to the feedback listener held by
					// this job.
					action.remove("type");
					action.put("type","ev3_echo");
					action.put("cnt",Integer.toString(0));
					feedback.giveFeedbackByJSonTo(action);
					
					// The echo is sent before the move is read, so the listener sees the command
					// even if its move is unknown; a missing "move" key gives null, and the switch
					// on it throws.
					String moveAction = (String) action.get("move");

					switch (moveAction)
					{
						case "up_stop":
							v.doUPStop();
							break;
						
						case "up_start":
							v.doUPStart();
							break;
						
						case "down_start":
							v.doDownStart();
							break;
							
						case "down_stop":
							v.doDownStop();
							break;
							
						case "right_start":
							h.doRightStart();
							break;
							
						case "right_stop":
							h.doRightStop();
							break;
							
						case "left_start":
							h.doLeftStart();
							break;
							
						case "left_stop":
							h.doLeftStop();
							break;
							
						case "close":
							g.close();
							break;
							
						case "open":
							g.open();
							break;
							
						default:
							System.err.println("[ERROR] Unknown move " + moveAction);
					}
					
					break;
					
				default:
					System.err.println("[ERROR] Unknown move type " + moveType);
			}
		}

		@Override
		public void run() {
			doAction();
		}
	}

	/**
	 * A new set of parts is built for each simulation instance, and teardown calls teardown on
	 * each of them.
	 */
	private final CaDSEV3RobotRotateHorizontalSimulation h = new CaDSEV3RobotRotateHorizontalSimulation();
	private final CaDSEV3RobotRotateVerticalSimulation	 v = new CaDSEV3RobotRotateVerticalSimulation();
	private final CaDSEV3RobotGripperSimulation 		 g = new CaDSEV3RobotGripperSimulation();
	/**
	 * u is never used except in teardown, but constructing it starts its watchdog thread.
	 */
	private final CaDSEV3RobotSensorUSSimulation 		 u = new CaDSEV3RobotSensorUSSimulation();
	/**
	 * The listener is kept so teardown can remove the same object from the four shared lists.
	 */
	private final ICaDSEV3RobotStatusListener 			 listener;
	
	/**
	 * Registration goes to static lists, so the listener is registered again for every new
	 * simulation instance; teardown removes it again.
	 */
	public CaDSEV3RobotSimulation(ICaDSEV3RobotStatusListener pListener, ICaDSEV3RobotFeedBackListener pFeedBack)
	{
		listener = pListener;
		CaDSEV3RobotRotateHorizontalSimulation.register(pListener);
		CaDSEV3RobotRotateVerticalSimulation.register(pListener);
		CaDSEV3RobotGripperSimulation.register(pListener);
		CaDSEV3RobotSensorUSSimulation.register(pListener);
	}
	
	/**
	 * Runs on the thread started by init and passes no arguments to the GUI.
	 */
	public void run()
	{
		CaDSEV3RobotGUI.startGUI(null);
	}
	
	/**
	 * Each call makes a new job, so the job's synchronized doAction never serializes calls made
	 * from different threads. If the wait is interrupted, the trace is printed and the method
	 * returns before the job ends.
	 */
	public void doAction(ICaDSEV3RobotFeedBackListener pFeedBack, String pJSONString)
	{
		Thread t = new Thread(new SimulationJob(pFeedBack,pJSONString));
		t.start();
		
		try 
		{
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the four parts are torn down and the listener is removed from their lists; the GUI
	 * thread started by run is left running.
	 */
	public void teardown()
	{
		h.teardown();
		v.teardown();
		g.teardown();
		u.teardown();
		CaDSEV3RobotRotateHorizontalSimulation.unregister(listener);
		CaDSEV3RobotRotateVerticalSimulation.unregister(listener);
		CaDSEV3RobotGripperSimulation.unregister(listener);
		CaDSEV3RobotSensorUSSimulation.unregister(listener);
	}

	/**
	 * Returns true right after the thread starts, without waiting for the GUI; calling it a second
	 * time makes Thread.start throw IllegalThreadStateException.
	 */
	@Override
	public boolean init() {
		start();
		return true;
	}

	/**
	 * Returns at once, because init already counts as finished when start returns.
	 */
	@Override
	public void waitUntilInitIsFinished() {
	}
}
