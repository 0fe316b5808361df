/*
 * Writes debug-level messages to the Android log, under the tag BeCoSDK when no tag is given.
 */
package com.belsatra.sdk.extensions;

import android.util.Log;

/**
 * Debug logging of the SDK.
 */
public class LogBackExtensions {

    private static final String TAG = "BeCoSDK";

    public static void logMessage(String message) {
        logMessage(TAG, message);
    }

    public static void logMessage(String tag, String message) {
        Log.d(tag, message);
    }
}
