package org.qualevio.ev3.middleware.hal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import lejos.hardware.sensor.EV3IRSensor;
import lejos.robotics.RegulatedMotor;
import lejos.robotics.SampleProvider;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.json.simple.JSONObject;

/**
 * Watches the vertical gripper axis: the upper end is found with the IR distance sensor, and the
 * lower end lies MIN_ANGLE tacho degrees away from it.
 */
public class CaDSEV3RobotRotateVertical implements ICaDSEV3WatchdogAction, ICaDSEV3RobotInit {
    /**
     * Static, so the exceptions of every instance share one queue.
     */
    private static final ConcurrentLinkedQueue<Exception> aExceptionQueue = new ConcurrentLinkedQueue<>();
    private static final float MIN_DISTANCE_SENSOR = 26;
    private final List<ICaDSEV3RobotStatusListener> aStatusListenerList;
    private final RegulatedMotor motorVert;
    private SampleProvider sensorDistance;
    private boolean teardownDone = false;

    private int CUR_ANGLE = 0;
    /**
     * Before init this is the span in tacho degrees from the upper end; init turns it into an
     * absolute position.
     */
    private int MIN_ANGLE = 250;

    private int MAX_ANGLE = 60;

    CaDSEV3RobotRotateVertical(RegulatedMotor motorVert, EV3IRSensor IR) {
        this.motorVert = motorVert;
        try {

            this.sensorDistance = IR.getDistanceMode();

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.aStatusListenerList = Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public void init() throws Exception {
        this.CUR_ANGLE = this.motorVert.getTachoCount();
        // Keeps calling backward() until the IR distance is above MIN_DISTANCE_SENSOR, with no
        // delay and no timeout.
        do {
            this.motorVert.backward();
        } while (!(this.getCurrentDistance() > MIN_DISTANCE_SENSOR));
        this.motorVert.stop();

        this.MAX_ANGLE = this.motorVert.getTachoCount();
        // Puts MIN_ANGLE on the side where the motor started. Example: MAX at 0 and start at 50
        // gives MIN 250; start at -50 gives MIN -250.
        if (CUR_ANGLE > MAX_ANGLE) {
            this.MIN_ANGLE = MAX_ANGLE + this.MIN_ANGLE;
        } else {
            this.MIN_ANGLE = MAX_ANGLE - this.MIN_ANGLE;
        }

        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
                CaDSEV3RobotRotateVertical.class.getSimpleName() + ": " +
                        "MAX_ANGLE" + " = " + MAX_ANGLE + ", " +
                        "MIN_ANGLE" + " = " + MIN_ANGLE);

        // Ends init at the lower end.
        this.motorVert.rotateTo(MIN_ANGLE);
    }

    @Override
    public void teardown() {
        if (this.teardownDone) return;
        this.teardownDone = true;
        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO,
                CaDSEV3RobotRotateVertical.class.getSimpleName()
                        + " Teardown Vertical");
        try {
            this.motorVert.rotateTo(MIN_ANGLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Thread.currentThread().interrupt();
    }

    public void register(ICaDSEV3RobotStatusListener listener) {
        this.aStatusListenerList.add(listener);
    }

    public void unregister(ICaDSEV3RobotStatusListener listener) {
        this.aStatusListenerList.remove(listener);
    }

    /**
     * Position as a percentage from MIN_ANGLE (0) to MAX_ANGLE (100); it is outside 0..100 past an
     * end and divides by zero if both ends are equal.
     */
    synchronized int getAngle() throws Exception {
        int percent = 0;
        int range = 0;
        int cur = 0;

        if (this.MIN_ANGLE < this.MAX_ANGLE) {
            range = this.MAX_ANGLE - this.MIN_ANGLE;
            cur = this.motorVert.getTachoCount() - this.MIN_ANGLE;
        } else {
            range = this.MIN_ANGLE - this.MAX_ANGLE;
            cur = this.MIN_ANGLE - this.motorVert.getTachoCount();
        }
        percent = (cur * 100) / range;
        return percent;
    }

    /**
     * Will create a JSON Object containing all relevant information from gripper rotation control
     * and informs all listeners
     * {
     * "type" : "GRIPPER_INFO",
     * "state": "vertical",
     * "percent" : 0-100
     * <p>
     * }
     */
    private synchronized void informList() {
        long percent = 0;
        try {
            percent = getAngle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject j = new JSONObject();
        j.put("type", "GRIPPER_INFO");
        j.put("state", "vertical");
        j.put("percent", percent);
        for (ICaDSEV3RobotStatusListener i : new ArrayList<>(this.aStatusListenerList)) {
            i.onStatusMessage(j);
        }
    }

    @Override
    public synchronized boolean checkForDead() {
        if (!this.aStatusListenerList.isEmpty()) {
            this.informList();
        }
        return testRange();
    }

    /**
     * Will check, if the gripper vertical is in range between min and max end-points
     *
     * @return true, if vertical angle is in allowed range. Otherwise false.
     */
    private boolean testRange() {
        boolean result = true;
        int position = 0;
        try {
            position = this.motorVert.getTachoCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!testRangeLowerLevel(position)) {
            result = false;
        }
        if (!testRangeUpperLevel(position)) {
            result = false;
        }
        return result;
    }

    /**
     * will check against the LOWER of the end points.
     *
     * @param position - the angle to check
     * @return true, if the angle has not passed the lower end point. Otherwise false
     */
    private boolean testRangeLowerLevel(int position) {
        //Assumption Max Angle is upper position
        boolean result = true;
        // MIN_ANGLE is the lower bound when MAX is numerically larger, and the upper bound
        // otherwise.
        if (this.MAX_ANGLE > this.MIN_ANGLE) {
            // UP higher than down
            if (position < this.MIN_ANGLE) {
                result = false;
            }
        } else {
            if (position > this.MIN_ANGLE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * will check against the UPPER of the end points.
     *
     * @param position - the angle to check
     * @return true, if the angle has not passed the upper end point. Otherwise false
     */
    private boolean testRangeUpperLevel(int position) {
        boolean result = true;
        if (this.MAX_ANGLE > this.MIN_ANGLE) {
            if (position > this.MAX_ANGLE) {
                result = false;
            }
        } else {
            if (position < this.MAX_ANGLE) {
                result = false;
            }
        }
        return result;
    }

    public int getMaxPosition() {
        return this.MAX_ANGLE;
    }

    public int getMinPosition() {
        return this.MIN_ANGLE;
    }

    public int getCurrentPosition() {
        try {
            return this.motorVert.getTachoCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Recovery Action, moving the gripper back inside the allowed range.
     */
    @Override
    public synchronized boolean doWatchDogAction() {
        if (Thread.currentThread().isInterrupted()) return false;
        int overshot = 2;
        // Points the correction 2 degrees back inside the violated end.
        if (this.MAX_ANGLE > this.MIN_ANGLE) {
            overshot = -2;
        }
        // Adds one queue entry for each recovery.
        aExceptionQueue.add(new Exception("CaDSEVGripperRotateVertical"));

        try {
            if (this.motorVert.isMoving()) this.motorVert.stop();

            if (!testRangeUpperLevel(this.motorVert.getTachoCount())) {
                this.motorVert.rotateTo(this.MAX_ANGLE + overshot);
            }
            if (!testRangeLowerLevel(this.motorVert.getTachoCount())) {
                this.motorVert.rotateTo(this.MIN_ANGLE - overshot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always true, so the watchdog loop goes on.
        return true;
    }

    /**
     * Returns amount of exceptions raised by out of range vertical rotation
     *
     * @return amount of Exception
     */
    protected int amountOfExceptions() {
        return aExceptionQueue.size();
    }

    /**
     * Out of Queue getting last Exception from Queue.
     *
     * @return Exception .. or null
     */
    protected Exception getLastException() {
        // Removes the oldest entry; null when the queue is empty.
        return aExceptionQueue.poll();
    }

    /**
     * @return the current distance measured by the IR sensor
     */
    private synchronized float getCurrentDistance() {
        float[] sample = new float[this.sensorDistance.sampleSize()];
        this.sensorDistance.fetchSample(sample, 0);
        if (sample.length > 0)
            return sample[0];
        else
            return 0;
    }

    /**
     * Movement Down
     */
    public void doDownStart() {
        try {

            // Starts only while MAX has not been passed, then moves to MIN_ANGLE.
            if (testRangeUpperLevel(this.motorVert.getTachoCount())) {
                this.motorVert.rotateTo(this.MIN_ANGLE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop method for down
     */
    public void doDownStop() {
        try {

            if (this.motorVert.isMoving())
                this.motorVert.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Movement Up
     */
    public void doUPStart() {
        try {

            // Starts only while MIN has not been passed, then moves to MAX_ANGLE.
            if (testRangeLowerLevel(this.motorVert.getTachoCount())) {
                this.motorVert.rotateTo(this.MAX_ANGLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * stop method for up
     */
    public void doUPStop() {
        try {

            if (this.motorVert.isMoving())
                this.motorVert.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
