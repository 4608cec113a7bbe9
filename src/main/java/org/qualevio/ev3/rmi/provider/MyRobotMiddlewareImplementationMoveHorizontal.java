package org.qualevio.ev3.rmi.provider;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveHorizontal;
import org.qualevio.ev3.rmi.generated.cadSRMISkeleton.IDLCaDSEV3RMIMoveHorizontalSkeleton;

/**
 * Horizontal authority of CaDS EV3 robot, offers commands for activating horizontal.
 */
public class MyRobotMiddlewareImplementationMoveHorizontal implements IIDLCaDSEV3RMIMoveHorizontal
{
	/**
	 * Standard Constructor for registering CaDSRMIProvider and initialize RMIHorizontalSkeleton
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
	MyRobotMiddlewareImplementationMoveHorizontal(CaDSRMIProvider provider,
			String serviceName, String nameServiceHost, int nameServicePort)
	{
		/* set provider */
		this.provider = provider;
		/* create new skeleton */
		this.horizontalSkeleton = new IDLCaDSEV3RMIMoveHorizontalSkeleton(this);
		/* bind the object with servers name */
		this.horizontalSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);
		/* start thread that waits for incoming client connections */
		new Thread(this.horizontalSkeleton).start();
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
	MyRobotMiddlewareImplementationMoveHorizontal (
			CaDSRMIProvider provider, String serviceName, String nameServiceHost, int nameServicePort,
			String proxyHost, int proxyPort)
	{
		/* set identifier */
		this.provider = provider;
		/* set skeleton for horizontal */
		this.horizontalSkeleton = 
				new IDLCaDSEV3RMIMoveHorizontalSkeleton(this, 
						proxyHost, proxyPort);
		/* bind the callback method to server class method */
		this.horizontalSkeleton.rebind(serviceName, nameServiceHost, nameServicePort);
		/* start new thread */
		new Thread(this.horizontalSkeleton).start();
	}
	
	/**
	 * Tear down method for closing down the IDL object of horizontal service,
	 * free'ing its socket.
	 */
	public void teardown()
	{
		/* teardown horizontal skeleton */
		this.horizontalSkeleton.teardown();
		/* teardown hal */
		provider.getCaDSEV3HAL().teardown();
	}

	/** {@inheritDoc} */
	@Override
	public int moveHorizontalToPercent(int id, int percent)
	{
		// The target is recorded even when no move follows. For example, a percent equal to the
		// current value starts nothing.
		provider.setHTargetPercent(percent);
		/* check if want the horizontal bar to move left (percent grows) or right */
		if (provider.getHCurrPercent() < percent)
		{
			// Each move runs on a new thread, so this remote call returns without waiting for the
			// HAL.
			new Thread(new Runnable() 
			{
				 @Override
				 public void run() 
					{
						provider.getCaDSEV3HAL().moveLeft();
					}	
			}).start();
		} else if (provider.getHCurrPercent() > percent)
		{
			new Thread(new Runnable() 
			{
				 @Override
				 public void run() 
					{
						// A lower percent moves right. For example, going from 70 to 30 moves
						// right, and going from 30 to 70 moves left.
						provider.getCaDSEV3HAL().moveRight();
					}	
			}).start();
		}
		// Always returns -1, whether a move was started or not; id is not used.
		return -1;
	}
	
	/**
	 * Stops horizontal motor
	 */
	@Override
	public int stop(int id)
	{
		/* send stop message */ 
		provider.getCaDSEV3HAL().stop_h();
		// Also always -1, and id is not used. The stop is sent on the caller's thread.
		return -1;
	}
	
	/**{@inheritDoc} */
	@Override
	public int getCurrentHorizontalPercent() throws Exception {
		// The value is read twice, so the logged value and the returned value can differ if the
		// listener writes in between.
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, this
				.getClass().getSimpleName(),
				"current : " + provider.getHCurrPercent());
			return provider.getHCurrPercent();
	}

	/** Robot Middleware Provider for RMI */
	private final CaDSRMIProvider provider;
	
	/* rest variables */
	private final IDLCaDSEV3RMIMoveHorizontalSkeleton horizontalSkeleton;
}
