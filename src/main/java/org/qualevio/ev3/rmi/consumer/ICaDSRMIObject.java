/*
 * Single teardown hook that the broker calls on every stub it resolved.
 */
package org.qualevio.ev3.rmi.consumer;

public interface ICaDSRMIObject {

	public void teardown();

}
