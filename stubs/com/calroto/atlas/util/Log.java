// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.util;

/**
 * The library's logger: android.util.Log under one tag.
 */
public class Log {
    public static final String TAG = "Atlas";
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int ERROR = android.util.Log.ERROR;

    public static boolean isLoggable(int level) {
        return android.util.Log.isLoggable(TAG, level);
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable error) {
        android.util.Log.e(TAG, message, error);
    }
}
