/*
 * Writes debug messages to the Android log under one fixed tag, only while the shared debug flag
 * is set.
 */
package com.dorvitor.lab.util;

import android.util.Log;

import com.dorvitor.lab.device.CarrierNameResolver;

public class AppLog {
    public static boolean debug = CarrierNameResolver.isTest, verbose = CarrierNameResolver.isOffline;

    public static void log(String msg) {
        if (debug) {
            Log.d("ATLAB", msg);
        }
    }
}
