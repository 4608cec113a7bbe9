package org.qualevio.ev3.rmi.provider;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIUltraSonic;
import org.qualevio.ev3.rmi.generated.cadSRMISkeleton.IDLCaDSEV3RMIUltraSonicSkeleton;

/**
 * Ultrasonic authority of CaDS EV3 robot, tells whether something sits in the gripper.
 */
public class MyRobotMiddlewareImplementationUltraSonic implements IIDLCaDSEV3RMIUltraSonic
{
	/**
	 * Standard Constructor for registering CaDSRMIProvider and initialize RMIUltraSonicSkeleton
	 * 
	 * @param provider
	 *            CaDSEV3MiddlewareProviderRMI
	 * @param serviceName
	 *            name of offered service
	 * @param nameServiceHost
	 *            host of the name service
	 * @param nameServicePort
	 *            port of the name service
	 */
	MyRobotMiddlewareImplementationUltraSonic(CaDSRMIProvider provider,
			String serviceName, String nameServiceHost, int nameServicePort)
	{
		/* set provider */
		this.provider = provider;
		/* create new skeleton */
		this.ultraSonicSkeleton = new IDLCaDSEV3RMIUltraSonicSkeleton(this);
		/* bind the object with its method */
		this.ultraSonicSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);
		/* start thread that waits for incoming client connections */
		new Thread(this.ultraSonicSkeleton).start();
	}

	/**
	 * Non-Standard Constructor for compatibility with other CaDS RMI MW
	 * 
	 * @param provider
	 *            The CaDS RMI provider
	 * @param serviceName
	 *            The service string of this instance
	 * @param nameServiceHost
	 *            The host name or IP of name service
	 * @param nameServicePort
	 *            The port of name service
	 * @param proxyHost
	 *            The host name or IP of the proxy the rebinds go to
	 * @param proxyPort
	 *            The port of the proxy
	 */
	MyRobotMiddlewareImplementationUltraSonic (
			CaDSRMIProvider provider, String serviceName, String nameServiceHost, int nameServicePort,
			String proxyHost, int proxyPort
	)
	{
		/* set identifier */
		this.provider = provider;
		/* set skeleton for ultrasonic */
		this.ultraSonicSkeleton = 
				new IDLCaDSEV3RMIUltraSonicSkeleton(this, proxyHost, proxyPort);
		/* bind the callback method to server class method */
		this.ultraSonicSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);
		/* start new thread */
		new Thread(this.ultraSonicSkeleton).start();
	}
	
	/**
	 * Tear down method for closing down the IDL object of the ultrasonic service,
	 * free'ing its socket.
	 */
	public void teardown()
	{
		/* tear down ultrasonic skeleton */
		this.ultraSonicSkeleton.teardown();
		/* tear down HAL */
		provider.getCaDSEV3HAL().teardown();
	}

	/**
	 * Answers from the stored state only and does not check the not-defined flag. Because the
	 * stored state starts as false, it answers 0 before the first report.
	 */
	@Override
	public int isUltraSonicOccupied() throws Exception
	{
		// Every call logs at INFO, so a periodic poll adds one log line per round.
		if (provider.getUltraSonicOccupied())
		{
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
					this.getClass().getSimpleName(),
					"Ultrasonic is occupied!");
			// The GUI treats exactly 1 as occupied and shows any other value as free.
			return 1;
		} else
		{
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
					this.getClass().getSimpleName(),
					"Ultrasonic is free!");
			return 0;
		}
	}
	
	
	/** Robot Middleware Provider for RMI*/
	private final CaDSRMIProvider provider;
	
	/* rest variables */
	private final IDLCaDSEV3RMIUltraSonicSkeleton ultraSonicSkeleton;
}
