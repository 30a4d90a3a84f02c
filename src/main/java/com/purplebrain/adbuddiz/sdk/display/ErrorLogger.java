/*
 * Writes an error message and its stack trace to the Android log under the tag AdBuddiz.
 */
package com.purplebrain.adbuddiz.sdk.display;

import android.util.Log;

public class ErrorLogger {

    public static void log(String message, Throwable throwable) {
        Log.e("AdBuddiz", message, throwable);
    }
}
