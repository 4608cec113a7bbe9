package org.qualevio.ev3.rmi.provider;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.middleware.CaDSEV3RobotHAL;
import org.qualevio.ev3.middleware.CaDSEV3RobotType;

/**
 * Provider of the CaDS EV3 robot: starts the robot and offers its gripper, horizontal, vertical
 * and ultrasonic services at the name server, directly or through a proxy. Holds the robot state
 * the services read and the status listener writes.
 */
public class CaDSRMIProvider
{
	/**
	 * Starts the robot, then creates the services; each one rebinds at the name server (or the
	 * proxy, when proxyHost is set) before the next is created.
	 * 
	 * @param type
	 *            The robot type
	 * @param aID
	 *            The service name
	 * @param nhost
	 *            The host of the name server
	 * @param port
	 *            The port of the name server
	 * @param proxyHost
	 *            The host of the proxy, null registers directly at the name server
	 * @param proxyPort
	 *            The port of the proxy
	 */
	CaDSRMIProvider(CaDSEV3RobotType type, String aID, String nhost, int port,
			String proxyHost, int proxyPort)
	{
		// One listener object serves as both the status listener and the feedback listener of the
		// HAL.
		MyRobotMiddlewareImplementationMoveRobotListener listener =
				new MyRobotMiddlewareImplementationMoveRobotListener(this);
		/* blocks until the robot is initialized */
		caDSEV3HAL = CaDSEV3RobotHAL.createInstance(type, listener, listener);
		// Services are created only after the HAL is set, because their calls reach it through
		// getCaDSEV3HAL.
		if (proxyHost == null)
		{
			// These objects are not stored; each stays reachable through the skeleton thread it
			// starts.
			new MyRobotMiddlewareImplementationMoveGripper(this, aID, nhost, port);
			new MyRobotMiddlewareImplementationMoveHorizontal(this, aID, nhost, port);
			new MyRobotMiddlewareImplementationMoveVertical(this, aID, nhost, port);
			new MyRobotMiddlewareImplementationUltraSonic(this, aID, nhost, port);
		} else
		{
			// These are the same services, but each skeleton gets the proxy host and port. The
			// name server host and port still go to rebind.
			new MyRobotMiddlewareImplementationMoveGripper(this, aID, nhost, port, proxyHost, proxyPort);
			new MyRobotMiddlewareImplementationMoveHorizontal(this, aID, nhost, port, proxyHost, proxyPort);
			new MyRobotMiddlewareImplementationMoveVertical(this, aID, nhost, port, proxyHost, proxyPort);
			new MyRobotMiddlewareImplementationUltraSonic(this, aID, nhost, port, proxyHost, proxyPort);
		}
	}

	public CaDSEV3RobotHAL getCaDSEV3HAL()
	{
		return caDSEV3HAL;
	}

	public int getVCurrPercent()
	{
		return vCurrPercent;
	}

	/**
	 * The setters are plain volatile writes: the latest writer wins and readers see the change at
	 * once.
	 */
	public void setVCurrentPercent(int percent)
	{
		vCurrPercent = percent;
	}

	public int getVTargetPercent()
	{
		return vTargetPercent;
	}

	public void setVTargetPercent(int percent)
	{
		vTargetPercent = percent;
	}

	public int getHCurrPercent()
	{
		return hCurrPercent;
	}

	public void setHCurrentPercent(int percent)
	{
		hCurrPercent = percent;
	}

	public int getHTargetPercent()
	{
		return hTargetPercent;
	}

	public void setHTargetPercent(int percent)
	{
		hTargetPercent = percent;
	}

	public boolean getGripperClosed()
	{
		return gripperClosed;
	}

	public void setGripperClosed(boolean closed)
	{
		gripperClosed = closed;
	}

	public boolean getUltraSonicOccupied()
	{
		return ultraSonicOccupied;
	}

	public void setUltraSonicOccupied(boolean occupied)
	{
		ultraSonicOccupied = occupied;
	}

	public boolean getUltraSonicNotDefined()
	{
		return ultraSonicNotDefined;
	}

