/*
 * Vertical movement commands, with a separate start and stop for each direction.
 */
package org.qualevio.ev3.middleware.hal;

public interface ICaDSEV3RobotRotateVertical {
    void doDownStart();

    void doDownStop();

    void doUPStart();

    void doUPStop();
}
