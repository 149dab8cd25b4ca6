/*
 * Drives the device-adding screens under Robolectric, one screen at a time or the whole chain from
 * mBase. Before each test, signedIn asks the account endpoint for a new account and stores its id
 * as devID. Tests then fake the phone's Wi-Fi through the shadows of wm and cm and check what
 * leeini stored and which activity the app asked for next. joined and around set the connection
 * and scan results the screens read. answer replays a permission result, and asked and request
 * poll until the app starts an activity or registers a network callback. A test must call joined
 * before the screen reads the connection, and must call request before it hands config06 a
 * network.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding a device: aceptar, ubicacion, config01, 02, 03, cfgNombre, config06, esperawifi, config07, config05. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /** stubs/devices.json: a device not yet set up; its access point answers /cfh on 127.0.0.3. */
    static final String ESP = "ESP_TM24A160E3F1A1";
    /**
     * Created anew before each test and switched off after it.
     */
    Phone phone;
    /**
     * Taken once from phone.app, so every helper configures the shadows of these same handles.
     */
    WifiManager wm;
    ConnectivityManager cm;

    @Before
    public void signedIn() throws Exception {
        phone = new Phone();
        wm = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The nanoTime suffix gives each run an address it has not used before, so each run gets a
        // new account.
        URL u = new URL("https://www.api-host.example/utils/ssCrearCuenta.aspx?clave=1&email=add" + System.nanoTime() + "@example.com");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream()))) {
            // The first line of the reply is stored as the account id. A failed request throws
            // here, so every test errors in setup.
            leeini.saveset("devID", in.readLine(), phone.app);   // a fresh account: no offer pending
        }
    }

    @After
    public void off() {
        phone.off();
    }

    /** The phone is on the Wi-Fi network ssid, whose DHCP gateway is 127.0.0.last. */
    void joined(String ssid, int last) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address as an int with its first byte lowest, so 127 goes in the low
        // byte and last in the high one. For last = 3 this gives 127 | 3 << 24 = 0x0300007F, which
        // reads as 127.0.0.3.
        dhcp.gateway = 127 | last << 24;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    void around(String... ssids) {
        List<ScanResult> seen = new ArrayList<>();
        // Each result gets its BSSID from the list's current size, so the first is ...:00 and the
        // second ...:01. All are at -50 dBm and 2412 MHz. Calling with no names leaves an empty
        // scan list.
        for (String s : ssids) seen.add(ShadowScanResult.newInstance(s, "02:00:00:00:00:0" + seen.size(), "", -50, 2412));
        shadowOf(wm).setScanResults(seen);
    }

    void type(int id, String text) {
        ((EditText) phone.screen.findViewById(id)).setText(text);
    }

    void tap(int id) {
        phone.screen.findViewById(id).performClick();
    }

    /** Runs the app's clock until it asks for an activity and names it, without starting it. */
    String asked(long millis) throws InterruptedException {
        // The deadline is wall-clock time. Each round advances the main looper 50 ms and sleeps 20
        // ms, so background threads can post back.
        long end = System.currentTimeMillis() + millis;
        Intent next;
        // getNextStartedActivity consumes the intent, so a later call sees only activities started
        // after this one.
        while ((next = shadowOf(phone.app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // getShortClassName drops the package for classes inside it, which gives names like
        // ".inicio". The result is null when nothing was started before the deadline.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** The user gives this answer to the screen's last permission request, which Android hands to the screen. */
    void answer(Activity a, int result) {
        // Drains every intent started for a result and keeps the last permission request. If there
        // was none, asked stays null and reading its extras throws.
        Intent asked = null;
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.intent.getAction())) asked = i.intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Granting in the shadow as well makes a later permission check by the screen agree with
        // the result it receives.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(phone.app).grantPermissions(names);
        // Every requested name gets the same result.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** config06's request for the device's network, once it has made it. */
    ConnectivityManager.NetworkCallback request() {
        // Runs the app in 100 ms steps for up to five seconds. If no callback was registered by
        // then, next() throws NoSuchElementException.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(cm).getNetworkCallbacks().isEmpty() && System.currentTimeMillis() < end) phone.run(100);
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void ubicacionWithoutAFixSaysSoAndStays() {
        // With the permission already granted and no fix available, only the missing location can
        // keep the screen here.
        phone.location(null);
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.start(new Intent(phone.app, ubicacion.class));
        tap(R.id.btnContinuar);
        phone.run(300);
        assertEquals("Aguard\u00e1 mientras obtenemos tu ubicaci\u00f3n.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen instanceof ubicacion);
        // LAT stays empty, because nothing is saved without a fix.
        assertEquals("", leeini.retrieveset("LAT", phone.app));
    }

    @Test
    public void ubicacionWaitsForTheLocationPermission() throws Exception {
        // Continue without it: inicio, and nothing more.
        phone.start(new Intent(phone.app, ubicacion.class));
        phone.run(300);
        tap(R.id.btnContinuar);
        assertEquals(".inicio", asked(300));
        // Only inicio follows: no other screen is started and no toast is shown.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        // Refused, then allowed when asked again: it takes the phone's fix.
        Activity u = phone.start(new Intent(phone.app, ubicacion.class));
        phone.run(300);
        // Setting the rationale flag lets the screen ask again after the refusal. The second
        // answer then grants every name it asked for.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(u, PackageManager.PERMISSION_DENIED);
        answer(u, PackageManager.PERMISSION_GRANTED);
        assertTrue(phone.runUntil(config01.class, 2000) instanceof config01);
        assertEquals("-34.6037", leeini.retrieveset("LAT", phone.app));
    }

    @Test
    public void ubicacionTakesAFixThatComesAfterAPause() throws Exception {
        phone.location(null);
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<ubicacion> c = Robolectric.buildActivity(ubicacion.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The fix arrives only after this pause and resume. Reaching config01 with -31.4201 shows
        // the screen still listens for a location after onResume.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-31.4201);
        fix.setLongitude(-64.1888);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals(".config01", asked(1000));
        assertEquals("-31.4201", leeini.retrieveset("LAT", phone.app));
    }

    @Test
    public void aceptarWithoutTheShareServiceSaysSo() throws Exception {
        ProxySelector before = ProxySelector.getDefault();
        int closed;
        // The server socket is bound and then closed at once, which yields a local port that
        // nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The default ProxySelector sends every proxied connection to that port, so aceptar's
        // request fails.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed)));  // the network fails
        try {
            phone.start(new Intent(phone.app, aceptar.class));
            assertEquals(".noInternet", asked(5000));
        } finally {
            // Restored in finally so later tests in the same JVM reach the network.
            ProxySelector.setDefault(before);
        }
    }

    @Test
    public void config03ScansOnceLocationIsAllowed() {
        joined("Casa", 1);
        around("Casa", ESP);
        Activity c3 = phone.start(new Intent(phone.app, config03.class));
        // For 2.5 s before the permission is answered, the screen must neither move on nor finish.
        phone.run(2500);
        assertSame(c3, phone.screen);
        assertFalse(c3.isFinishing());
        answer(c3, PackageManager.PERMISSION_GRANTED);
        assertTrue(phone.runUntil(cfgNombre.class, 5000) instanceof cfgNombre);
        // DISP holds the SSID of the device the scan found.
        assertEquals(ESP, leeini.retrieveset("DISP", phone.app));
        // Ended (a rotation) before the scan's results: its receiver goes with it.
        around();
        // The scan list is empty and the screen is destroyed at once, so the results never arrive.
        // The check is that destroy unregistered config03's receiver field.
        ActivityController<config03> c = Robolectric.buildActivity(config03.class).setup();
        c.destroy();
        assertFalse(shadowOf(phone.app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).contains(c.get().receiver));
    }

    @Test
    public void config01To03TakeWifiAndPermissionAndFindNoDevice() {
        Activity c1 = phone.start(new Intent(phone.app, config01.class));
        assertFalse(c1.findViewById(R.id.btnContinuar).isEnabled());
        joined("Casa", 1);
        // Continuar is disabled until a Wi-Fi connection is seen. btnRefre makes the screen read
        // the connection again after joined.
        tap(R.id.btnRefre);
        assertTrue(c1.findViewById(R.id.btnContinuar).isEnabled());
        type(R.id.pss1, "clave1");
        tap(R.id.btnContinuar);
        assertEquals("clave1", leeini.retrieveset("PSSW", phone.app));
        phone.runUntil(config02.class, 2000);
        // config02's first requested permission must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(phone.screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        around("Casa", "Vecino");
        tap(R.id.btnContinuar);
        // With no device access point in the scan, the chain ends on config05.
        assertTrue(phone.runUntil(config05.class, 5000) instanceof config05);
    }

    @Test
    public void config06GoesToConfig05WhenTheDeviceRefuses() {
        // No home network name (p2): the device answers NO, as it does to each of the app's retries.
        leeini.saveset("DISP", ESP, phone.app);
        leeini.saveset("NOMB", "Patio", phone.app);
        phone.start(new Intent(phone.app, config06.class));
        ConnectivityManager.NetworkCallback cb = request();
        joined(ESP, 3);
        cb.onAvailable(ShadowNetwork.newInstance(7));
        // The 15 s allow for the app's retries before it gives up.
        assertTrue(phone.runUntil(config05.class, 15000) instanceof config05);
        assertEquals("Error:NO", ShadowToast.getTextOfLatestToast());
        // dev00 stays empty: no record is stored for a device that refused.
        assertEquals("", leeini.retrieveset("dev00", phone.app));
    }

    @Test
    public void config07OtroAddsAnother() throws Exception {
        phone.start(new Intent(phone.app, config07.class));
        tap(R.id.btnOtro7);
        assertEquals(".aceptar", asked(1000));
    }

    /**
     * mBase's "+" dialog to mBase in one run: aceptar (no share offered), ubicacion, config01, 02, cfgNombre, config06
     * (SDK 29+: requestNetwork), esperawifi, config07 Volver.
     */
    @Test
    public void chainAddsTheDeviceToMBase() {
        phone.certificate();
        // This record keeps dev00 occupied, so the new device has to land in dev01.
        leeini.saveset("dev00", "X0cv-SW24A160E3F1FF|@1|@Garage|@|@|@3|@2|@0|@0|@0|@0", phone.app);  // one it has
        joined("Casa", 1);
        around("Casa", ESP);
        phone.start(new Intent(phone.app, mBase.class));
        tap(R.id.btnConfig);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDispo).performClick();
        assertTrue(phone.runUntil(ubicacion.class, 10000) instanceof ubicacion);
        PermissionsRequest asked = shadowOf(phone.screen).getLastRequestedPermission();  // the user allows location
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(phone.app).grantPermissions(asked.requestedPermissions);
        // Two GRANTED entries are passed, one for each of the two names this test expects
        // ubicacion to ask for.
        phone.screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        phone.runUntil(config01.class, 2000);  // ubicacion takes the fix on its own, so there is no Continuar to tap
        assertEquals("-34.6037", leeini.retrieveset("LAT", phone.app));  // Phone's location
        assertEquals("-58.3816", leeini.retrieveset("LON", phone.app));
        type(R.id.pss1, "clave1");
        tap(R.id.btnContinuar);
        phone.runUntil(config02.class, 2000);
        tap(R.id.btnContinuar);
        phone.runUntil(cfgNombre.class, 5000);
        type(R.id.pss1, "Patio");
        // i3 chooses the icon, which shows up as 3 in the stored record (|@3|@Patio).
        tap(R.id.i3);
        tap(R.id.btnContinuar);
        phone.runUntil(config06.class, 2000);

        ConnectivityManager.NetworkCallback cb = request();
        joined(ESP, 3);
        Network ap = ShadowNetwork.newInstance(7);
        // Once network 7 is available, config06 binds the process to it and stores the new record
        // before esperawifi. The record carries the SSID's part after "ESP_".
        cb.onAvailable(ap);
        assertTrue(phone.runUntil(esperawifi.class, 10000) instanceof esperawifi);
        assertSame(ap, cm.getBoundNetworkForProcess());
        assertTrue(leeini.retrieveset("dev01", phone.app).startsWith("X0cv-TM24A160E3F1A1|@3|@Patio|@"));

        // The device leaves its access point for the home network; so does the phone.
        cb.onLost(ap);
        joined("Casa", 1);
        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        phone.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, on));
        assertTrue(phone.runUntil(config07.class, 3000) instanceof config07);
        assertNull(cm.getBoundNetworkForProcess());

        tap(R.id.btnVolver7);
        phone.runUntil(mBase.class, 3000);
        // texts() serves as both the failure message and the checked text, so a failure prints the
        // whole screen.
        assertTrue(phone.texts(), phone.texts().contains("| Patio |"));
    }
}
