package org.qualevio.ev3.rmi.provider;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotFeedBackListener;
import org.qualevio.ev3.middleware.hal.ICaDSEV3RobotStatusListener;
import org.json.simple.JSONObject;

/**
 * Keeps the provider's view of the robot current from HAL status messages. It stops a vertical or
 * horizontal move once the reported percent reaches or passes the target set by the move call.
 */
public class MyRobotMiddlewareImplementationMoveRobotListener implements
		ICaDSEV3RobotStatusListener, ICaDSEV3RobotFeedBackListener
{
	/** Robot Middleware Provider for RMI */
	private final CaDSRMIProvider provider;

	/**
	 * Standard Listener for EV3 status messages
	 * 
	 * @param provider
	 *            The CaDS RMI provider holding the robot state
	 */
	MyRobotMiddlewareImplementationMoveRobotListener(
			CaDSRMIProvider provider)
	{
		/* set provider */
		this.provider = provider;
	}

	/**
	 * called by EV3Hal to get feedback
	 * 
	 * @param info
	 *            The status message
	 */
	@Override
	public synchronized void onStatusMessage(JSONObject info)
	{
		// Only GRIPPER_INFO is handled. A missing "type" makes the switch throw
		// NullPointerException.
		String type = (String) info.get("type");

		switch (type)
		{
		case "GRIPPER_INFO":
			doGripperInfo(info);
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches on "state". For the motors, "percent" must be an integer JSON number.
	 */
	private void doGripperInfo(JSONObject info)
	{
		long percent = 0;
		boolean positive = false;

		switch ((String) info.get("state"))
		{
		/* vertical motor */
		case "vertical":
			// positive means the reported percent rose, i.e. the bar is moving up.
			int previousVPercent = 0;
			positive = false;
			percent = (long) info.get("percent");
			if (provider.getVCurrPercent() < (int) percent)
				positive = true;
			previousVPercent = provider.getVCurrPercent();
			/* set current vertical robot position into middleware object */
			provider.setVCurrentPercent((int) percent);
			// A target equal to the previous position means no vertical move was pending, so
			// nothing is stopped. With target 50, previous 50 and new 52, this returns without
			// stopping.
			if (provider.getVTargetPercent() == previousVPercent)
			{
				return;
			}
			// The motor is stopped once the reading reaches or passes the target in its direction
			// of travel. With target 40, previous 35 and new 42, positive is true and 40 > 42
			// fails, so stop_v is sent.
			if (positive)
			{
				/* check if destination was already reached */
				if (!(provider.getVTargetPercent() > provider.getVCurrPercent()))
				{
					/* check if nothing changed */
					if (previousVPercent == (int) percent)
					{
						return;
					}
					/* destination reached */
					provider.getCaDSEV3HAL().stop_v();
				} else
				{
					/* move completion not notified, destination not reached */
				}
			} else
			{
				/* check if destination was already reached */
				if (!(provider.getVTargetPercent() < provider.getVCurrPercent()))
				{
					/* check if nothing changed */
					if (previousVPercent == (int) percent)
					{
						// An unchanged reading lands here because positive is false. Returning
						// avoids sending stop again for the same position.
						return;
					}
					/* destination reached */
					provider.getCaDSEV3HAL().stop_v();
				} else
				{
					/* move completion not notified, destination not reached */
				}
			}
			break;

		/* horizontal motor */
		case "horizontal":
			percent = 0;
			positive = false;
			percent = (Long) info.get("percent");
			// Mirrors the vertical case: the same target and no-change rules apply, with stop_h.
			int previousHPercent = provider.getHCurrPercent();
			if (provider.getHCurrPercent() < (int) percent)
			{
				positive = true;
			}
			/* set current horizontal robot position into provider object */
			provider.setHCurrentPercent((int) percent);
			if (provider.getHTargetPercent() == previousHPercent)
			{
				return;
			}
			if (positive)
			{
				/* check if destination was already reached */
				if (provider.getHTargetPercent() > provider.getHCurrPercent())
				{
					/* move completion not notified, destination not reached */
				} else
				{
					/* destination reached */
					if (previousHPercent == (int) percent)
					{
						return;
					}
					/* move completion notified, destination draw near */
					provider.getCaDSEV3HAL().stop_h();
				}

			} else
			{
				/* check if destination was already reached */
				if (provider.getHTargetPercent() < provider.getHCurrPercent())
				{
					/* move completion not notified, destination not reached */
				} else
				{
					/* destination reached: stops motor */
					if (previousHPercent == (int) percent)
					{
						return;
					}
					/* move completion notified, destination draw near */
					provider.getCaDSEV3HAL().stop_h();
				}
			}
			break;

		/* gripper */
		case "gripper":
			// toString lets the value be compared as text whatever JSON type it arrived as.
			String value = info.get("value").toString();
			switch (value)
			{
			case "open":
				provider.setGripperClosed(false);
				break;

			case "closed":
				provider.setGripperClosed(true);
				break;
			default:
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this
						.getClass().getSimpleName(),
						"gripper: no valid value found, was: " + value);
			}
			break;

		/* ultra sonic */
		case "ultraSonic":
			value = info.get("value").toString();
			switch (value)
			{
			case "free":
				// The first "free" or "occupied" reading ends the "not defined" state.
				provider.setUltraSonicOccupied(false);
				/* check if initialized at program start */
				if (provider.getUltraSonicNotDefined())
				{
					/* leave state not defined */
					provider.setUltraSonicDefined();
				}
				break;

			case "occupied":
				provider.setUltraSonicOccupied(true);
				/* check if initialized at program start */
				if (provider.getUltraSonicNotDefined())
				{
					/* leave state not defined */
					provider.setUltraSonicDefined();
				}
				break;

			case "not defined":
				provider.setUltraSonicNotDefined();
				break;
			default:
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this
						.getClass().getSimpleName(),
						"ultraSonic: no valid value found, was: " + value);
			}
			break;

		default:
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass()
					.getSimpleName(),
					" Info: no valid Object found, was: " + info.get("state"));
		}
	}

	/**
	 * Only logs, so it takes no lock: the simulation hands its echo over from a job that a status
	 * message's stop command waits for.
	 */
	@Override
	public void giveFeedbackByJSonTo(JSONObject jsonFeedback)
	{
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, this.getClass()
				.getSimpleName(),
				"giveFeedbackByJSonTo: " + jsonFeedback.toJSONString());
	}
}
