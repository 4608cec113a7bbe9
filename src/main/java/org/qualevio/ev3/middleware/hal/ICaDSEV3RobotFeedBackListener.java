package org.qualevio.ev3.middleware.hal;

import org.json.simple.JSONObject;

/**
 * Interface to receive feedback as JSON.
 */
public interface ICaDSEV3RobotFeedBackListener {
    /**
     * @param feedback - JSONObject containing message
     */
    void giveFeedbackByJSonTo(JSONObject feedback);
}
