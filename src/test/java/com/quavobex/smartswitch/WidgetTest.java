/*
 * Tests the home-screen widget through Robolectric's ShadowAppWidgetManager. place() binds a new
 * widget id and opens botonConfigureActivity for it, and choose() clicks a row there and returns
 * that id; image() and text() read the views rendered for the id. devices() seeds the logged-in
 * account's records in leeini, aws() starts and connects AWSService, and livingOn() asks the
 * device at its local address over HTTP. waitFor idles the main looper between checks, so work the
 * app posts to it gets run while the test waits.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import java.util.function.BooleanSupplier;

/** The home-screen widget (boton, botonConfigureActivity, UpdateJob, wdgService). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final String OWNER = "10000001";             // stubs/accounts.json: owns the seeded devices
    static final String LIVING = "cv-SW24A160E3F101";  // stubs/devices.json: a switch, icon 1, "Living"
    /**
     * livingOn reaches the device at this address over HTTP to read its real state.
     */
    static final String LIVING_IP = "127.0.0.11";      // its local address
    static final String ESTUFA = "cv-SW24A160E3F103";
    /**
     * The topic a widget for Living stores as devW00 and sends to as DESTINO.
     */
    static final String CMD = "cvONOFF/" + OWNER + "/" + LIVING + "/cmd";

    /**
     * Fields initialize in order: app comes from the phone, awm from app, and home is awm's
     * shadow, used to bind ids and read rendered views.
     */
    final Phone phone = new Phone();
    final Application app = phone.app;
    final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager home = shadowOf(awm);

    /** The account logged in with two devices (as config06 stores them) and a scene (as basescena does). */
    static void devices(Application app) {
        leeini.saveset("devID", OWNER, app);
        leeini.saveset("ESC", "cvONOFF/" + OWNER + "/+/est", app);
        leeini.saveset("dev00", "X0" + LIVING + "|@1|@Living|@|@|@3|@2|@0|@0|@0|@0", app);
        // dev01 is a scene record, which placeWidget checks is not offered on the configure
        // screen.
        leeini.saveset("dev01", "X3|@Noche|@" + OWNER + "/" + LIVING + "|@1", app);
        leeini.saveset("dev02", "X0" + ESTUFA + "|@3|@Estufa|@|@|@3|@2|@0|@0|@0|@0", app);
    }

    /** The home screen adds a widget: a new id bound to boton, then its configure screen. */
    Activity place() {
        // The new id is 100 plus the number of ids already bound to boton: the first placement
        // gets 100 and the next 101, even when the first was cancelled, since binding happens
        // before configuration.
        int id = 100 + awm.getAppWidgetIds(new ComponentName(app, boton.class)).length;
        home.bindAppWidgetId(id, new ComponentName(app, boton.class));
        // Same action and id extra the home screen sends, so botonConfigureActivity reads its
        // widget id as it would on a device.
        return phone.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, botonConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /** The user picks a row of the configure screen; gives the widget's id. */
    int choose(Activity configure, int row) {
        ListView list = configure.findViewById(R.id.lstV1);
        // populateItems makes the ListView create its row views, without which getChildAt would
        // return null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        // The id is read back from the configure screen's own intent.
        return configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    String image(int id) {
        ImageView v = home.getViewFor(id).findViewById(R.id.wBoton);
        // Maps the ImageView's drawable back to its resource entry name; the tests treat b1 as on
        // and b0 as off, and b2 is what shows while the state is still loading.
        return app.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    String text(int id) {
        return ((TextView) home.getViewFor(id).findViewById(R.id.txtDesc)).getText().toString();
    }

    /** AWSService as the app starts it for the account, on a phone that made its certificate before: connected. */
    static AWSService aws(Phone phone) {
        // The certificate must exist before AWSService starts; the service is then started with
        // ACTION_START and OWNER as ID, and waited on for up to 30 s.
        phone.certificate();
        phone.app.startService(new Intent(phone.app, AWSService.class).setAction(AWSService.ACTION_START).putExtra("ID", OWNER));
        assertTrue("connected", phone.connected(30000));
        return phone.service(AWSService.class);
    }

    /** The device stand-in's own answer on its local address (HTTP /get): true when on. */
    static boolean livingOn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + LIVING_IP + "/get").openConnection();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            // True only when the first line is exactly ON; a missing line throws, which
            // livingSwitches counts as not yet.
            return r.readLine().equals("ON");
        }
    }

    /**
     * True once the device's answer differs from was, within waitFor's 30 s; any failure to read
     * it counts as not switched yet.
     */
    static boolean livingSwitches(boolean was) throws InterruptedException {
        return waitFor(() -> {
            try {
                return livingOn() != was;
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 30 s and returns false on timeout, so callers wrap it in
        // assertTrue.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** The home screen tells the widget's provider of an update or a removal. */
    void homeScreen(String action, int id) {
        // The broadcast is addressed to boton explicitly and carries the id both alone and as a
        // one-element array; idling the looper afterwards lets the provider finish before the
        // assertions.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, boton.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placeWidget() {
        devices(app);
        Activity cancelled = place();
        ListView list = cancelled.findViewById(R.id.lstV1);
        assertEquals("the two devices, not the scene", 2, list.getAdapter().getCount());
        cancelled.findViewById(R.id.btnCancelar).performClick();
        // Cancelling reports RESULT_CANCELED and stores nothing as devW00.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals("", leeini.retrieveset("devW00", app));

        Activity configure = place();
        int id = choose(configure, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(configure.isFinishing());
        // The first placed widget's topic goes into devW00 and also under its widget id, where
        // loadDevId finds it.
        assertEquals(CMD, leeini.retrieveset("devW00", app));
        assertEquals(CMD, botonConfigureActivity.loadDevId(app, id));
        // txtDesc shows the device id, not its name.
        assertEquals(LIVING, text(id));
        assertEquals("b0", image(id));
        // A third configure screen offers one row, because Living already has a widget.
        assertEquals("the placed device is no longer offered", 1,
                ((ListView) place().findViewById(R.id.lstV1)).getAdapter().getCount());
    }

    @Test
    public void followDevice() throws Exception {
        devices(app);
        int id = choose(place(), 0);
        homeScreen(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        // Before any state is known, an update shows b2 and "Cargando...".
        assertEquals("b2", image(id));
        assertEquals("Cargando...", text(id));

        aws(phone);
        // Once AWSService connects, the device's reply replaces b2, and the image must then match
        // the device's own answer.
        assertTrue("the device's answer to the poll shows", waitFor(() -> !image(id).equals("b2")));
        assertEquals(livingOn() ? "b1" : "b0", image(id));
        assertEquals(LIVING, text(id));
        phone.off();
    }

    @Test
    public void tapWidget() throws Exception {
        devices(app);
        int id = choose(place(), 0);
        AWSService aws = aws(phone);
        boolean was = livingOn();
        assertTrue("the device's state shows", waitFor(() -> image(id).equals(was ? "b1" : "b0")));

        // A tap flips the image at once, before the device has answered.
        home.getViewFor(id).findViewById(R.id.wBoton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(was ? "b0" : "b1", image(id));
        // Robolectric records the service start without running it, so the test takes the intent
        // and hands it to aws.onStartCommand itself.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(AWSService.ACTION_SEND, send.getAction());
        assertEquals(CMD, send.getStringExtra("DESTINO"));
        // VALOR is the target state digit followed by 14 digits, the same shape
        // wdgServicePublishes builds from yyyyMMddHHmmss.
        assertTrue(send.getStringExtra("VALOR").matches((was ? "0" : "1") + "\\d{14}"));
        aws.onStartCommand(send, 0, 3);
        assertTrue("the device switched", livingSwitches(was));
        phone.off();
    }

    @Test
    public void updateJob() throws Exception {
        // Logging in through ingreso is what schedules UpdateJob, as the first pending job.
        Activity login = phone.start(new Intent(app, ingreso.class));
        ((TextView) login.findViewById(R.id.txtEmail)).setText("test@example.com");
        ((TextView) login.findViewById(R.id.pswL)).setText("1234");
        login.findViewById(R.id.btnLogin).performClick();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertTrue("scheduled at login", waitFor(() -> !jobs.getAllPendingJobs().isEmpty()));
        assertEquals(UpdateJob.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        devices(app);
        int id = choose(place(), 0);
        // onStartJob is called with null parameters and, with the account logged in, starts
        // AWSService with ACTION_START and OWNER as ID.
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        job.onStartJob(null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AWSService.ACTION_START, start.getAction());
        assertEquals(OWNER, start.getStringExtra("ID"));

        // With the keyguard reporting restricted input mode, the job stores state "2" for the
        // placed widget.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        job.onStartJob(null);
        assertEquals("2", botonConfigureActivity.loadSTATE(app, id));
    }

    @Test
    public void removeWidget() {
        devices(app);
        int living = choose(place(), 0);
        // Row 0 now gives Estufa, since Living's widget already exists and is no longer offered.
        int estufa = choose(place(), 0);
        String estufaCmd = "cvONOFF/" + OWNER + "/" + ESTUFA + "/cmd";
        assertEquals(estufaCmd, leeini.retrieveset("devW01", app));

        homeScreen(AppWidgetManager.ACTION_APPWIDGET_DELETED, living);
        // Removing the first widget moves Estufa's topic down from devW01 to devW00 and clears
        // everything stored under Living's widget id.
        assertEquals(estufaCmd, leeini.retrieveset("devW00", app));
        assertEquals("", leeini.retrieveset("devW01", app));
        assertEquals("", botonConfigureActivity.loadDevId(app, living));
        assertEquals("", botonConfigureActivity.loadTitlePref(app, living));
        assertEquals("", botonConfigureActivity.loadSTATE(app, living));

        homeScreen(AppWidgetManager.ACTION_APPWIDGET_DELETED, estufa);
        // After the last widget is deleted and the provider is disabled, no devW entry or widget
        // data is left.
        homeScreen(AppWidgetManager.ACTION_APPWIDGET_DISABLED, estufa);
        assertEquals("", leeini.retrieveset("devW00", app));
        assertEquals("", botonConfigureActivity.loadDevId(app, estufa));
    }

    @Test
    public void wdgServicePublishes() throws Exception {
        // Only devID is seeded: wdgService is given no certificate or AWSService here and must
        // switch the device on its own.
        leeini.saveset("devID", OWNER, app);
        boolean was = livingOn();
        // VALOR asks for the opposite of the device's current state, followed by the current time
        // as yyyyMMddHHmmss.
        Intent send = new Intent(app, wdgService.class).setAction(AWSService.ACTION_SEND).putExtra("DESTINO", CMD)
                .putExtra("VALOR", (was ? "0" : "1") + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        Robolectric.buildService(wdgService.class, send).create().startCommand(0, 1);
        assertTrue("the device switched", livingSwitches(was));
    }
}
