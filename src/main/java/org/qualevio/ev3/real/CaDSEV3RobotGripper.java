/*
 * Exercises the gripper of a real robot in one of two modes chosen by the first program argument.
 * With "1" it drives motor A in 10-degree steps from -250 to find where the tacho count stops
 * following the target, then sweeps between those bounds forever. With "2" it creates two HAL
 * instances of type REAL, one on a thread named CaDSBase and one on the main thread, and each
 * opens and closes the gripper once a second without end. The nested listener classes receive HAL
 * feedback and status but act on neither.
 */
package org.qualevio.ev3.real;

import java.util.concurrent.TimeUnit;

import org.qualevio.ev3.middleware.CaDSEV3RobotHAL;
import org.qualevio.ev3.middleware.CaDSEV3RobotType;
import org.qualevio.ev3.middleware.hal.CaDSEV3RobotMotors;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotFeedBackListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotMotors;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.json.simple.JSONObject;

public class CaDSEV3RobotGripper
{
	/**
	 * Receives feedback JSON from the HAL and does nothing with it.
	 */
	private class FeedbackListener implements ICaDSEV3RobotFeedBackListener
	{

		@Override public void giveFeedbackByJSonTo(JSONObject aFeedBack)
		{

		}
	}

	/**
	 * Receives status messages from the HAL and does nothing with them.
	 */
	private class StatusListener implements ICaDSEV3RobotStatusListener
	{

		@Override public void onStatusMessage(JSONObject aStatusMessage)
		{
		}
	}

	/**
	 * Builds its own REAL HAL with the given listeners, then alternates doOpen and doClose with
	 * one-second pauses forever; an exception in one cycle is printed and the next cycle starts.
	 */
	private class RunnableCaDSBase implements Runnable
	{
		ICaDSEV3RobotFeedBackListener feedBack = null;
		ICaDSEV3RobotStatusListener status = null;

		public RunnableCaDSBase(ICaDSEV3RobotFeedBackListener aFeedBackListener, ICaDSEV3RobotStatusListener aStatusListener)
		{
			feedBack = aFeedBackListener;
			status = aStatusListener;
		}

		@Override public void run()
		{
			System.out.println("Here_Runnable 1");
			System.out.println("Here_Runnable 1.1");
			CaDSEV3RobotHAL hal = CaDSEV3RobotHAL.createInstance(CaDSEV3RobotType.REAL, status, feedBack);
			System.out.println("Here_Runnable 2");

			while (true)
			{
				System.out.println("Here_Runnable 3");
				try
				{
					System.out.println("Here_Runnable 4");
					hal.doOpen();
					TimeUnit.SECONDS.sleep(1);
					System.out.println("Here_Runnable 5");
					hal.doClose();
					TimeUnit.SECONDS.sleep(1);
				}
				catch (Exception anException)
				{
					anException.printStackTrace();
				}
			}
		}
	}
	
    public static void main(String... args)
    {
        // Only "1" and "2" select a mode and any other value ends main at once; with no argument,
        // reading args[0] throws ArrayIndexOutOfBoundsException.
        if (args[0].equals("1"))
        {
            System.out.println("Test starts!");
            ICaDSEV3RobotMotors motors = new CaDSEV3RobotMotors();
            try {
                // These bounds are kept only if the search below never sets them.
                int upper = 800;
                int lower = -800;
                System.out.println("init starts!");
                motors.initMotors(ICaDSEV3RobotMotors.Gripper);
                System.out.println("init Done!");
                motors.getMotorOnA().rotateTo(0);
                System.out.println("now While(true)");
                boolean lowerLimit = false;
                boolean aTachoDecrease = false;

                int degree = -250;
                int aTachoCount = -250;
                // Starting below any real tacho count makes the first reading count as an
                // increase, so lower is always taken from the first position reached.
                int aTachoCountBefore = Integer.MIN_VALUE;
                //Bestimme Upper & Lower
                while (degree <= 250)
                {
                    System.out.println("Gripper Motor, Rotate to: " + degree);
                    motors.getMotorOnA().rotateTo(degree);
                    aTachoCount = motors.getMotorOnA().getTachoCount();
                    // Example: if the target -250 leaves the tacho at -183, then -183/10 truncates
                    // toward zero to -18, so lower becomes -180 and the next target is -170.
                    if (aTachoCount > aTachoCountBefore && lowerLimit == false){
                        lower = (aTachoCount/10)*10;
                        degree = lower;
                        lowerLimit = true;
                    }
                    // Once a step no longer raises the count, the truncated reading becomes upper
                    // (187 gives 180) and the search ends; if degree passes 250 first, upper stays
                    // 800.
                    if (aTachoCount <= aTachoCountBefore && aTachoDecrease == false){
                        upper = (aTachoCount/10) * 10;
                        aTachoDecrease = true;
                        break;
                    }
                    aTachoCountBefore = aTachoCount;
                    System.out.println("TachoCount: " + aTachoCount);
                    degree = degree + 10;
                }
                System.out.printf("Testergebnis: Lower: %d ,Upper: %d \n",lower,upper);
                System.out.println("Operationtest in before calculated bounds!");
                // Sweeps from lower up to upper in 10-degree steps and starts over at lower, only
                // leaving through an exception.
                while (true)
                {
                    degree = lower;
                    while (degree <= upper)
                    {
                        System.out.println("Gripper Motor, Rotate to: " + degree);
                        motors.getMotorOnA().rotateTo(degree);
                        System.out.println("TachoCount: " + motors.getMotorOnA().getTachoCount());
                        degree = degree + 10;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(args[0].equals("2"))
        {
            System.out.println("Here 1");
            CaDSEV3RobotGripper cads = new CaDSEV3RobotGripper();
            FeedbackListener feedbackListener = cads.new FeedbackListener();
            StatusListener statusListener = cads.new StatusListener();
            System.out.println("Here 2");
            RunnableCaDSBase runnableThread = cads.new RunnableCaDSBase(feedbackListener,statusListener);

            System.out.println("Here 3");
            // This thread and the loop below run at the same time with separate HAL instances, so
            // two loops issue open and close commands together.
            Thread threadObj  = new Thread(runnableThread);
            threadObj.setName("CaDSBase");
            System.out.println("Here 4");
            threadObj.start();
            System.out.println("Here 5");
            //Create a HAL instance of type real
            CaDSEV3RobotHAL hal = CaDSEV3RobotHAL.createInstance(CaDSEV3RobotType.REAL,statusListener,feedbackListener);
            System.out.println("Here 6");
            while(true) {
                System.out.println("Here 7");
                try {
                    System.out.println("Here 8");
                    hal.doOpen();
                    TimeUnit.SECONDS.sleep(1);
                    System.out.println("Here 9");
                    hal.doClose();
                    TimeUnit.SECONDS.sleep(1);
                } catch (Exception anException) {
                    anException.printStackTrace();
                }
            }
        }
    }
	
}
