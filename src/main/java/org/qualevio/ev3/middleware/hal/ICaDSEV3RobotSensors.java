/*
 * Hands out the IR, ultrasonic and touch sensors after initSensors has prepared them for a
 * configuration code, where Gripper is 1 and Unknow is 99.
 */
package org.qualevio.ev3.middleware.hal;

import lejos.hardware.sensor.EV3IRSensor;
import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;

public interface ICaDSEV3RobotSensors {
    public static int Gripper = 1;
    public static int Unknow = 99;

    void initSensors(int configuration) throws Exception;

    EV3IRSensor getIR() throws Exception;

    EV3UltrasonicSensor getUS() throws Exception;

    EV3TouchSensor getTouch() throws Exception;
}