	/**
	 * Defined and not defined share one flag, which starts as not defined.
	 */
	public void setUltraSonicDefined()
	{
		ultraSonicNotDefined = false;
	}

	public void setUltraSonicNotDefined()
	{
		ultraSonicNotDefined = true;
	}

	public static void main(String[] args)
	{
		String aID = "Default";
		String nhost = "localhost";
		int port = 4096;
		CaDSEV3RobotType type = CaDSEV3RobotType.SIMULATION;
		String proxyHost = null;
		int proxyPort = 15555;
		int argCount = 0;
		// Logging is set up before parsing so that the messages from each option are recorded.
		CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.ALWAYS, false, "");
		System.out.println("[INFO] Prepare for parameter set (use -help for help)");
		// -help is honoured only as the first argument. Anywhere else it is treated as an unknown
		// flag and its value.
		if (args.length > 0 && args[0].equals("-help"))
		{
			System.out.println("Help:");
			System.out.println("-h - Set the hostname for nameserver <default: \"localhost\">");
			System.out.println("-p - Set the port for nameserver <default: \"4096\">");
			System.out.println("-ID - Set the service ID  <default: \"Default\">");
			System.out.println("-t - Set the robot type SIMULATION or REAL <default: \"SIMULATION\">");
			System.out.println("-ph - Register through the proxy on this host <default: off>");
			System.out.println("-pp - Set the port of the proxy <default: \"15555\">");
			return;
		}
		// Every flag takes a value, so an odd count cannot be split into pairs. For example, -h
		// host -p has three arguments and is rejected.
		if (args.length%2 == 1)
		{
			System.err.println("[ERROR] Invalid parameter set");
			return;
		}
		/* options are read as flag and value pairs */
		while (argCount != args.length)
		{
			switch(args[argCount])
			{
			case("-h"):
			{
				nhost = args[argCount+1];
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "Use host " + nhost);
				break;
			}
			case("-p"):
			{
				// A port that is not a number throws NumberFormatException and ends main before
				// the provider starts.
				port = Integer.valueOf(args[argCount+1]);
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "Use port " + port);
				break;
			}
			case("-ID"):
			{
				aID = args[argCount+1];
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "Use ID " + aID);
				break;
			}
			case("-t"):
			{
				// The text must match a constant name exactly, such as REAL; any other text throws
				// IllegalArgumentException.
				type = CaDSEV3RobotType.valueOf(args[argCount+1]);
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "Use robot " + type);
				break;
			}
			case("-ph"):
			{
				proxyHost = args[argCount+1];
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "Use proxy host " + proxyHost);
				break;
			}
			case("-pp"):
			{
				proxyPort = Integer.valueOf(args[argCount+1]);
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "Use proxy port " + proxyPort);
				break;
			}
			default:
			{
				// An unknown flag is reported and skipped together with its value, and parsing
				// goes on.
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRMIProvider.class.getSimpleName(), "Unknow Parameter" + args[argCount] + " " + args[argCount+1]);
				System.err.println("[ERROR] Unknow Parameter" + args[argCount] + args[argCount+1]);
			}
			}
			argCount = argCount + 2;
		}

		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "Start CaDS RMI Provider");
		// The constructor returns once the services are started. End is logged while the skeleton
		// threads keep the process running.
		new CaDSRMIProvider(type, aID, nhost, port, proxyHost, proxyPort);
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIProvider.class.getSimpleName(), "End CaDS RMI Provider");
	}

	/** HAL of the robot, set once it has finished its initialization */
	private volatile CaDSEV3RobotHAL caDSEV3HAL;

	/* robot state, written by the status listener and read by the services */
	private volatile int vCurrPercent = 0;
	private volatile int vTargetPercent = 0;
	private volatile int hCurrPercent = 0;
	private volatile int hTargetPercent = 0;
	private volatile boolean gripperClosed = false;
	private volatile boolean ultraSonicOccupied = false;
	/**
	 * Starts true, so the ultrasonic value counts as not defined until it is first set otherwise.
	 */
	private volatile boolean ultraSonicNotDefined = true;
}
