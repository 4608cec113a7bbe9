/*
 * Opens and closes the gripper, with no arguments or result.
 */
package org.qualevio.ev3.middleware.hal;

public interface ICaDSEV3RobotGripper {
    void open();

    void close();
}
