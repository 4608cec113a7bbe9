package org.qualevio.ev3.rmi.provider;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.qualevio.ev3.rmi.proxy.CaDSProxyServer;

/**
 * The provider registered through a proxy, which forwards the registration to the name server
 * and the calls to the provider (own JVM: the skeleton queues are static).
 */
public class CaDSRMIProviderProxyTest extends ProviderRobotChecks
{
	@Test(timeout = 120000)
	public void consumerDrivesRealRobotThroughProxy() throws Exception
	{
		int nsPort = freeShortPort();
		int proxyPort = freeShortPort();
		startNameServer(nsPort);
		CaDSProxyServer.main(new String[] { "-p", String.valueOf(proxyPort) });
		CaDSRMIProvider.main(new String[] { "-p", String.valueOf(nsPort), "-t", "REAL",
				"-ph", "localhost", "-pp", String.valueOf(proxyPort) });
		checkRobotThroughConsumer(nsPort);
		/* the proxy names a forwarding thread after each object registered through it */
		boolean forwarded = false;
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			forwarded |= thread.getName().equals("Proxy IDLCaDSEV3RMIMoveHorizontal_Default");
		}
		assertTrue(forwarded);
	}
}
