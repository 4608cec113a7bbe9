/*
 * Hands out the regulated motors on ports A to D after initMotors has prepared them for a
 * configuration code.
 */
package org.qualevio.ev3.middleware.hal;

import lejos.robotics.RegulatedMotor;

public interface ICaDSEV3RobotMotors {
    /**
     * Configuration codes for initMotors: Gripper is 1 and Unknow is 99.
     */
    public static int Gripper = 1;
    public static int Unknow = 99;

    void initMotors(int configuration) throws Exception;

    RegulatedMotor getMotorOnA() throws Exception;

    RegulatedMotor getMotorOnB() throws Exception;

    RegulatedMotor getMotorOnC() throws Exception;

    RegulatedMotor getMotorOnD() throws Exception;
}
