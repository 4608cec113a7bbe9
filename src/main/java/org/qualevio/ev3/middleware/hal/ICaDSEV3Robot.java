/*
 * Top-level robot contract: run a command with a feedback channel, initialise, wait for init, and
 * tear down.
 */
package org.qualevio.ev3.middleware.hal;

public interface ICaDSEV3Robot {
    void doAction(ICaDSEV3RobotFeedBackListener feedBackChannel, String rootCmd);

    void teardown();

    boolean init();

    void waitUntilInitIsFinished();
}
