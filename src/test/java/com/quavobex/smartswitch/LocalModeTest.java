/*
 * Tests local-network mode, in which the app polls and switches devices over HTTP on loopback
 * addresses. Helpers store settings through leeini (devID, devNN records, ipNN addresses,
 * chkLocal), then enter the mode either through configd and a scan or by starting mBase with the
 * settings a scan leaves. Other helpers read the local list's rows and their button drawables. The
 * tests also call each device's own /cmd?state= and /get directly, so they set or read its real
 * state apart from the app and compare it with what the rows show. The phone is switched off after
 * each test.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

/** Local-network mode: the stand-in devices of stubs/devices.json answer HTTP on 127.0.0.11..15. */
@RunWith(RobolectricTestRunner.class)
public class LocalModeTest {
    static final String ACCOUNT = "10000001", LIVING = "cv-SW24A160E3F101", ESTUFA = "cv-SW24A160E3F103";
    static final String LIVING_IP = "127.0.0.11", ESTUFA_IP = "127.0.0.13";
    /**
     * Used only with a socket that accepts connections and never answers.
     */
    static final String SILENT_IP = "127.0.0.30";  // nothing of stubs/ there

    final Phone phone = new Phone();

    @After
    public void off() {
        phone.off();
    }

    /** A device record as config06 stores it after setup. */
    static String record(String id, int icon, String name) {
        // Fields are separated by "|@"; record(LIVING, 1, "Living") gives
        // "X0cv-SW24A160E3F101|@1|@Living|@|@|@3|@2|@0|@0|@0|@0". The second character turns to
        // "1" once the device is made a favourite.
        return "X0" + id + "|@" + icon + "|@" + name + "|@|@|@3|@2|@0|@0|@0|@0";
    }

    /** The phone logged in before (devID) with these records, on a Wi-Fi whose /24 holds the devices. */
    void stored(String... records) {
        leeini.saveset("devID", ACCOUNT, phone.app);
        // %02d pads the index, so the records become dev00, dev01, and so on, in argument order.
        for (int i = 0; i < records.length; i++) leeini.saveset(String.format("dev%02d", i), records[i], phone.app);
        phone.wifiAddress("127.0.0.1");
    }

