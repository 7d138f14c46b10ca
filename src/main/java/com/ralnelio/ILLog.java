package com.ralnelio;

import android.util.Log;

/**
 * Debug log of the ralnelio libraries.
 */
public class ILLog {

    /**
     * Writes at debug level, with tag and message as given.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
