/*
 * Remote horizontal axis operations: move to a percent by id, stop by id, or read the current
 * percent.
 */
package org.qualevio.ev3.rmi.generated.cadSRMIInterface;

public interface IIDLCaDSEV3RMIMoveHorizontal {

	public int moveHorizontalToPercent(final int id, final int move) throws Exception;

	public int stop(final int id) throws Exception;

	public int getCurrentHorizontalPercent() throws Exception;

}
