package org.qualevio.ev3.rmi.provider;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveVertical;
import org.qualevio.ev3.rmi.generated.cadSRMISkeleton.IDLCaDSEV3RMIMoveVerticalSkeleton;

/**
 * Vertical authority of CaDS EV3 robot, offers commands for activating vertical.
 */
public class MyRobotMiddlewareImplementationMoveVertical implements IIDLCaDSEV3RMIMoveVertical
{
	/**
	 * Standard Constructor for registering CaDSRMIProvider and initialize RMIVerticalSkeleton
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
	MyRobotMiddlewareImplementationMoveVertical(CaDSRMIProvider provider,
			String serviceName, String nameServiceHost, int nameServicePort)
	{
		/* set provider */
		this.provider = provider;
		/* create new skeleton */
		this.verticalSkeleton = new IDLCaDSEV3RMIMoveVerticalSkeleton(this);
		/* bind the object with servers name */		
		this.verticalSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);	 
		/* start thread that waits for incoming client connections */ 
		new Thread(this.verticalSkeleton).start();		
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
	MyRobotMiddlewareImplementationMoveVertical (
			CaDSRMIProvider provider, String serviceName, String nameServiceHost, int nameServicePort,
			String proxyHost, int proxyPort)
	{
		/* set identifier */
		this.provider = provider;
		/* set skeleton for vertical */
		this.verticalSkeleton = 
				new IDLCaDSEV3RMIMoveVerticalSkeleton(this, 
						proxyHost, proxyPort);
		/* bind the callback method to server class method */
		this.verticalSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);		
		/* start new thread */
		new Thread(this.verticalSkeleton).start();
	}
	
	/**
	 * Tear down method for closing down the IDL object of vertical service,
	 * free'ing its socket.
	 */
	public void teardown()
	{
		/* teardown vertical skeleton */
		this.verticalSkeleton.teardown();
		/* teardown hal */
		provider.getCaDSEV3HAL().teardown();
	}

	/** {@inheritDoc} */
	@Override
	public int moveVerticalToPercent(int id, int percent)
	{
		// The target is stored before the motor starts, so the status listener can stop the motor
		// once the reports reach it.
		provider.setVTargetPercent(percent);
		/* check if want the vertical bar to move up or down */
		if (provider.getVCurrPercent() > percent)
		{
			// The direction comes from the last reported position. If that already equals the
			// target, no motor is started and only the target changes. From 30 to 70, moveUp is
			// used.
			new Thread(new Runnable() 
			{
				 @Override
				 public void run() 
					{
						provider.getCaDSEV3HAL().moveDown();
					}	
			}).start();
		} else if (provider.getVCurrPercent() < percent)
		{
			new Thread(new Runnable() 
			{
				 @Override
				 public void run() 
					{
						provider.getCaDSEV3HAL().moveUp();
					}	
			}).start();
		}
		// -1 is returned whether or not a move was started, before any movement has finished.
		return -1;
	}
	
	/**
	 * Stops vertical motor
	 */
	@Override
	public int stop(int id)
	{
		/* send stop message */ 
		provider.getCaDSEV3HAL().stop_v();
		return -1;
	}
	
	/**{@inheritDoc} */
	@Override
	public int getCurrentVerticalPercent() throws Exception {
		// This is the last percent the status listener recorded, not a fresh reading.
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, this
				.getClass().getSimpleName(),
				"current : " + provider.getVCurrPercent());
			return provider.getVCurrPercent();
	}

	/** Robot Middleware Provider for RMI */
	private final CaDSRMIProvider provider;
	
	/* rest variables */
	private final IDLCaDSEV3RMIMoveVerticalSkeleton verticalSkeleton;
}
