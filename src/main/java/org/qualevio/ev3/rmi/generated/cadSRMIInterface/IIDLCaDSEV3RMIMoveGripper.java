/*
 * Remote gripper operations: close or open by id, or query the closed state; each may throw.
 */
package org.qualevio.ev3.rmi.generated.cadSRMIInterface;

public interface IIDLCaDSEV3RMIMoveGripper {

	public int closeGripper(final int id) throws Exception;

	public int openGripper(final int id) throws Exception;

	public int isGripperClosed() throws Exception;

}
