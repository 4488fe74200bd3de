/*
 * Stand-in for the Flurry agent (served versions lack onStartSession(Context, String)): logs the
 * sessions and events it is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "Session started for " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "Session ended");
    }

    public static void logEvent(String eventName) {
        Log.i("FlurryAgent", "Event: " + eventName);
    }
}
