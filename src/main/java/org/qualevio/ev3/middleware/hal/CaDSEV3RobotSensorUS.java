/*
 * Turns the ultrasonic sensor into an occupied or free flag for the gripper and reports it each
 * time the watchdog polls. Each checkForDead call with listeners present takes a fresh Distance
 * sample and sends a GRIPPER_INFO JSON object to every registered listener. checkForDead always
 * returns true, so the CaDSEV3RobotWatchDog loop short-circuits and never calls doWatchDogAction;
 * it stops only when its thread is interrupted.
 */
package org.qualevio.ev3.middleware.hal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.robotics.SampleProvider;

import org.json.simple.JSONObject;

/**
 * Hal Layer class representing the behaviour regarding the ultrasonic sensor
 * Through implementation of WatchdogAction
 */
public class CaDSEV3RobotSensorUS implements ICaDSEV3WatchdogAction {
    private final List<ICaDSEV3RobotStatusListener> statusListenerList;
    // the distance below which the gripper counts as occupied
    private final float distWhenOccupiedUpperBound = 0.07f;
    private final EV3UltrasonicSensor aUS;
    boolean teardownDone;

    CaDSEV3RobotSensorUS(EV3UltrasonicSensor aUS) {
        this.teardownDone = false;
        this.aUS = aUS;
        // Synchronized so register and unregister can run while a polling thread reads the list.
        this.statusListenerList = Collections.synchronizedList(new ArrayList<>());
    }

    public void register(ICaDSEV3RobotStatusListener listener) {
        this.statusListenerList.add(listener);
    }

    public void unregister(ICaDSEV3RobotStatusListener listener) {
        this.statusListenerList.remove(listener);
    }

    @Override
    public void teardown() {
        // The flag makes repeated teardown calls no-ops; the interrupt only ends a watchdog loop
        // when teardown runs on that watchdog's own thread.
        if (this.teardownDone) return;
        this.teardownDone = true;
        System.out.println("Teardown US");
        //House keeping
        Thread.currentThread().interrupt();
    }

    /**
     * Reads the Distance mode anew on each call and compares it strictly against the bound: 0.05
     * gives occupied and 0.07 gives free. If fetching fails, distance stays 0 and the result is
     * occupied.
     */
    synchronized boolean getUltraSonicOccupied() {
        float distance = 0;
        try {
            SampleProvider mode = this.aUS.getMode("Distance");
            float[] sPoints = new float[mode.sampleSize()];
            mode.fetchSample(sPoints, 0);
            // take the last sample value
            distance = sPoints[sPoints.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (distance < this.distWhenOccupiedUpperBound) {
            // means distance smaller than 7 cm
            return true;
        } else return false;
    }

    private void informList() {
        JSONObject j = new JSONObject();
        j.put("type", "GRIPPER_INFO");
        j.put("state", "ultraSonic");
        if (getUltraSonicOccupied()) {
            j.put("value", "occupied");
        } else {
            j.put("value", "free");
        }
        // Iterates a copy, so a listener that registers or unregisters during its callback does
        // not disturb the loop.
        for (ICaDSEV3RobotStatusListener i : new ArrayList<>(this.statusListenerList)) {
            i.onStatusMessage(j);
        }
    }

    @Override
    public boolean checkForDead() {
        if (!this.statusListenerList.isEmpty()) {
            this.informList();
        }
        return true;
    }

    /**
     * Recovery Action, not needed at the moment
     */
    @Override
    public boolean doWatchDogAction() {
        // Never reached by the watchdog loop, because checkForDead always returns true.
        return false;
    }
}