    /** The device's own HTTP answer (first line), null when it gives none. */
    static String http(String ip, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + path).openConnection();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                // Only the first line is read; any failure, such as a refused or dropped
                // connection, returns null.
                return r.readLine();
            }
        } catch (Exception e) {
            return null;
        }
    }


    /** Lets the app's clock reach mBase1's next poll (every 5 s). */
    void nextPoll() {
        // Advances the main looper's clock by 5 s, firing whatever poll is due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Enters local mode as a user does from configd: chkLocal checked, Grabar; espera while the scan runs. */
    void enterFromConfigd() {
        phone.start(new Intent(phone.app, configd.class));
        ((CheckBox) phone.screen.findViewById(R.id.chkLocal)).setChecked(true);
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        // The scan screen appears first; the scan is given up to 20 s to hand over to mBase1.
        phone.run(100);
        assertTrue(phone.screen instanceof espera);
        assertTrue(phone.runUntil(mBase1.class, 20000) instanceof mBase1);
    }

    /** Local mode as a scan leaves it (chkLocal, each device's ipNN); the app starts mBase, which hands over to mBase1. */
    void localMode(String... records) {
        stored(records);
        for (int i = 0; i < records.length; i++)
            leeini.saveset(String.format("ip%02d", i), records[i].startsWith(LIVING, 2) ? LIVING_IP : ESTUFA_IP, phone.app);
        leeini.saveset("chkLocal", "1", phone.app);
        phone.start(new Intent(phone.app, mBase.class));
        assertTrue(phone.runUntil(mBase1.class, 5000) instanceof mBase1);
    }

    /** The visible row of the local list that shows this name, or null. */
    View row(String name) {
        ListView list = phone.screen.findViewById(R.id.lstV1);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textName);
            // Only children currently laid out are checked, so a row scrolled out of view is not
            // found.
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Whether the row of this device shows it on (true), off (false), or not yet polled / absent (null). */
    Boolean shows(String name) {
        View r = row(name);
        // No row, or a row without favoBtn, counts as not yet polled or absent.
        if (r == null || r.findViewById(R.id.favoBtn) == null) return null;
        int res = shadowOf(((ImageButton) r.findViewById(R.id.myButton)).getDrawable()).getCreatedFromResId();
        // b1 means on and b0 off; any other drawable gives null.
        return res == R.drawable.b1 ? Boolean.TRUE : res == R.drawable.b0 ? Boolean.FALSE : null;
    }

    void tap(String name, int button) {
        row(name).findViewById(button).performClick();
    }

    void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entersLocalModeFromNoInternet() {
        stored(record(LIVING, 1, "Living"), record(ESTUFA, 3, "Estufa"));
        phone.wifi(false);
        phone.launch();
        // With Wi-Fi off, launch lands on noInternet, whose btnSinRed starts the scan.
        assertTrue(phone.runUntil(noInternet.class, 5000) instanceof noInternet);
        phone.screen.findViewById(R.id.btnSinRed).performClick();
        phone.run(100);
        assertTrue(phone.screen instanceof espera);
        assertTrue(phone.runUntil(mBase1.class, 20000) instanceof mBase1);
        // The scan stores each found address under ipNN with the same index as its devNN record.
        assertEquals(LIVING_IP, leeini.retrieveset("ip00", phone.app));
        assertEquals(ESTUFA_IP, leeini.retrieveset("ip01", phone.app));
        assertEquals("1", leeini.retrieveset("chkLocal", phone.app));
        assertTrue(phone.texts(), phone.texts().contains("Living") && phone.texts().contains("Estufa"));
    }

    @Test
    public void entersLocalModeFromConfigd() {
        stored(record(LIVING, 1, "Living"));
        enterFromConfigd();
        assertEquals(LIVING_IP, leeini.retrieveset("ip00", phone.app));
        assertTrue(phone.texts(), phone.texts().contains("Living"));
    }

    @Test
    public void aHostThatNeverAnswersHoldsNeitherTheScanNorThePolls() throws IOException {
        // Its connections wait in the backlog: taken, never read nor answered.
        try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName(SILENT_IP))) {
            // Estufa is set off first, so seeing it on later proves a fresh poll reached it.
            http(ESTUFA_IP, "/cmd?state=off");
            stored(record(LIVING, 1, "Living"), record(ESTUFA, 3, "Estufa"));
            enterFromConfigd();                                // the scan passes it
            assertEquals(ESTUFA_IP, leeini.retrieveset("ip01", phone.app));
            // Living is moved to the silent host after the scan; its poll then blocks on a
            // connection that never answers.
            leeini.saveset("ip00", SILENT_IP, phone.app);      // Living, polled first, hangs there
            http(ESTUFA_IP, "/cmd?state=on");
            nextPoll();
            // Estufa still turning on within 10 s shows the hanging Living request does not stall
            // the other polls.
            assertTrue(phone.until(() -> shows("Estufa") == Boolean.TRUE, 10000));
        }
    }

    @Test
    public void localListShowsEachDeviceOnOrOff() {
        http(LIVING_IP, "/cmd?state=on");
        http(ESTUFA_IP, "/cmd?state=off");
        localMode(record(LIVING, 1, "Living"), record(ESTUFA, 3, "Estufa"));
        assertTrue(phone.until(() -> shows("Living") == Boolean.TRUE && shows("Estufa") == Boolean.FALSE, 10000));
        // The state is changed directly at the device, so only the next poll can show it.
        http(LIVING_IP, "/cmd?state=off");                     // switched at the device itself
        nextPoll();
        assertTrue(phone.until(() -> shows("Living") == Boolean.FALSE, 10000));
    }

    @Test
    public void switchesADeviceFromItsRow() {
        localMode(record(LIVING, 1, "Living"));
        assertTrue(phone.until(() -> shows("Living") != null, 10000));
        // Reads the device's real state first, since earlier tests may have left it either way.
        boolean on = "ON".equals(http(LIVING_IP, "/get"));
        assertEquals(on, shows("Living"));
        tap("Living", R.id.myButton);
        // The tap sends the opposite state; the test waits until the device itself reports it.
        assertTrue(phone.until(() -> (on ? "OFF" : "ON").equals(http(LIVING_IP, "/get")), 5000));
        nextPoll();
        // The following poll brings the row's drawable in line with the device.
        phone.run(1000);
        assertEquals(!on, shows("Living"));
    }

    @Test
    public void runsASceneOverHttp() {
        http(LIVING_IP, "/cmd?state=off");
        http(ESTUFA_IP, "/cmd?state=on");
        stored(record(LIVING, 1, "Living"), record(ESTUFA, 3, "Estufa"),
                "X3|@Noche|@" + ACCOUNT + "/" + LIVING + "|@1|@" + ACCOUNT + "/" + ESTUFA + "|@0");
        enterFromConfigd();
        assertTrue(phone.until(() -> row("\u00a4 Escenas") != null, 5000));
        // Clicking the Escenas header's cusSep1 switches the list to the scenes section.
        row("\u00a4 Escenas").findViewById(R.id.cusSep1).performClick();
        nextPoll();                                            // a poll passes: the scene row stays a scene
        phone.run(1000);
        // A scene row has no lock button, even after a poll has refreshed the list.
        assertNull(row("Noche").findViewById(R.id.lockBtn));
        tap("Noche", R.id.myButton);
        assertTrue(phone.until(() -> "ON".equals(http(LIVING_IP, "/get")) && "OFF".equals(http(ESTUFA_IP, "/get")), 5000));
    }

    @Test
    public void locksFavouritesDeletesAndOpensHistoryFromTheLocalList() {
        http(LIVING_IP, "/cmd?state=on");
        http(ESTUFA_IP, "/cmd?state=off");
        localMode(record(LIVING, 1, "Living"), record(ESTUFA, 3, "Estufa"));
        assertTrue(phone.until(() -> shows("Living") != null, 10000));

        tap("Living", R.id.lockBtn);                           // lock: the list comes back, the switch refuses
        yes();
        View before = phone.screen.getWindow().getDecorView();
        // Confirming a lock rebuilds the screen, so the test waits for a new decor view with the
        // row polled again.
        assertTrue(phone.until(() -> phone.screen instanceof mBase1 && phone.screen.getWindow().getDecorView() != before
                && shows("Living") != null, 10000));
        tap("Living", R.id.myButton);
        assertEquals("Tenés que desbloquear el dispositivo para usarlo.", ShadowToast.getTextOfLatestToast());
        phone.run(500);
        // The refused tap left the device on.
        assertEquals("ON", http(LIVING_IP, "/get"));

        tap("Estufa", R.id.favoBtn);                           // favourite: listed under Favoritos with its star
        yes();
        // Making Estufa a favourite changes its stored record prefix from X0 to X1.
        assertTrue(leeini.retrieveset("dev01", phone.app).startsWith("X1" + ESTUFA));
        phone.run(200);
        assertEquals(R.drawable.star1, shadowOf(((ImageButton) row("Estufa").findViewById(R.id.favoBtn)).getDrawable()).getCreatedFromResId());

        row("\u2261 Todos").findViewById(R.id.cusSep1).performClick();    // delete Living; Estufa keeps its own address
        phone.run(200);
        tap("Living", R.id.eraseBtn);
        yes();
        View list = phone.screen.getWindow().getDecorView();
        assertTrue(phone.until(() -> phone.screen.getWindow().getDecorView() != list && shows("Estufa") != null, 10000));
        assertNull(row("Living"));
        // Estufa keeps its ip01 address after the deletion, so it is still polled and shows off.
        assertEquals(Boolean.FALSE, shows("Estufa"));

        tap("Estufa", R.id.histBtn);                           // history
        assertTrue(phone.runUntil(history.class, 5000) instanceof history);
        assertEquals("Estufa", ((TextView) phone.screen.findViewById(R.id.heading_text)).getText().toString());
    }

    @Test
    public void leavesLocalModeFromConfigd() {
        localMode(record(LIVING, 1, "Living"));
        phone.screen.findViewById(R.id.btnEsce).performClick();
        assertTrue(phone.runUntil(configd.class, 5000) instanceof configd);
        CheckBox local = phone.screen.findViewById(R.id.chkLocal);
        assertTrue(local.isChecked());
        local.setChecked(false);
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        assertTrue(phone.runUntil(mBase.class, 5000) instanceof mBase);
        // Unchecking chkLocal and saving stores "0" and returns to mBase, which still lists
        // Living.
        assertEquals("0", leeini.retrieveset("chkLocal", phone.app));
        assertTrue(phone.texts(), phone.texts().contains("Living"));
    }
}
