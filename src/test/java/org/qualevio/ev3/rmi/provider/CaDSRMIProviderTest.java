package org.qualevio.ev3.rmi.provider;

import org.junit.Test;

/**
 * The provider registered directly at the name server (own JVM: the skeleton queues are static).
 */
public class CaDSRMIProviderTest extends ProviderRobotChecks
{
	@Test(timeout = 120000)
	public void consumerDrivesRealRobotThroughNameServer() throws Exception
	{
		int nsPort = freeShortPort();
		startNameServer(nsPort);
		CaDSRMIProvider.main(new String[] { "-p", String.valueOf(nsPort), "-t", "REAL" });
		checkRobotThroughConsumer(nsPort);
	}
}
