/*
 * Sends debug and error messages to the Android log under one fixed tag.
 */
package com.jalreza.common;

public class Log {
    private static final String TAG = "AdstirInterstitial";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
