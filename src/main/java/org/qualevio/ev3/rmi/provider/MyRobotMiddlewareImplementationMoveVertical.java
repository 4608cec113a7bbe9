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
	 * @param objectName
	 *            objectName for the name service
	 * @param service
	 *            name of offered service 
	 * @param nameServicePort
	 *            port passed on rebind
	 */
	MyRobotMiddlewareImplementationMoveVertical(CaDSRMIProvider provider,
			String objectName, String service, int nameServicePort)
	{
		/* set provider */
		this.provider = provider;
		/* create new skeleton */
		this.verticalSkeleton = new IDLCaDSEV3RMIMoveVerticalSkeleton(this);
		/* bind the object with servers name */		
		this.verticalSkeleton.rebind(objectName, service, nameServicePort);	 
		/* start thread that waits for incoming client connections */ 
		new Thread(this.verticalSkeleton).start();		
	}

	/**
	 * Non-Standard Constructor for compatibility with other CaDS RMI MW
	 * 
	 * @param provider
	 *            The CaDS RMI provider
	 * @param objectName
	 *            The service object name
	 * @param service
	 *            The service string of this instance
	 * @param nameServicePort
	 *            The port served by this server
	 * @param nameServiceHostName
	 *            The host name or IP of name service
	 * @param nameServicePortNumer
	 *            The port of name service
	 */
	MyRobotMiddlewareImplementationMoveVertical (
			CaDSRMIProvider provider, String objectName, String service, int nameServicePort,
			String nameServiceHostName, int nameServicePortNumer)
	{
		/* set identifier */
		this.provider = provider;
		/* set skeleton for vertical */
		this.verticalSkeleton = 
				new IDLCaDSEV3RMIMoveVerticalSkeleton(this, 
						nameServiceHostName, nameServicePortNumer);
		/* bind the callback method to server class method */
		this.verticalSkeleton.rebind(objectName, service, nameServicePort);		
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
		provider.setVTargetPercent(percent);
		/* check if want the vertical bar to move up or down */
		if (provider.getVCurrPercent() > percent)
		{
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
