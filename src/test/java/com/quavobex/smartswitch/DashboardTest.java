/*
 * Tests the cloud dashboard end to end. Each test stores device records, starts the app from the
 * launcher and waits for mBase, then works the rows of its list while a local MQTT broker carries
 * the traffic. setUp logs in OWNER, makes the certificate and subscribes a test client to every
 * cmd and est topic. sent collects each command as "topic payload", and state keeps each device's
 * latest on/off message, keyed by the id from the topic. Rows are found by their textName and read
 * through drawable resource ids, and tests poll phone.until until the app and the devices have
 * answered. tearDown switches the phone off before disconnecting the client.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sdsmdg.harjot.crollerTest.Croller;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud dashboard (mBase, customListAdapter, AWSService) against the stand-ins of stubs/: the seeded devices
 * answer over mosquitto, where a plain client of the test sees what the app sends them and what they answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")  // a tall phone: every row of the list is on the screen
public class DashboardTest {
    private static final String OWNER = "10000001";  // stubs/accounts.json: owns the seeded devices
    private static final String SW = "cv-SW24A160E3F101", DIM = "cv-TM24A160E3F102", TERM = "cv-SW24A160E3F103";
    private static final String GONE = "cv-SW24A160E3F1FF";  // no device has it: never answers
    private static final String SHAREE = "19999999";  // no device shares with it: its Q3 and Q7 change nothing

    private Phone phone;
    private Application app;
    private MqttClient broker;
    private final List<String> sent = new CopyOnWriteArrayList<>();       // "topic payload" sent to the devices
    private final Map<String, String> state = new ConcurrentHashMap<>();  // device id -> its last state message

    /** A device record as config06 stores it (X0; X1 = favourite), or as aceptar does with the sharing owner. */
    private static String device(String kind, String id, String name, String... owner) {
        // The record is kind plus id, icon 1, the name, an empty field, the joined owner ids, then
        // fixed values. For example, device("X1", SW, "Living") gives
        // "X1cv-SW24A160E3F101|@1|@Living|@|@|@3|@2|@0|@0|@0|@0", and with no owner that field
        // stays empty.
        return kind + id + "|@1|@" + name + "|@|@" + String.join("", owner) + "|@3|@2|@0|@0|@0|@0";
    }

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        app = phone.app;
        login(OWNER);
        phone.certificate();
        broker = new MqttClient("tcp://127.0.0.1:1883", "dashtest" + System.nanoTime(), new MemoryPersistence());
        broker.connect();
        // ISO-8859-1 maps each byte to one char, so any payload decodes without replacement
        // characters.
        broker.subscribe("cvONOFF/+/+/cmd", (t, m) -> sent.add(t + " " + new String(m.getPayload(), "ISO-8859-1")));
        broker.subscribe("cvONOFF/+/+/est", (t, m) -> {
            String p = new String(m.getPayload(), "ISO-8859-1");
            // Only payloads starting with 0 or 1 count as states, so queries such as Q5 are
            // skipped. The id is the third segment of cvONOFF/owner/id/est.
            if (p.startsWith("0") || p.startsWith("1")) state.put(t.split("/")[2], p);
        });
    }

    @After
    public void tearDown() throws Exception {
        phone.off();
        broker.disconnect();
    }

    /** Logged in with the login remembered, as ingreso leaves it: the launcher leads to mBase. */
    private void login(String account) {
        leeini.saveset("devID", account, app);
        leeini.saveset("ingGuarda", "1", app);
    }

    /** Stores the records as dev00, dev01, ... and starts the app from the launcher. */
    private mBase open(String... records) {
        for (int i = 0; i < records.length; i++) leeini.saveset(String.format("dev%02d", i), records[i], app);
        // The launcher goes through the app's start screens first, so mBase is given up to 10 s.
        phone.launch();
        assertTrue(phone.runUntil(mBase.class, 10000) instanceof mBase);
        return (mBase) phone.screen;
    }


    private View row(String name) {
        ListView list = phone.screen.findViewById(R.id.lstV1);
        // A screen without lstV1 gives null, the same as a missing row.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.textName).equals(name)) return list.getChildAt(i);
        return null;
    }

    /** The names of the rows on the screen, in order. */
    private String rows() {
        ListView list = phone.screen.findViewById(R.id.lstV1);
        StringBuilder sb = new StringBuilder();
        // Each name is followed by |, as in "✰ Favoritos|Living|¤ Escenas|". A row without
        // textName adds an empty entry.
        for (int i = 0; i < list.getChildCount(); i++) sb.append(text(list.getChildAt(i), R.id.textName)).append('|');
        return sb.toString();
    }

    /** The device's row once it shows its state: not the offline row (cuslno, no age label). */
    private View answered(String name) {
        // The row is looked up again after the wait, because the list may have redrawn its views
        // while polling.
        assertTrue(name, phone.until(() -> row(name) != null && row(name).findViewById(R.id.textAge) != null, 15000));
        return row(name);
    }

    private static int image(View v, int id) {
        // Tests compare this against R.drawable values to learn which image a view shows.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Returns empty for a missing view, so callers need no null checks.
        return t == null ? "" : t.getText().toString();
    }

    private static boolean on(View row) {
        // b1 is the on image, and any other drawable counts as off.
        return image(row, R.id.myButton) == R.drawable.b1;
    }

    private boolean sentTo(String device, String prefix) {
        // Matches the topic and the start of the payload only. Prefix "8" matches any command to
        // that device that begins with 8.
        return sent.stream().anyMatch(s -> s.startsWith("cvONOFF/" + OWNER + "/" + device + "/cmd " + prefix));
    }

    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the app 200 ms to act on the confirmation.
        phone.run(200);
    }

    /** Taps a row's button, or where the row shows "bi" in its place (overlap), bi and the dialog's entry. */
    private void tap(View row, int button, int entry) {
        // Runs the app first so the row's current layout decides which button is visible.
        phone.run(100);
        if (row.findViewById(button).getVisibility() == View.VISIBLE) {
            row.findViewById(button).performClick();
        } else {
            row.findViewById(R.id.bi).performClick();
            ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        }
        phone.run(100);
    }

    @Test
    public void listShowsSectionsStatesAndOfflineRows() {
        open(device("X1", SW, "Living"), device("X0", TERM, "Estufa"), device("X0", GONE, "Garage"));
        View living = answered("Living");  // Favoritos is open, Escenas and Todos are closed
        assertNotNull(row("\u2261 Todos"));
        assertTrue(rows(), rows().startsWith("\u2730 Favoritos|Living|\u00a4 Escenas|"));
        assertTrue(row("Estufa") == null && row("Garage") == null);
        String est = state.get(SW);
        // The row is derived from the device's last state: char 0 is on or off, chars 1 to 14 the
        // timestamp shown as the age, and char 15 the timer image.
        assertEquals(leeini.procHora(est.substring(1, 15)), text(living, R.id.textAge));
        assertEquals(est.charAt(0) == '1' ? R.drawable.b1 : R.drawable.b0, image(living, R.id.myButton));
        assertEquals(est.charAt(15) == '1' ? R.drawable.tmr1b : R.drawable.tmr1, image(living, R.id.tmrBtn));

        row("\u2261 Todos").performClick();
        phone.run(100);
        assertTrue(text(answered("Estufa"), R.id.txtTerm).endsWith("\u00baC"));  // a thermostat
        View garage = row("Garage");
        assertNotNull(garage);
        phone.run(1000);  // the list asked it this second, and a repeat within the second is dropped
        sent.clear();
        // Garage never answers. Its button shows the reconnect toast and sends an 8 command to it
        // again.
        garage.findViewById(R.id.myButton).performClick();
        assertEquals("Reconectando...", ShadowToast.getTextOfLatestToast());
        assertTrue("asked again", phone.until(() -> sentTo(GONE, "8"), 5000));
        row("\u2261 Todos").performClick();
        phone.run(100);
        assertTrue(row("Estufa") == null && row("Garage") == null);
    }

    @Test
    public void rowButtonSwitchesTheDeviceAndFollowsItsReply() {
        open(device("X1", SW, "Living"), device("X1", TERM, "Estufa"));
        boolean was = on(answered("Living"));
        row("Living").findViewById(R.id.myButton).performClick();
        // The payload is the opposite digit, a 14-digit stamp, then the owner. For a switch that
        // was on, it starts with 0 and ends in 10000001.
        assertTrue("sent", phone.until(() -> sent.stream().anyMatch(s ->
                s.matches("cvONOFF/" + OWNER + "/" + SW + "/cmd " + (was ? "0" : "1") + "\\d{14}" + OWNER)), 5000));
        assertTrue("row follows the device", phone.until(() -> on(row("Living")) != was, 5000));
        // The device's own state message must agree with the row.
        assertEquals(was ? '0' : '1', state.get(SW).charAt(0));
    }

    @Test
    public void dimmerRowSetsTheLevelAndSwitches() {
        open(device("X1", DIM, "Comedor"), device("X1", SW, "Living"));
        View dim = answered("Comedor");
        Croller dial = dim.findViewById(R.id.croller);
        boolean was = on(dim);
        float x = dial.getWidth() / 2f, y = dial.getHeight() - 1;  // a finger on the dial at 6 o'clock: half way
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // A level command keeps the current on/off digit before the level, so a dimmer that is off
        // and set halfway sends "050".
        assertTrue("level sent", phone.until(() -> sentTo(DIM, (was ? "1" : "0") + "50"), 5000));
        // The state message ends with the level padded to seven characters after @.
        assertTrue("device at 50", phone.until(() -> state.get(DIM).endsWith("@     50"), 5000));
        row("Comedor").findViewById(R.id.myButton).performClick();
        // Switching flips the digit and keeps 50.
        assertTrue("switch sent", phone.until(() -> sentTo(DIM, (was ? "0" : "1") + "50"), 5000));
        assertTrue("row follows", phone.until(() -> on(row("Comedor")) != was
                && ((Croller) row("Comedor").findViewById(R.id.croller)).getProgress() == 50, 5000));
    }

    @Test
    public void sceneRowSendsEachMemberItsCommand() {
        open(device("X0", SW, "Living"), device("X0", TERM, "Estufa"),
                "X3|@Noche|@" + OWNER + "/" + SW + "|@1|@" + OWNER + "/" + TERM + "|@0");  // as basescena2 stores it
        // A command starting with 8 to TERM shows the app is connected before the scene is used.
        assertTrue("connected", phone.until(() -> sentTo(TERM, "8"), 15000));
        row("\u00a4 Escenas").performClick();
        assertTrue(phone.until(() -> row("Noche") != null, 5000));
        sent.clear();
        row("Noche").findViewById(R.id.myButton).performClick();
        // Each member gets the value stored after its id in the scene record: 1 for SW and 0 for
        // TERM.
        assertTrue("both members", phone.until(() -> sentTo(SW, "1") && sentTo(TERM, "0"), 5000));
        assertTrue(phone.until(() -> state.get(SW).startsWith("1") && state.get(TERM).startsWith("0"), 5000));
    }

    @Test
    public void lockedRowDoesNotSwitchUntilUnlocked() {
        open(device("X1", SW, "Living"), device("X1", TERM, "Estufa"));
        // Where lockBtn is hidden, tap uses the bi dialog's btnDispo entry. ZZ plus the id stores
        // the lock flag, 1 for locked.
        tap(answered("Living"), R.id.lockBtn, R.id.btnDispo);
        yes();
        assertEquals("1", leeini.retrieveset("ZZ" + SW, app));
        View living = answered("Living");
        sent.clear();
        living.findViewById(R.id.myButton).performClick();
        assertEquals("Ten\u00e9s que desbloquear el dispositivo para usarlo.", ShadowToast.getTextOfLatestToast());
        // 500 ms with no 0 or 1 command to SW shows the locked tap sent nothing.
        phone.run(500);
        assertFalse(sentTo(SW, "0") || sentTo(SW, "1"));
        tap(living, R.id.lockBtn, R.id.btnDispo);
        yes();
        assertEquals("0", leeini.retrieveset("ZZ" + SW, app));
        answered("Living").findViewById(R.id.myButton).performClick();
        assertTrue("switches again", phone.until(() -> sentTo(SW, "0") || sentTo(SW, "1"), 5000));
    }

    @Test
    public void favouritesMoveInAndOutOfFavoritos() {
        open(device("X1", SW, "Living"), device("X0", TERM, "Estufa"), "X3|@Noche|@" + OWNER + "/" + SW + "|@1");
        tap(answered("Living"), R.id.favoBtn, R.id.btnEscena);
        yes();
        // Unfavouriting turns dev00's X1 into X0, which leaves Favoritos empty.
        assertTrue(leeini.retrieveset("dev00", app).startsWith("X0"));
        assertTrue(rows(), rows().startsWith("\u2730 Favoritos|\u00a4 Escenas|\u2261 Todos|"));
        tap(answered("Estufa"), R.id.favoBtn, R.id.btnEscena);
        yes();
        assertTrue(rows(), rows().startsWith("\u2730 Favoritos|Estufa|\u00a4 Escenas|"));
        row("\u00a4 Escenas").performClick();
        phone.run(200);
        row("Noche").findViewById(R.id.favoBtn).performClick();
        yes();
        // A scene's favourite mark is its kind: X3 becomes X4.
        assertTrue(leeini.retrieveset("dev02", app).startsWith("X4"));
        // Estufa and Noche may appear in either order.
        assertTrue(rows(), rows().matches("\u2730 Favoritos\\|(Estufa\\|Noche|Noche\\|Estufa)\\|\u00a4 Escenas\\|.*"));
    }

    @Test
    public void favouritePastAnEmptySlot() {
        open(device("X0", SW, "Living"), "", device("X0", TERM, "Estufa"));  // dev01 left empty by an older deletion
        tap(answered("Estufa"), R.id.favoBtn, R.id.btnEscena);
        yes();
        // An empty dev01 between the records must not stop the change from reaching dev02.
        assertTrue(leeini.retrieveset("dev02", app).startsWith("X1" + TERM));
    }

    @Test
    public void deletingASharedDeviceTellsItsOwnerAndASceneGoes() {
        login(SHAREE);
        // As SHAREE, Comedor's record names OWNER as the sharing owner, and Noche is already a
        // favourite scene.
        open(device("X1", DIM, "Comedor", OWNER), device("X1", GONE, "Garage"), "X4|@Noche|@" + OWNER + "/" + SW + "|@1");
        answered("Comedor").findViewById(R.id.eraseBtn).performClick();
        yes();
        // Deleting a shared device publishes Q3 plus the sharee's id to that device.
        assertTrue("owner told", phone.until(() -> sentTo(DIM, "Q3" + SHAREE), 5000));
        assertTrue(phone.until(() -> row("Noche") != null && row("Garage") != null && row("Comedor") == null, 5000));
        // The records close up: Comedor's removal moves the scene from dev02 to dev01.
        assertTrue(leeini.retrieveset("dev01", app).startsWith("X4|@Noche"));
        row("Noche").findViewById(R.id.eraseBtn).performClick();
        yes();
        // Deleting the last record empties dev01 rather than leaving the scene behind.
        assertEquals("", leeini.retrieveset("dev01", app));
        assertTrue(phone.until(() -> row("Noche") == null && row("Garage") != null, 5000));
    }

    @Test
    public void liveMessagesChangeRowsAndRedraw() throws Exception {
        open(device("X1", SW, "Living"), device("X1", TERM, "Estufa"));
        boolean was = on(answered("Living"));
        // Switched through the device's own page on the home network: its state message changes the row.
        URL local = new URL("http://127.0.0.11/cmd?state=" + (was ? "off" : "on"));
        assertEquals(200, ((HttpURLConnection) local.openConnection()).getResponseCode());
        assertTrue("row follows", phone.until(() -> on(row("Living")) != was, 5000));
        String topic = "cvONOFF/" + OWNER + "/" + TERM + "/est";  // what the vendor's side says there
        broker.publish(topic, "Q6".getBytes(), 0, false);  // REFRESCOB
        // Q6 on the device's est topic shows the connection-error toast.
        assertTrue(phone.until(() -> "Error en la conexi\u00f3n de internet, intenta en unos segundos."
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        Activity before = phone.screen;
        // Q5 with the id rebuilds the screen without Estufa and clears its record in dev01.
        broker.publish(topic, ("Q5" + TERM).getBytes(), 0, false);  // the device is gone: REFRESCO
        assertTrue(phone.until(() -> phone.screen != before && row("Living") != null && row("Estufa") == null, 5000));
        assertEquals("", leeini.retrieveset("dev01", app));
    }

    @Test
    public void aLostConnectionLeadsToNoInternetAndItsRetryBack() throws Exception {
        open(device("X1", SW, "Living"));
        answered("Living");
        // A client with the app's client id takes its place on the broker: the app's connection is lost.
        MqttClient taker = new MqttClient("tcp://127.0.0.1:1883", phone.service(AWSService.class).clientId, new MemoryPersistence());
        taker.connect();
        assertTrue(phone.runUntil(noInternet.class, 10000) instanceof noInternet);
        taker.disconnect();
        // Broadcasts sent so far are cleared, so only what follows the retry can satisfy the
        // checks below.
        shadowOf(app).clearBroadcastIntents();
        phone.screen.findViewById(R.id.btnContinuar).performClick();  // try again: connected again
        assertTrue(phone.runUntil(mBase.class, 10000) instanceof mBase);
        assertTrue("connected again", phone.connected(15000));
        boolean was = on(answered("Living"));
        URL local = new URL("http://127.0.0.11/cmd?state=" + (was ? "off" : "on"));  // switched on its own page
        assertEquals(200, ((HttpURLConnection) local.openConnection()).getResponseCode());
        assertTrue("live state again", phone.until(() -> on(row("Living")) != was, 5000));
    }

    @Test
    public void deviceEventsAreKeptAndNotified() {
        leeini.saveset("ntf", "1", app);  // configd: notifications on
        open(device("X1", SW, "Living"), device("X1", TERM, "Estufa"));
        boolean was = on(answered("Living"));
        row("Living").findViewById(R.id.myButton).performClick();  // the device's reply carries its log entry
        NotificationManager bar = app.getSystemService(NotificationManager.class);
        // Exactly one notification is expected from the single tap.
        assertTrue("notified", phone.until(() -> shadowOf(bar).getAllNotifications().size() == 1, 5000));
        String kept = leeini.retrieveset("H" + SW, app);
        // H plus the id keeps the last event as 16 characters, ending with the owner's id.
        assertTrue(kept, kept.length() == 16 && kept.endsWith(OWNER));
        Notification shown = shadowOf(bar).getAllNotifications().get(0);
        assertEquals("Living", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text ends with Apagado or Encendido por App, whichever state the tap produced.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith((was ? "Apagado" : "Encendido") + " por App"));
    }

    /** "topic@@message" in PEN00, PEN01, ... as aceptar queues them, one for each device. */
    private void pending(String message, String... devices) {
        // Messages are stored in the order the devices are given, PEN00 for the first.
        for (int i = 0; i < devices.length; i++)
            leeini.saveset(String.format("PEN%02d", i), "cvONOFF/" + OWNER + "/" + devices[i] + "/cmd@@" + message, app);
    }

    /** The screen runs while the queue goes out, 300 ms apart: the first is sent and the last not yet. */
    private boolean sending() {
        // Requires PEN00 to be empty while PEN03 is still set. This shows the queue drains over
        // time while the screen runs, not all at once.
        return phone.until(() -> leeini.retrieveset("PEN00", app).isEmpty() && !leeini.retrieveset("PEN03", app).isEmpty(), 15000);
    }

    @Test
    public void pendingCommandsAreSentOnceConnected() {
        login(SHAREE);  // aceptar took a shared device: its record, and commands queued for the owner's devices
        pending("Q7" + SHAREE, DIM, SW, TERM, GONE);
        open(device("X1", DIM, "Comedor", OWNER));
        assertTrue("while the screen runs", sending());
        // GONE never answers, yet its command still goes out and its slot is emptied.
        assertTrue("sent", phone.until(() -> sentTo(DIM, "Q7" + SHAREE) && sentTo(GONE, "Q7" + SHAREE), 15000));
        assertEquals("", leeini.retrieveset("PEN00", app));
        assertEquals("", leeini.retrieveset("PEN03", app));
    }

    @Test
    public void withoutDevicesNodispSendsPendingAndContinuarLeadsToAceptar() {
        login(SHAREE);  // aceptar refused shared devices: no record, and commands queued for the owner's devices
        pending("Q3" + SHAREE, DIM, SW, TERM, GONE);
        phone.launch();
        assertTrue(phone.runUntil(nodisp.class, 10000) instanceof nodisp);
        assertTrue("while the screen runs", sending());
        assertTrue("sent", phone.until(() -> sentTo(DIM, "Q3" + SHAREE) && sentTo(GONE, "Q3" + SHAREE), 15000));
        assertEquals("", leeini.retrieveset("PEN00", app));
        assertEquals("", leeini.retrieveset("PEN03", app));
        phone.screen.findViewById(R.id.btnContinuar5).performClick();
        // peekNextStartedActivity leaves the intent queued.
        assertEquals(aceptar.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nodispKeepsPendingUntilItsServiceIsBound() {
        login(SHAREE);
        pending("Q3" + SHAREE, DIM);
        // Making the binding unable to connect leaves nodisp without its service.
        shadowOf(app).declareActionUnbindable(AWSService.ACTION_START);  // its binding has not connected yet
        phone.start(new Intent(app, nodisp.class));
        app.sendBroadcast(new Intent(AWSService.ACTION_CONN_GET));  // the running service connected again
        phone.run(500);
        assertTrue(phone.screen instanceof nodisp);
        // A connected broadcast alone must not drain the queue, so PEN00 keeps its command.
        assertFalse(leeini.retrieveset("PEN00", app).isEmpty());
    }

    @Test
    public void addDialogLeadsToAceptarAndBasescenaAndHelpOpensAtUso() {
        mBase base = open(device("X1", SW, "Living"));
        base.findViewById(R.id.btnAyuda).performClick();
        WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.wvText);
        // Help loads help.htm at its #uso anchor.
        assertEquals("file:///android_asset/help.htm#uso", shadowOf(help).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        base.findViewById(R.id.btnConfig).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEscena).performClick();
        assertTrue(phone.runUntil(basescena.class, 5000) instanceof basescena);
        phone.start(new Intent(app, mBase.class));
        phone.screen.findViewById(R.id.btnConfig).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDispo).performClick();
        // The + dialog's device entry leads to aceptar.
        assertEquals(aceptar.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
    }
}
