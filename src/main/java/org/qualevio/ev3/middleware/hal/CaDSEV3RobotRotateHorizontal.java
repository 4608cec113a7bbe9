package org.qualevio.ev3.middleware.hal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.robotics.RegulatedMotor;
import lejos.robotics.SampleProvider;
import lejos.utility.Delay;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.json.simple.JSONObject;

/**
 * Watches the horizontal gripper axis: init finds the touch-sensor end stop and derives the
 * allowed tacho range, and the watchdog hooks report the position and pull the motor back when it
 * leaves that range.
 */
public class CaDSEV3RobotRotateHorizontal implements ICaDSEV3WatchdogAction, ICaDSEV3RobotInit {
    /**
     * Static, so the exceptions of every instance share one queue; amountOfExceptions and
     * getLastException see them all.
     */
    private final static ConcurrentLinkedQueue<Exception> aExceptionQueue = new ConcurrentLinkedQueue<>();
    private final List<ICaDSEV3RobotStatusListener> aStatusListenerList;
    /**
     * Tacho degrees kept between the touch-sensor stop and MIN_ANGLE, so the usable range does not
     * end right on the switch.
     */
    private final int MIN_ANGLE_CORRECTION = 60;
    private final RegulatedMotor motorHorizontal;
    private boolean teardownDone = false;
    private int CUR_ANGLE = 0;
    private int MIN_ANGLE = 0;
    /**
     * Before init this is the span in tacho degrees; init turns it into an absolute tacho
     * position.
     */
    private int MAX_ANGLE = 640;
    private EV3TouchSensor sensorTouch;
    private SampleProvider sensorDistance;

    CaDSEV3RobotRotateHorizontal(RegulatedMotor motorHorizontal, EV3UltrasonicSensor sensor, EV3TouchSensor sensorTouch) {
        this.motorHorizontal = motorHorizontal;
        try {
            this.sensorDistance = sensor.getDistanceMode();
            this.sensorTouch = sensorTouch;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.aStatusListenerList = Collections.synchronizedList(new ArrayList<>());
    }

    public void register(ICaDSEV3RobotStatusListener listener) {
        this.aStatusListenerList.add(listener);
    }

    public void unregister(ICaDSEV3RobotStatusListener listener) {
        this.aStatusListenerList.remove(listener);
    }

    @Override
    public void init() throws Exception {
        // Read before moving so the side of the stop can be compared later; that comparison picks
        // the sign of the range.
        this.CUR_ANGLE = this.motorHorizontal.getTachoCount();

        //rotating left
        this.motorHorizontal.forward();

        float touched = isPressed();
        // Polls every millisecond with no timeout; if the touch sensor never reports at least 1,
        // init never returns.
        while (touched < 1) {
            touched = isPressed();
            Delay.msDelay(1);
        }
        this.motorHorizontal.stop();

        this.MIN_ANGLE = motorHorizontal.getTachoCount();

        // The start position lies above the stop, so the range grows upward. Example: stop at 100
        // gives MAX 740 and MIN 160.
        if (CUR_ANGLE > MIN_ANGLE) {
            this.MAX_ANGLE = MIN_ANGLE + this.MAX_ANGLE;

            this.MIN_ANGLE = this.MIN_ANGLE + this.MIN_ANGLE_CORRECTION;
        } else {
            // The start position lies below or at the stop, so the range grows downward. Example:
            // stop at 100 gives MAX -540 and MIN 40.
            this.MAX_ANGLE = MIN_ANGLE - this.MAX_ANGLE;
            this.MIN_ANGLE = this.MIN_ANGLE - this.MIN_ANGLE_CORRECTION;
        }

        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
                CaDSEV3RobotRotateHorizontal.class.getSimpleName() + ": "
                        + "MAX_ANGLE" + " = " + this.MAX_ANGLE + ", "
                        + "MIN_ANGLE" + " = " + this.MIN_ANGLE);

        //rotating to both end positions
        this.motorHorizontal.rotateTo(this.MAX_ANGLE);
        // Ends init at MIN_ANGLE, the same position teardown returns to.
        this.motorHorizontal.rotateTo(this.MIN_ANGLE);
    }

