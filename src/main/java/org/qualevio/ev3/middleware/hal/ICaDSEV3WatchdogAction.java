package org.qualevio.ev3.middleware.hal;

/**
 * Contract used by the watchdog loop: when checkForDead returns false, doWatchDogAction is called,
 * and the loop stops if that returns false too.
 */
public interface ICaDSEV3WatchdogAction {
    /**
     * Checks the state of the watched component.
     *
     * @return if Watchdog is still alive
     */
    boolean checkForDead();

    /**
     * Gets forced by watchdog when the check failed.
     *
     * @return if Watchdog is still alive
     */
    boolean doWatchDogAction();

    /**
     * Shuts the component down and interrupts the current thread.
     */
    void teardown();
}
