package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import com.sdsmdg.harjot.crollerTest.Croller;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The cloud dashboard (mBase with customListAdapter and AWSService) against the stand-ins of stubs/: the seeded
 * devices answer over mosquitto, and a plain client on the broker sees what the app sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")  // a tall phone: every row of the list is on the screen
public class DashboardTest {
    private static final String OWNER = "10000001";                 // stubs/accounts.json: owns the seeded devices
    private static final String SW = "cv-SW24A160E3F101", DIM = "cv-TM24A160E3F102", TERM = "cv-SW24A160E3F103";
    private static final String SHAREE = "19999999";                // an account no device shares with: Q3 changes nothing
    private static final String GONE = "cv-SW24A160E3F1FF";         // no device has it: never answers
    private static byte[] keystore;  // AWSService's certificate: made once through the app, then kept as the phone keeps its files

    private Phone phone;
    private Application app;
    private MqttClient broker;
    private final List<String> sent = new CopyOnWriteArrayList<>();            // "topic payload" the devices were sent
    private final Map<String, String> state = new ConcurrentHashMap<>();       // device id -> its last state message

    /** A device record as config06 stores it (X0; X1 = favourite). */
    private static String device(String kind, String id, int icon, String name) {
        return kind + id + "|@" + icon + "|@" + name + "|@|@|@3|@2|@0|@0|@0|@0";
    }

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        app = phone.app;
        leeini.saveset("devID", OWNER, app);   // logged in, login remembered: the launcher leads to mBase
        leeini.saveset("ingGuarda", "1", app);
        keystore();
        broker = new MqttClient("tcp://127.0.0.1:1883", "dashtest" + System.nanoTime(), new MemoryPersistence());
        broker.connect();
        broker.subscribe("cvONOFF/+/+/cmd", (t, m) -> sent.add(t + " " + new String(m.getPayload(), "ISO-8859-1")));
        broker.subscribe("cvONOFF/+/+/est", (t, m) -> {
            String p = new String(m.getPayload(), "ISO-8859-1");
            if (p.startsWith("0") || p.startsWith("1")) state.put(t.split("/")[2], p);
        });
    }

    @After
    public void tearDown() throws Exception {
        phone.aws().disconnect();
        broker.disconnect();
    }

    /** AWSService keeps its certificate in the phone's files; the first test gets it through the app's service. */
    private void keystore() throws Exception {
        File file = new File(app.getFilesDir(), "iot_keystoreF");
        if (keystore != null) {
            Files.write(file.toPath(), keystore);
            return;
        }
        Intent start = new Intent(app, AWSService.class).setAction(AWSService.ACTION_START).putExtra("ID", OWNER);
        app.startService(start);
        assertTrue("AWSService got its certificate", waitFor(60000, () -> {
            try {
                return AWSIotKeystoreHelper.keystoreContainsAlias("default", app.getFilesDir().getPath(),
                        "iot_keystoreF", "KEYSTORE_PASSWORD_PLACEHOLDER");
            } catch (RuntimeException stillBeingWritten) {
                return false;
            }
        }));
        app.stopService(start);
        phone.run(100);
        keystore = Files.readAllBytes(file.toPath());
    }

    /** Stores the records as dev00, dev01, ... and starts the app from the launcher: it leads to the dashboard. */
    private mBase open(String... records) {
        for (int i = 0; i < records.length; i++) leeini.saveset(String.format("dev%02d", i), records[i], app);
        phone.launch();
        assertTrue(phone.runUntil(mBase.class, 10000) instanceof mBase);
        return (mBase) phone.screen;
    }

    private boolean waitFor(long millis, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; phone.run(100))
            if (done.getAsBoolean()) return true;
        return done.getAsBoolean();
    }

    /** The row of the list on the screen whose name is this, or null. */
    private View row(String name) {
        ListView list = phone.screen.findViewById(R.id.lstV1);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textName);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** A device row that shows its state: not the offline row (cuslno), which has no age label. */
    private View answered(String name) {
        assertTrue(name + " answered", waitFor(15000, () -> row(name) != null && row(name).findViewById(R.id.textAge) != null));
        return row(name);
    }

    private static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private boolean sentTo(String device, String prefix) {
        return sent.stream().anyMatch(s -> s.startsWith("cvONOFF/" + OWNER + "/" + device + "/cmd " + prefix));
    }

    @Test
    public void listShowsSectionsStatesAndOfflineRows() {
        open(device("X1", SW, 1, "Living"), device("X0", TERM, 3, "Estufa"), device("X0", GONE, 4, "Garage"));
        // Favoritos is open with its device, Escenas and Todos are closed.
        View living = answered("Living");
        assertNotNull(row("\u2730 Favoritos"));
        assertNotNull(row("\u2261 Todos"));
        assertTrue(row("Estufa") == null && row("Garage") == null);
        String est = state.get(SW);
        assertEquals(leeini.procHora(est.substring(1, 15)), text(living, R.id.textAge));
        assertEquals(est.charAt(0) == '1' ? R.drawable.b1 : R.drawable.b0, image(living, R.id.myButton));
        assertEquals(est.charAt(15) == '1' ? R.drawable.tmr1b : R.drawable.tmr1, image(living, R.id.tmrBtn));

        row("\u2261 Todos").performClick();
        phone.run(100);
        View estufa = answered("Estufa");
        assertTrue(text(estufa, R.id.txtTerm).endsWith("\u00baC"));
        View garage = row("Garage");
        assertNotNull(garage);
        phone.run(1000);  // the list asked it this second: the same message again in the same second is dropped
        sent.clear();
        garage.findViewById(R.id.myButton).performClick();
        assertEquals("Reconectando...", ShadowToast.getTextOfLatestToast());
        assertTrue("asked again", waitFor(5000, () -> sentTo(GONE, "8")));

        row("\u2261 Todos").performClick();
        phone.run(100);
        assertTrue(row("Estufa") == null && row("Garage") == null);
    }

    /** Presses the button of the dialog in front that says "Si". */
    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run(200);
    }

    /** What the row's switch shows: the device's state. */
    private static boolean on(View row) {
        return image(row, R.id.myButton) == R.drawable.b1;
    }

    @Test
    public void rowButtonSwitchesTheDeviceAndFollowsItsReply() {
        open(device("X1", SW, 1, "Living"), device("X1", TERM, 3, "Estufa"));
        boolean was = on(answered("Living"));
        row("Living").findViewById(R.id.myButton).performClick();
        assertTrue("sent", waitFor(5000, () -> sent.stream().anyMatch(s ->
                s.matches("cvONOFF/" + OWNER + "/" + SW + "/cmd " + (was ? "0" : "1") + "\\d{14}" + OWNER))));
        assertTrue("row follows the device", waitFor(5000, () -> on(row("Living")) != was));
        assertEquals(was ? '0' : '1', state.get(SW).charAt(0));
    }

    @Test
    public void dimmerRowSetsTheLevelAndSwitches() {
        open(device("X1", DIM, 2, "Comedor"), device("X1", SW, 1, "Living"));
        View dim = answered("Comedor");
        Croller dial = dim.findViewById(R.id.croller);
        boolean was = on(dim);
        // A finger on the dial at 6 o'clock: half way.
        float x = dial.getWidth() / 2f, y = dial.getHeight() - 1;
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue("level sent", waitFor(5000, () -> sentTo(DIM, (was ? "1" : "0") + "50")));
        assertTrue("device at 50", waitFor(5000, () -> state.get(DIM).endsWith("@     50")));
        row("Comedor").findViewById(R.id.myButton).performClick();
        assertTrue("switch sent", waitFor(5000, () -> sentTo(DIM, (was ? "0" : "1") + "50")));
        assertTrue("row follows", waitFor(5000, () -> on(row("Comedor")) != was
                && ((Croller) row("Comedor").findViewById(R.id.croller)).getProgress() == 50));
    }

    @Test
    public void sceneRowSendsEachMemberItsCommand() {
        open(device("X0", SW, 1, "Living"), device("X0", TERM, 3, "Estufa"),
                "X3|@Noche|@" + OWNER + "/" + SW + "|@1|@" + OWNER + "/" + TERM + "|@0");
        assertTrue("connected", waitFor(15000, () -> sentTo(TERM, "8")));
        row("\u00a4 Escenas").performClick();
        assertTrue(waitFor(5000, () -> row("Noche") != null));
        sent.clear();
        row("Noche").findViewById(R.id.myButton).performClick();
        assertTrue("both members", waitFor(5000, () -> sentTo(SW, "1") && sentTo(TERM, "0")));
        assertTrue(waitFor(5000, () -> state.get(SW).startsWith("1") && state.get(TERM).startsWith("0")));
    }

    @Test
    public void lockedRowDoesNotSwitchUntilUnlocked() {
        open(device("X1", SW, 1, "Living"), device("X1", TERM, 3, "Estufa"));
        answered("Living").findViewById(R.id.lockBtn).performClick();
        yes();
        assertEquals("1", leeini.retrieveset("ZZ" + SW, app));
        View living = answered("Living");
        assertEquals(R.drawable.lockon, image(living, R.id.lockBtn));
        sent.clear();
        living.findViewById(R.id.myButton).performClick();
        assertEquals("Ten\u00e9s que desbloquear el dispositivo para usarlo.", ShadowToast.getTextOfLatestToast());
        phone.run(500);
        assertFalse(sentTo(SW, "0") || sentTo(SW, "1"));

        living.findViewById(R.id.lockBtn).performClick();
        yes();
        assertEquals("0", leeini.retrieveset("ZZ" + SW, app));
        answered("Living").findViewById(R.id.myButton).performClick();
        assertTrue("switches again", waitFor(5000, () -> sentTo(SW, "0") || sentTo(SW, "1")));
    }

    /** The names of the rows on the screen, in order. */
    private String rows() {
        ListView list = phone.screen.findViewById(R.id.lstV1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            sb.append(text(list.getChildAt(i), R.id.textName)).append('|');
        return sb.toString();
    }

    @Test
    public void favouritesMoveInAndOutOfFavoritos() {
        open(device("X1", SW, 1, "Living"), device("X0", TERM, 3, "Estufa"),
                "X3|@Noche|@" + OWNER + "/" + SW + "|@1");
        answered("Living").findViewById(R.id.favoBtn).performClick();
        yes();
        assertTrue(leeini.retrieveset("dev00", app).startsWith("X0"));
        assertTrue(rows(), rows().startsWith("\u2730 Favoritos|\u00a4 Escenas|\u2261 Todos|"));
        answered("Estufa").findViewById(R.id.favoBtn).performClick();
        yes();
        assertTrue(rows(), rows().startsWith("\u2730 Favoritos|Estufa|\u00a4 Escenas|"));

        row("\u00a4 Escenas").performClick();
        phone.run(200);
        row("Noche").findViewById(R.id.favoBtn).performClick();
        yes();
        assertTrue(leeini.retrieveset("dev02", app).startsWith("X4"));
        assertTrue(rows(), rows().matches("\u2730 Favoritos\\|(Estufa\\|Noche|Noche\\|Estufa)\\|\u00a4 Escenas\\|.*"));
    }

    @Test
    public void deletingASharedDeviceTellsItsOwnerAndASceneGoes() {
        leeini.saveset("devID", SHAREE, app);
        leeini.saveset("ingGuarda", "1", app);
        // A device shared by OWNER, as aceptar stores it (its owner in the fifth field), and a scene of it.
        open("X1" + DIM + "|@2|@Comedor|@|@" + OWNER + "|@3|@2|@0|@0|@0|@0", "X4|@Noche|@" + OWNER + "/" + SW + "|@1");
        answered("Comedor").findViewById(R.id.eraseBtn).performClick();
        yes();
        assertTrue("owner told", waitFor(5000, () -> sentTo(DIM, "Q3" + SHAREE)));
        assertTrue(phone.runUntil(mBase.class, 5000) instanceof mBase);
        assertTrue(leeini.retrieveset("dev00", app).startsWith("X4|@Noche"));
        assertTrue(waitFor(5000, () -> row("Noche") != null && row("Comedor") == null));
        row("Noche").findViewById(R.id.eraseBtn).performClick();
        yes();
        assertEquals("", leeini.retrieveset("dev00", app));
        assertTrue(phone.runUntil(nodisp.class, 5000) instanceof nodisp);
    }
}
