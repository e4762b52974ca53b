/*
 * Writes each event to the Android log and does nothing more.
 */
package com.tapdb.sdk;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the TapDB analytics SDK, which no registry serves. It holds only the one method that
 * HomeFragment looks up by reflection, and logs each event it gets so a run shows it arrived.
 */
public class TapDB {

    public static void onEvent(String eventName, JSONObject properties) {
        Log.i("TapDB", "onEvent " + eventName + " " + properties);
    }
}