    @Override
    public synchronized void teardown() {
        // Repeated calls do nothing, so the motor only moves once on shutdown.
        if (this.teardownDone) return;
        this.teardownDone = true;
        try {
            this.motorHorizontal.rotateTo(this.MIN_ANGLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Interrupts the calling thread; if that is a watchdog thread, its loop ends on the next
        // check.
        Thread.currentThread().interrupt();
    }

    /**
     * Position as a percentage from MIN_ANGLE (0) to MAX_ANGLE (100), whichever way the range
     * runs. It can fall outside 0..100 when past an end, and it divides by zero if both ends are
     * equal.
     */
    synchronized int getAngle() throws Exception {
        int percent = 0;
        int range = 0;
        int cur = 0;

        if (this.MIN_ANGLE < this.MAX_ANGLE) {
            range = this.MAX_ANGLE - this.MIN_ANGLE;
            cur = motorHorizontal.getTachoCount() - this.MIN_ANGLE;
        } else {
            range = this.MIN_ANGLE - this.MAX_ANGLE;
            cur = this.MIN_ANGLE - motorHorizontal.getTachoCount();
        }
        percent = (cur * 100) / range;
        return percent;
    }

    /**
     * Will create a JSON Object containing all relevant information from gripper rotation control
     * and informs all listeners
     * {
     * "type" : "GRIPPER_INFO",
     * "state": "horizontal",
     * "percent" : 0-100
     * <p>
     * }
     */
    private synchronized void informList() {
        // Stays 0 if reading the angle fails, so listeners still get a message.
        long percent = 0;
        try {
            percent = getAngle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject j = new JSONObject();
        j.put("type", "GRIPPER_INFO");
        j.put("state", "horizontal");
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
     * Will check, if the gripper horizontal is in range between min and max end-points
     *
     * @return true, if horizontal angle is in allowed range. Otherwise false.
     */
    private boolean testRange() {
        boolean result = true;
        int position = 0;
        try {
            position = this.motorHorizontal.getTachoCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both ends are always checked, and either one failing makes the whole result false.
        if (!testRangeLeftLevel(position)) {
            result = false;
        }
        if (!testRangeRightLevel(position)) {
            result = false;
        }
        return result;
    }

    /**
     * will check against the MIN of the end points.
     *
     * @param position - the angle to check
     * @return true, if the angle has not passed the MIN end point. Otherwise false
     */
    private boolean testRangeRightLevel(int position) {
        //Assumption Max Angle is left of min angle
        boolean result = true;
        // MIN_ANGLE is the lower bound when the range runs upward, and the upper bound otherwise.
        if (this.MAX_ANGLE > this.MIN_ANGLE) {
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
     * will check against the MAX of the end points.
     *
     * @param position - the angle to check
     * @return true, if the angle has not passed the MAX end point. Otherwise false
     */
    private boolean testRangeLeftLevel(int position) {
        //Assumption Max Angle is left of min angle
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

    @Override
    public synchronized boolean doWatchDogAction() {
        if (Thread.currentThread().isInterrupted()) return false;
        // Adds one entry on every recovery; nothing here limits the queue size.
        aExceptionQueue.add(new Exception("CaDSEVGripperRotateHorizontal"));
        // move slightly back inside the allowed range
        int overshot = 2;
        // The offset points back into the range, so the target lands 2 degrees inside the end
        // point and not on it.
        if (this.MAX_ANGLE > this.MIN_ANGLE) {
            overshot = -2;
        }
        try {
            // Stops any running move before rotateTo so the correction starts from a still motor.
            if (this.motorHorizontal.isMoving())
                this.motorHorizontal.stop();
            if (!testRangeLeftLevel(this.motorHorizontal.getTachoCount())) {
                this.motorHorizontal.rotateTo(this.MAX_ANGLE + overshot);
            }
            if (!testRangeRightLevel(this.motorHorizontal.getTachoCount())) {
                this.motorHorizontal.rotateTo(this.MIN_ANGLE - overshot);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns true, so the watchdog keeps running after a recovery.
        return true;
    }

    /**
     * Returns amount of exceptions raised by out of range horizontal rotation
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
        // Takes the oldest entry off the queue, despite the name; null when the queue is empty.
        return aExceptionQueue.poll();
    }

    public int getMaxPosition() {
        return this.MAX_ANGLE;
    }

    public int getMinPosition() {
        return this.MIN_ANGLE;
    }

    public int getCurrentPosition() {
        try {
            return this.motorHorizontal.getTachoCount();
        } catch (Exception e) {
            e.printStackTrace();
            // Reports 0 when the tacho read fails, which looks the same as a real position of 0.
            return 0;
        }
    }

    /**
     * Returns the current distance measured by the ultrasonic sensor
     */
    public synchronized float getCurrentDistance() {
        float[] sample = new float[this.sensorDistance.sampleSize()];
        this.sensorDistance.fetchSample(sample, 0);
        // Falls back to 0 when the sensor delivers an empty sample.
        if (sample.length > 0)
            return sample[0];
        else
            return 0;
    }

    /**
     * Check if the Touchsensor is pressed
     */
    private synchronized float isPressed() {
        float[] sample = new float[this.sensorTouch.sampleSize()];
        this.sensorTouch.fetchSample(sample, 0);
        if (sample.length > 0)
            return sample[0];
        else
            return 0;
    }

    /**
     * Rotate Gripper Left
     */
    public void doLeftStart() {
        try {

            // Starts only while MIN has not been passed; the rotateTo call blocks until MAX_ANGLE
            // is reached.
            if (testRangeRightLevel(this.motorHorizontal.getTachoCount())) {
                this.motorHorizontal.rotateTo(this.MAX_ANGLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop method for left
     */
    public void doLeftStop() {
        try {
            if (this.motorHorizontal.isMoving())
                this.motorHorizontal.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doRightStart() {
        try {
            // Starts only while MAX has not been passed, then moves to MIN_ANGLE.
            if (testRangeLeftLevel(this.motorHorizontal.getTachoCount())) {
                this.motorHorizontal.rotateTo(this.MIN_ANGLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doRightStop() {
        try {
            if (this.motorHorizontal.isMoving())
                this.motorHorizontal.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
