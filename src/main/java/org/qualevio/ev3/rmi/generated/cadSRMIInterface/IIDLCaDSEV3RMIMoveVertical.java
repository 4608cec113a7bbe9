/*
 * Remote vertical axis operations: move to a percent by id, stop by id, or read the current
 * percent.
 */
package org.qualevio.ev3.rmi.generated.cadSRMIInterface;

public interface IIDLCaDSEV3RMIMoveVertical {

	public int moveVerticalToPercent(final int id, final int move) throws Exception;

	public int stop(final int id) throws Exception;

	public int getCurrentVerticalPercent() throws Exception;

}
