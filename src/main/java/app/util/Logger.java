/*
 * Writes error messages to the Android log at error priority, every one under a single fixed tag.
 */
package app.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Radio";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
