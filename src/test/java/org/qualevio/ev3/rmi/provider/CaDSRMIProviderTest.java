package org.qualevio.ev3.rmi.provider;

import org.junit.Test;

/**
 * The provider started as a user does by default, with the SIMULATION robot, registered directly
 * at the name server (own JVM: the skeleton queues are static and the simulation window ends it).
 */
public class CaDSRMIProviderTest extends ProviderRobotChecks
{
	@Test(timeout = 120000)
	public void consumerDrivesSimulationThroughNameServer() throws Exception
	{
		int nsPort = freeShortPort();
		startNameServer(nsPort);
		CaDSRMIProvider.main(new String[] { "-p", String.valueOf(nsPort) });
		checkMovesThroughConsumer(nsPort);
	}
}
