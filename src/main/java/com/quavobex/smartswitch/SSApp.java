package com.quavobex.smartswitch;

import android.app.Application;

/**
 * Application class of the app (android:name=".SSApp" in the manifest). It keeps whether a screen
 * of the app is in front: mBase marks it in onResume and clears it in onPause, and its receiver
 * asks for it when the connection is lost.
 */
public class SSApp extends Application {

    /**
     * Volatile so a read on any thread sees the latest value written by activityResumed or
     * activityPaused.
     */
    private static volatile boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
