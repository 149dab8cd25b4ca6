/*
 * Launching the app on a phone: inicio comes first, and within 3 s it leads to ingreso, or to
 * noInternet once phone.wifi(false) has turned Wi-Fi off.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherLeadsToLoginWhenOnline() {
        Phone phone = new Phone();
        assertTrue(phone.launch() instanceof inicio);
        assertTrue(phone.runUntil(ingreso.class, 3000) instanceof ingreso);
    }

    @Test
    public void launcherLeadsToNoInternetWhenOffline() {
        Phone phone = new Phone();
        phone.wifi(false);
        phone.launch();
        assertTrue(phone.runUntil(noInternet.class, 3000) instanceof noInternet);
    }
}
