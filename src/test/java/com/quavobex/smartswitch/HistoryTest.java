/*
 * Drives the history screen through Robolectric for one device, LIVING, whose log is kept by
 * leeini under "H" plus the device id. Each test seeds the device list with WidgetTest.devices,
 * writes a log entry into that setting, and opens the screen as the device row would with open().
 * It then checks what the list, dialogs, toasts, notification or exported CSV show. seeHistory
 * first sends a switch command through AWSService, so a second entry is appended before the screen
 * opens.
 */
package com.quavobex.smartswitch;

import static com.quavobex.smartswitch.WidgetTest.LIVING;
import static com.quavobex.smartswitch.WidgetTest.OWNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opencsv.CSVReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A device's history (history, ExportDatabaseCSVTask). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /** A device log entry as device.py makes it: on by the app, 2024/05/17 13:00, no account. */
    static final String ENTRY = "89858B4000000000";
    /**
     * ROW is how the list shows ENTRY; the trailing space stands where a newly logged entry shows
     * "local" after "App".
     */
    static final String ROW = "2024/05/17 13:00 Encendido por App ";

    /**
     * JUnit builds a new instance for each test, so every test gets its own Phone.
     */
    final Phone phone = new Phone();

    /** What the device row's history button starts (customListAdapter). */
    Activity open() {
        // The screen receives the device id in "dispID"; the tests store the log under "H" plus
        // that same id, so the two must match.
        return phone.start(new Intent(phone.app, history.class).putExtra("dispID", LIVING));
    }

    /**
     * Reads every adapter item rather than the laid-out children, so the count holds even before
     * the list is drawn; each item is cast to String.
     */
    List<String> rows(Activity history) {
        ListView list = history.findViewById(R.id.lstV1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void seeHistory() throws Exception {
        WidgetTest.devices(phone.app);
        leeini.saveset("H" + LIVING, ENTRY, phone.app);
        AWSService aws = WidgetTest.aws(phone);
        boolean was = WidgetTest.livingOn();
        // The command payload is the wanted state digit, this timestamp and OWNER, e.g. "1" +
        // "20240517130500" + OWNER when the device was off, so the test always asks for the
        // opposite state.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        assertTrue(aws.send(WidgetTest.CMD, (was ? "0" : "1") + now + OWNER));
        // ENTRY is 16 characters, so a length of 32 means exactly one more entry was appended.
        assertTrue("the device's log entry is kept",
                WidgetTest.waitFor(() -> leeini.retrieveset("H" + LIVING, phone.app).length() == 32));
        phone.off();

        Activity history = open();
        assertEquals("Living", ((TextView) history.findViewById(R.id.heading_text)).getText().toString());
        ImageView icon = history.findViewById(R.id.IMG1);
        assertEquals(R.drawable.i1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        List<String> rows = rows(history);
        // The command's entry comes first and ENTRY last; only the date is pinned, since hour and
        // minute may differ from now by the time it is logged.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches(now.substring(0, 4) + "/" + now.substring(4, 6) + "/"
                + now.substring(6, 8) + " \\d\\d:\\d\\d " + (was ? "Apagado" : "Encendido") + " por App local"));
        assertEquals(ROW, rows.get(1));
    }

    @Test
    public void clearHistory() {
        WidgetTest.devices(phone.app);
        leeini.saveset("H" + LIVING, ENTRY, phone.app);
        Activity history = open();
        history.findViewById(R.id.btnBorrar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click so its effects land before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ENTRY, leeini.retrieveset("H" + LIVING, phone.app));

        history.findViewById(R.id.btnBorrar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", leeini.retrieveset("H" + LIVING, phone.app));
        // After a confirmed clear the old screen finishes and a fresh history screen takes its
        // place, showing no rows.
        phone.run(100);
        assertTrue(history.isFinishing());
        assertTrue(phone.screen instanceof history);
        assertEquals(0, rows(phone.screen).size());
    }

    @Test
    public void exportHistory() throws Exception {
        WidgetTest.devices(phone.app);
        leeini.saveset("H" + LIVING, ENTRY, phone.app);
        Activity history = open();
        history.findViewById(R.id.btnExcel).performClick();
        // Without WRITE_EXTERNAL_STORAGE the export stops at this toast and writes nothing.
        assertEquals("No tiene persmisos para guardar archivos.", ShadowToast.getTextOfLatestToast());

        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        history.findViewById(R.id.btnExcel).performClick();
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        // The notification appears only when the export has finished, so the test waits for it
        // instead of checking at once.
        assertTrue(WidgetTest.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Descarga completa", done.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("on a channel", nm.getNotificationChannel(done.getChannelId()));
        String name = done.extras.getString(Notification.EXTRA_TEXT);
        // The file is named after the device, followed by 14 digits and ".csv".
        assertTrue(name, name.matches("Living_\\d{14}\\.csv"));
        Uri open = shadowOf(done.contentIntent).getSavedIntent().getData();  // what a tap on it opens
        assertEquals("content://com.quavobex.smartswitch.fileprovider/download/" + name, open.toString());
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        try (CSVReader r = new CSVReader(new FileReader(csv))) {
            List<String[]> lines = r.readAll();
            assertEquals(List.of("DISPO", "FECHA", "EVENTO"), List.of(lines.get(0)));
            // The CSV date gains ":00" seconds compared with the list's "13:00", and the event
            // keeps its trailing space.
            assertEquals(List.of("Living", "2024/05/17 13:00:00", "Encendido por App "), List.of(lines.get(1)));
            // One header line plus one line per log entry.
            assertEquals(2, lines.size());
        }
    }

    @Test
    public void helpAndBack() {
        WidgetTest.devices(phone.app);
        Activity history = open();
        history.findViewById(R.id.btnAyuda).performClick();
        WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.wvText);
        assertEquals("file:///android_asset/help.htm#historial", shadowOf(help).getLastLoadedUrl());

        history.findViewById(R.id.aLeft).performClick();
        // The back arrow starts mBase and finishes the history screen.
        assertEquals(mBase.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(history.isFinishing());
    }
}
