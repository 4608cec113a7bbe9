/*
 * Runs an ICaDSEV3WatchdogAction periodically on its own thread. start builds the watchdog, adds
 * it to a shared queue, and starts a thread that removes that same instance and loops. Each cycle
 * calls checkForDead and calls doWatchDogAction only when the check returns false. The loop then
 * sleeps refreshInterval milliseconds and ends with a warning log when both calls return false or
 * the thread is interrupted.
 */
package org.qualevio.ev3.middleware.hal;

import java.util.concurrent.ConcurrentLinkedQueue;

import lejos.utility.Delay;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;

public class CaDSEV3RobotWatchDog {
    private static final ConcurrentLinkedQueue<CaDSEV3RobotWatchDog> aThreadQueue = new ConcurrentLinkedQueue<>();
    /**
     * Numbers instances from 1 in creation order and is used only in the final log line.
     */
    private final int ID = ++CaDSEV3RobotWatchDog._ID;
    private final int refreshInterval;
    private ICaDSEV3WatchdogAction aWatchdog;
    private static int _ID = 0;

    private CaDSEV3RobotWatchDog(ICaDSEV3WatchdogAction aWatchdog, int refreshInterval) {
        this.aWatchdog = aWatchdog;
        this.refreshInterval = refreshInterval;
    }

    public static Thread start(ICaDSEV3WatchdogAction aWatchdog, int refreshInterval) {
        CaDSEV3RobotWatchDog w = new CaDSEV3RobotWatchDog(aWatchdog, refreshInterval);
        aThreadQueue.add(w);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A thread takes the watchdog its own start call created out of the shared queue.
                while (aThreadQueue.isEmpty()) {
                    /* busy wait until the queue holds a watchdog */
                }
                // Removes this exact instance, so watchdogs queued by other start calls stay in
                // place.
                aThreadQueue.remove(w);
                w.run();
            }
        };
        Thread t = new Thread(r, w.getClass().getName());
        t.start();
        return t;
    }

    private void run() {
        // If checkForDead returns true, the action is skipped. If it returns false and the action
        // returns true, the loop continues. If both return false, the loop exits.
        while (!Thread.currentThread().isInterrupted()
                && (this.aWatchdog.checkForDead()
                || this.aWatchdog.doWatchDogAction())
        ) {
            Delay.msDelay(this.refreshInterval);
        }
        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, this.aWatchdog.getClass().getSimpleName()
                        + "Killed Watchdog "
                        + this.ID
        );
    }
}
