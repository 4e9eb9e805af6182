package com.elsatec.bikekey.activity;

import android.util.Log;

/**
 * <h>App</h>
 * Debug log of the app, one method for each log level.
 */
public class App {

    public static void writeBugLogI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void writeBugLogD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void writeBugLogW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void writeBugLogE(String tag, String message) {
        Log.e(tag, message);
    }
}
