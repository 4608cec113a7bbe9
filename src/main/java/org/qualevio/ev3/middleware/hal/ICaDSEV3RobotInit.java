/*
 * A single initialisation step that may fail with any exception.
 */
package org.qualevio.ev3.middleware.hal;

public interface ICaDSEV3RobotInit {
    void init() throws Exception;
}
