package com.fenrorex.cemera.core;

import android.util.Log;

/**
 * Log lines of the camera views, under one tag.
 */
public class CameraUtil {

    private static final String TAG = "CameraUtil";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
