/*
 * Horizontal rotation commands, with a separate start and stop for each direction.
 */
package org.qualevio.ev3.middleware.hal;

public interface ICaDSEV3RobotRotateHorizontal {
    void doLeftStart();

    void doLeftStop();

    void doRightStart();

    void doRightStop();
}
