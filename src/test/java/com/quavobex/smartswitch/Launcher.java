package com.quavobex.smartswitch;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from its launcher entry under Robolectric, lets its
 * clock run for -Dlaunch.seconds (default 15) and prints each screen it shows. Not a test: run it
 * with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Phone phone = new Phone();
        // Starts as null so the first screen shown is always printed.
        Activity shown = null;
        phone.launch();
        // With the default of 15 seconds the loop stops 15000 ms of app clock after launch.
        long end = SystemClock.uptimeMillis() + 1000L * Integer.getInteger("launch.seconds", 15);
        while (SystemClock.uptimeMillis() < end) {
            // Compares instances, so a screen that restarts itself is printed again.
            if (phone.screen != shown) {
                shown = phone.screen;
                System.out.println("== screen: " + shown.getClass().getSimpleName() + "\n   " + phone.texts());
            }
            // Advances the app in 200 ms steps, so a screen that lasts less than one step may
            // never be printed.
            phone.run(200);
        }
    }
}
