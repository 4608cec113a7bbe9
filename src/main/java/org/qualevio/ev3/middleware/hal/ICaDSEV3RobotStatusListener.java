/*
 * Callback that receives each status update as a JSON object.
 */
package org.qualevio.ev3.middleware.hal;

import org.json.simple.JSONObject;

public interface ICaDSEV3RobotStatusListener {
    void onStatusMessage(JSONObject status);
}
