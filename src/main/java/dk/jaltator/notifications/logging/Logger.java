/*
 * Static helpers that send debug and error messages to Android's log under one tag.
 */
package dk.jaltator.notifications.logging;

import android.util.Log;

/**
 * The notifications' log, under one tag.
 */
public class Logger {

    private static final String TAG = "TactileNotifications";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Exception exception) {
        Log.e(TAG, message, exception);
    }
}
