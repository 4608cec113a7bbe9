/*
 * Remote ultrasonic query that reports occupancy as an int and may throw.
 */
package org.qualevio.ev3.rmi.generated.cadSRMIInterface;

public interface IIDLCaDSEV3RMIUltraSonic {

	public int isUltraSonicOccupied() throws Exception;

}
