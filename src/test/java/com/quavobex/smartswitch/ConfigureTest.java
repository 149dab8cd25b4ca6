package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Configuring a device (config08, config09), its information (luna), sharing from config08 and the
 * app's settings (configd), against the broker and the device stand-in of stubs/ (start them first).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    private static final String OWNER = "10000001";           // stubs/accounts.json, owns the seeded devices
    private static final String LIVING = "cv-SW24A160E3F101";  // stubs/devices.json: a switch
    private static final String DIMMER = "cv-TM24A160E3F102";  // a dimmer with an update offered
    private static final String ESTUFA = "cv-SW24A160E3F103";  // a switch with a thermometer (22.5)

    /**
     * JUnit creates a new instance of the class for each test method, so every test gets its own
     * Phone.
     */
    private final Phone phone = new Phone();
    /** What passes the broker on the devices' topics: "topic payload". */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    /**
     * Set only by connected. It stays null in tests that never call it, hence the check in close.
     */
    private MqttClient broker;
    /**
     * The running AWSService, through which a test publishes as the app does.
     */
    private AWSService service;

    @After
    public void close() throws Exception {
        if (broker != null) broker.disconnect();
        phone.off();
    }

    @Test
    public void configuringADeviceSendsItsSettingsAndShowsTheNewNameAndIcon() throws Exception {
        // The suffix changes with each run, so the row found later cannot be one left over from an
        // earlier run.
        String name = "Luz " + System.currentTimeMillis() % 100000;
        loggedInWith(record(LIVING, 1, "Living"));
        connected();
        phone.start(new Intent(phone.app, mBase.class));
        assertTrue("row of the device", phone.until(() -> row("Living") != null, 10000));
        row("Living").findViewById(R.id.configBtn).performClick();
        Activity c = phone.runUntil(config08.class, 3000);
        ((EditText) c.findViewById(R.id.pss1)).setText(name);
        ((Spinner) c.findViewById(R.id.spTipo)).setSelection(1);          // Pulsador
        // Processes spTipo's posted selection before the next spinners are set.
        phone.run(200);
        ((Spinner) c.findViewById(R.id.spTipoF)).setSelection(1);         // Normal Cerrado: mode 6
        ((NumberPicker) c.findViewById(R.id.txtSeg)).setValue(2);
        ((NumberPicker) c.findViewById(R.id.txtSegD)).setValue(5);
        ((Spinner) c.findViewById(R.id.spBoton)).setSelection(2);
        c.findViewById(R.id.i7).performClick();
        c.findViewById(R.id.btnGrabar).performClick();

        // The raw offset is divided to whole hours, truncated toward zero: -10800000 / 3600000
        // gives -3.
        String tz = String.valueOf(TimeZone.getDefault().getRawOffset() / 3600000);
        // After mode 6 and the hour offset come the two pickers joined as 2.5, spBoton's position
        // 2, icon 7, the name and the id.
        String z = "cvONOFF/" + OWNER + "/" + LIVING + "/cmd Z0|:6|:" + tz + "|:2.5|:2|:7|:" + name + "|:" + LIVING;
        assertTrue("published " + z + " in " + commands, phone.until(() -> commands.contains(z), 10000));
        // The stored record is rewritten with icon 7, the new name, mode 6, the offset, 2.5 and 2.
        assertEquals("X0" + LIVING + "|@7|@" + name + "|@|@|@3|@6|@" + tz + "|@2.5|@2|@0",
                leeini.retrieveset("dev00", phone.app));
        assertTrue("back on the list with the new name", phone.until(() -> phone.screen instanceof mBase && row(name) != null, 10000));
        ImageView icon = row(name).findViewById(R.id.IMG1);
        // getCreatedFromResId names the drawable resource the row's icon was loaded from.
        assertEquals(R.drawable.i7, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelHomeAndBackArrowChangeNothing() {
        String dev = record(LIVING, 1, "Living");
        loggedInWith(dev);
        leeini.saveset("ntf", "1", phone.app);
        // Every exit must finish config08 toward mBase. dev00 must still equal the exact string
        // written before, even though the name and icon were edited.
        for (int button : new int[]{R.id.btnCancelar, R.id.btnHome, R.id.aLeft}) {
            Activity c = phone.start(new Intent(phone.app, config08.class).putExtra("dispID", LIVING));
            ((EditText) c.findViewById(R.id.pss1)).setText("Otro");
            c.findViewById(R.id.i3).performClick();
            c.findViewById(button).performClick();
            assertLeftFor(mBase.class);
            assertEquals(dev, leeini.retrieveset("dev00", phone.app));
        }
        // The same check for configd's two exits: ntf stays 1 and chkLocal is never written.
        for (int button : new int[]{R.id.btnCancelar, R.id.aLeft}) {
            Activity d = phone.start(new Intent(phone.app, configd.class));
            ((CheckBox) d.findViewById(R.id.chkNoti)).setChecked(false);
            ((CheckBox) d.findViewById(R.id.chkLocal)).setChecked(true);
            d.findViewById(button).performClick();
            assertLeftFor(mBase.class);
            assertEquals("1", leeini.retrieveset("ntf", phone.app));
            // An empty value means chkLocal was never saved, not saved as 0.
            assertEquals("", leeini.retrieveset("chkLocal", phone.app));
        }
    }

    @Test
    public void configuringEndedBeforeTheSendLeavesNothingBehind() {
        loggedInWith(record(LIVING, 1, "Living"));
        // The stored CMD gives config09 a command waiting to be sent.
        leeini.saveset("CMD", "0|:2|:-3|:0|:0|:1|:Living|:" + LIVING, phone.app);
        ActivityController<config09> c = Robolectric.buildActivity(config09.class).setup();
        shadowOf(Looper.getMainLooper()).idle();  // bound; the service is not connected, so nothing is sent
        c.destroy();                              // a rotation
        // After destroy, no service binding and no ACTION_CONN_GET receiver may remain.
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent(AWSService.ACTION_CONN_GET)).isEmpty());
    }

    @Test
    public void deviceInformationShowsTheDevicesReplyAndOffersItsUpdate() throws Exception {
        loggedInWith(record(DIMMER, 2, "Dimmer comedor"));
        connected();
        Activity c = phone.start(new Intent(phone.app, config08.class).putExtra("dispID", DIMMER));
        c.findViewById(R.id.btnLuna).performClick();
        Activity l = phone.runUntil(luna.class, 3000);
        TextView version = l.findViewById(R.id.txtVERSION);
        assertTrue("reply shown", phone.until(() -> version.getText().toString().startsWith("Version: "), 10000));
        // Q5 to the dimmer is luna's query. Its reply fills in the version, the sun times and the
        // moon image.
        assertTrue(commands.contains("cvONOFF/" + OWNER + "/" + DIMMER + "/cmd Q5"));
        assertTrue(((TextView) l.findViewById(R.id.salida)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // puesta may end with one space, while salida is plain hh:mm:ss.
        assertTrue(((TextView) l.findViewById(R.id.puesta)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d ?"));
        int moon = shadowOf(((ImageView) l.findViewById(R.id.i9)).getDrawable()).getCreatedFromResId();
        // The moon drawable is found by name, moon00 to moon39.
        assertTrue(l.getResources().getResourceEntryName(moon).matches("moon[0-3]\\d"));
        assertEquals("SmartSwitch  Dimmer - Ventilador", ((TextView) l.findViewById(R.id.txtTIPO)).getText().toString());
        // The seed offers 01.04.00 to a device on 01.03.00; once installed (an earlier run), none is offered.
        View refresh = l.findViewById(R.id.btnRefre);
        // The branch follows the version the device reports, which an earlier run of this test may
        // already have raised.
        if (version.getText().toString().equals("Version: 01.03.00")) {
            assertEquals(View.VISIBLE, refresh.getVisibility());
            refresh.performClick();
            assertTrue("F published", phone.until(() -> commands.contains("cvONOFF/" + OWNER + "/" + DIMMER + "/cmd F"), 10000));
            assertTrue(phone.runUntil(mBase.class, 3000) instanceof mBase);
        } else {
            assertEquals("Version: 01.04.00", version.getText().toString());
            assertEquals(View.GONE, refresh.getVisibility());
        }
    }

    @Test
    public void shareOpensTheSharesOfThatDevice() throws Exception {
        loggedInWith(record(DIMMER, 2, "Dimmer comedor"));
        connected();
        Activity c = phone.start(new Intent(phone.app, config08.class).putExtra("dispID", DIMMER));
        c.findViewById(R.id.btnShare).performClick();
        assertTrue(phone.runUntil(basecompa.class, 3000) instanceof basecompa);
        // Q4 asks that device for its shares.
        assertTrue("asks that device for its shares",
                phone.until(() -> commands.contains("cvONOFF/" + OWNER + "/" + DIMMER + "/cmd Q4"), 10000));
    }

    @Test
    public void settingsChooseNotificationsLocalModeAndTheHeaderThermometer() throws Exception {
        loggedInWith(record(LIVING, 1, "Living"), record(ESTUFA, 3, "Estufa"));
        connected();
        // mBase stores Estufa's reading under estD01H; a repeated report of the same state clears it again
        // (guardaY), so the test keeps what was stored and puts it back for the settings to read.
        List<String> stored = new CopyOnWriteArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener storing = (p, key) -> {
            // Only writes that contain 22.5 are kept, so a cleared or empty write to estD01H is
            // ignored.
            if ("estD01H".equals(key) && p.getString(key, "").contains("22.5")) stored.add(p.getString(key, ""));
        };
        // The listener goes on the account's preferences file, where it sees mBase's writes.
        SharedPreferences prefs = phone.app.getSharedPreferences("IOT01" + OWNER, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(storing);
        phone.start(new Intent(phone.app, mBase.class));
        assertTrue("Estufa's reading", phone.until(() -> !stored.isEmpty(), 10000));
        prefs.unregisterOnSharedPreferenceChangeListener(storing);
        leeini.saveset("estD01H", stored.get(0), phone.app);
        phone.screen.findViewById(R.id.btnEsce).performClick();
        Activity d = phone.runUntil(configd.class, 3000);
        Spinner devs = d.findViewById(R.id.spDevs);
        assertEquals(1, devs.getCount());                            // only devices with a reading
        assertEquals("Estufa", devs.getItemAtPosition(0));
        ((CheckBox) d.findViewById(R.id.chkNoti)).setChecked(true);
        d.findViewById(R.id.btnGrabar).performClick();
        // baseTempe takes the id of the only listed device, and an unchecked chkLocal is saved as
        // "0".
        assertEquals(ESTUFA, leeini.retrieveset("baseTempe", phone.app));
        assertEquals("0", leeini.retrieveset("chkLocal", phone.app));
        assertTrue(phone.runUntil(mBase.class, 3000) instanceof mBase);
        assertTrue("header temperature", phone.until(() ->
                ((TextView) phone.screen.findViewById(R.id.temperatura)).getText().toString().equals("22.5\u00baC"), 10000));

        // Notifications on: a switch of a device shows one (both commands: one of them changes its state).
        String topic = "cvONOFF/" + OWNER + "/" + LIVING + "/cmd";
        // An off and an on command are sent, each with a yyyyMMddHHmmss stamp and the owner.
        // Whatever state the switch is in, one of them changes it.
        service.send(topic, "0" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + OWNER);
        service.send(topic, "1" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + OWNER);
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("notification", phone.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));

        // Local mode on: saved, and the app looks for its devices on the local network.
        d = phone.start(new Intent(phone.app, configd.class));
        assertTrue(((CheckBox) d.findViewById(R.id.chkNoti)).isChecked());
        ((CheckBox) d.findViewById(R.id.chkLocal)).setChecked(true);
        d.findViewById(R.id.btnGrabar).performClick();
        assertEquals("1", leeini.retrieveset("chkLocal", phone.app));
        // With local mode on, configd leaves for espera instead of mBase.
        assertLeftFor(espera.class);
    }

    @Test
    public void settingsKeepTheStoredBaseDevice() {
        loggedInWith(record(LIVING, 1, "Living"), record(ESTUFA, 3, "Estufa"));
        String[] ids = {LIVING, ESTUFA};
        for (int i = 0; i < ids.length; i++) {  // both with a reading, as mBase stores them
            leeini.saveset("estD0" + i, ids[i], phone.app);
            // Each device gets an estD0<i> entry and a reading of 21.0, so configd lists both.
            leeini.putVal(phone.app, ids[i], 1, 0, 1, "0", "21.0", "", "");
        }
        leeini.saveset("baseTempe", ESTUFA, phone.app);
        Activity d = phone.start(new Intent(phone.app, configd.class));
        // Saving without touching the spinner must keep ESTUFA rather than switch to another
        // listed device.
        d.findViewById(R.id.btnGrabar).performClick();
        assertEquals(ESTUFA, leeini.retrieveset("baseTempe", phone.app));
    }

    /** What login (ingreso) and adding devices (config06) leave stored: the account and each device's record. */
    private void loggedInWith(String... records) {
        leeini.saveset("devID", OWNER, phone.app);
        leeini.saveset("ESC", "cvONOFF/" + OWNER + "/+/est", phone.app);
        // Records go to dev00, dev01, ... in argument order.
        for (int i = 0; i < records.length; i++) leeini.saveset(String.format("dev%02d", i), records[i], phone.app);
    }

    private static String record(String id, int icon, String name) {
        // X0 plus the id, then the icon and the name. The remaining fields are fixed: for example,
        // record(LIVING, 1, "Living") ends in |@3|@2|@-3|@0|@0|@0.
        return "X0" + id + "|@" + icon + "|@" + name + "|@|@|@3|@2|@-3|@0|@0|@0";
    }

    /**
     * The app's AWSService running and connected, as after the app's first start made its certificate; and a
     * listener on the broker for what the app and the devices publish.
     */
    private void connected() throws Exception {
        // A broker drops an older client that connects with the same id, so the listener uses a
        // unique id to leave the app's session alone.
        broker = new MqttClient("tcp://127.0.0.1:1883", "conf-test-" + System.nanoTime(), new MemoryPersistence());
        broker.connect();
        broker.subscribe("cvONOFF/#", (t, m) -> commands.add(t + " " + new String(m.getPayload())));
        phone.certificate();
        phone.app.startService(new Intent(phone.app, AWSService.class).setAction(AWSService.ACTION_START).putExtra("ID", OWNER));
        assertTrue("connected", phone.connected(20000));
        service = phone.service(AWSService.class);
    }


    /** The row of mBase's list that shows the given name, or null. */
    private View row(String name) {
        // Returns null on any other screen, so polls can keep calling it while the app moves
        // between activities.
        if (!(phone.screen instanceof mBase)) return null;
        ListView list = phone.screen.findViewById(R.id.lstV1);
        // Only attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textName);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    private void assertLeftFor(Class<? extends Activity> next) {
        assertTrue(phone.screen.isFinishing());
        // getNextStartedActivity consumes the intent. When nothing was started, i is null and the
        // next line throws.
        Intent i = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(next.getName(), i.getComponent().getClassName());
    }
}
