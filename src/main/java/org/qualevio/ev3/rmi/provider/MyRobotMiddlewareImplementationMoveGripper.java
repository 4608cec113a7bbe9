package org.qualevio.ev3.rmi.provider;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveGripper;
import org.qualevio.ev3.rmi.generated.cadSRMISkeleton.IDLCaDSEV3RMIMoveGripperSkeleton;

/**
 * Gripper authority of CaDS EV3 robot, offers commands for activating gripper.
 */
public class MyRobotMiddlewareImplementationMoveGripper implements IIDLCaDSEV3RMIMoveGripper
{
	/**
	 * Standard Constructor for registering CaDSRMIProvider and initialize RMIGripperSkeleton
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
	MyRobotMiddlewareImplementationMoveGripper(CaDSRMIProvider provider,
			String serviceName, String nameServiceHost, int nameServicePort)
	{
		/* set provider */
		this.provider = provider;
		/* create new skeleton */
		gripperSkeleton = new IDLCaDSEV3RMIMoveGripperSkeleton(this);
		/* bind the object with its method */
		this.gripperSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);
		/* start thread that waits for incoming client connections */ 
		new Thread(this.gripperSkeleton).start();	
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
	MyRobotMiddlewareImplementationMoveGripper (
			CaDSRMIProvider provider, String serviceName, String nameServiceHost, int nameServicePort,
			String proxyHost, int proxyPort
	)
	{
		/* set identifier */
		this.provider = provider;
		/* set skeleton for gripper */
		this.gripperSkeleton = 
				new IDLCaDSEV3RMIMoveGripperSkeleton(this, proxyHost, proxyPort);
		/* bind the callback method to server class method */
		this.gripperSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);		
		/* start new thread */
		new Thread(this.gripperSkeleton).start();
	}
	
	/**
	 * Tear down method for closing down the IDL object of the gripper service,
	 * free'ing its socket.
	 */
	public void teardown()
	{
		/* tear down gripper skeleton */
		this.gripperSkeleton.teardown();
		/* tear down HAL */
		provider.getCaDSEV3HAL().teardown();
	}

	/**
	 * This function closes the gripper of the robot asynchronously
	 * 
	 * @param id unused
	 * 
	 * @return always -1
	 */
	@Override
	public int closeGripper(int id)
	{
		// The HAL call runs on its own thread, so -1 is returned before the gripper has moved. The
		// resulting state shows up later through isGripperClosed.
		new Thread(new Runnable() {
			 @Override
			 public void run() 
				{
					provider.getCaDSEV3HAL().doClose();
				}	
		}).start();
		
		return -1;
	}

	/**
	 * This function opens the gripper asynchronously
	 * 
	 * @param id unused
	 * 
	 * @return always -1
	 */
	@Override
	public int openGripper(int id)
	{	
		// Asynchronous like closeGripper: -1 comes back before the gripper has moved.
		new Thread(new Runnable() {
			 @Override
			 public void run() 
				{
					provider.getCaDSEV3HAL().doOpen();
				}	
		}).start();

		return -1;
	}

	/**
	 * Reports the state last recorded by the status listener from HAL gripper messages, not a
	 * fresh hardware reading. 1 means closed, 0 means open.
	 */
	@Override
	public int isGripperClosed() throws Exception
	{
		if (provider.getGripperClosed())
		{
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
					this.getClass().getSimpleName(),
					"Gripper is closed!");
			return 1;
		} else
		{
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
					this.getClass().getSimpleName(),
					"Gripper is open!");
			return 0;
		}

	}
	
	
	/** Robot Middleware Provider for RMI*/
	private final CaDSRMIProvider provider;
	
	/* rest variables */
	private final IDLCaDSEV3RMIMoveGripperSkeleton gripperSkeleton;
}
