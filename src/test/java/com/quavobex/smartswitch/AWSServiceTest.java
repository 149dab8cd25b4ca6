package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AWSService on a brand-new user's first run, against the stand-ins of stubs/: Cognito and IoT give it a
 * client certificate, mosquitto on 8883 takes it, and the device stand-in publishes its state; and its connection
 * when the network goes and comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AWSServiceTest {
    private static final String OWNER = "10000001";           // stubs/accounts.json: test@example.com
    private static final String DEVICE = "cv-SW24A160E3F101"; // stubs/devices.json: its switch Living

    private final Phone phone = new Phone();  // no Phone.certificate(): no IoT key store on this phone

    @After
    public void off() {
        phone.off();
    }

    /**
     * The Living row shows drawable b1 when the switch is on, and any other image counts as off.
     */
    private boolean rowOn() {
        ImageView button = ScenesTest.row(phone, "Living").findViewById(R.id.myButton);
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.b1;
    }

    @Test
    public void firstRunGetsItsCertificateAndConnectsInTheSameRun() throws Exception {
        phone.app.getSharedPreferences("IOT01" + OWNER, 0).edit()  // the account's device on this phone, as config06 left it
                .putString("dev00", "X1" + DEVICE + "|@1|@Living|@|@|@3|@2|@0|@0|@0|@0").commit();
        phone.launch();
        // With no saved login, a fresh start lands on ingreso.
        assertTrue(phone.runUntil(ingreso.class, 5000) instanceof ingreso);
        ((EditText) phone.screen.findViewById(R.id.txtEmail)).setText("test@example.com");
        ((EditText) phone.screen.findViewById(R.id.pswL)).setText("1234");
        ((CheckBox) phone.screen.findViewById(R.id.chkData)).setChecked(true);  // Recordarme
        phone.screen.findViewById(R.id.btnLogin).performClick();
        assertTrue(phone.runUntil(mBase.class, 15000) instanceof mBase);
        // The 60 s allow for getting the certificate from Cognito and IoT before the connection to
        // the broker.
        assertTrue("connected", phone.connected(60000));

        boolean was = ScenesTest.on("127.0.0.11");  // switched on its own page: its state message reaches the row
        // Flips the state whichever way it was, so the row must change for the test to pass.
        URL local = new URL("http://127.0.0.11/cmd?state=" + (was ? "off" : "on"));
        assertEquals(200, ((HttpURLConnection) local.openConnection()).getResponseCode());
        assertTrue("row follows the device", phone.until(() -> rowOn() != was, 10000));
    }

    /** The phone's networks (Wi-Fi, mobile) stay listed, all connected or all not, and Android says so. */
    private void online(boolean on) {
        for (NetworkInfo network : phone.app.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            shadowOf(network).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Changing the status sends nothing by itself. This broadcast is what tells the app's
        // receivers.
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aConnectionLostWhileOfflineComesBackWithTheNetwork() throws Exception {
        // This test starts with a certificate, so only the behaviour on network changes is under
        // test.
        phone.certificate();
        // devID and ESC are set as a login leaves them, so no login screen is needed.
        leeini.saveset("devID", OWNER, phone.app);
        leeini.saveset("ESC", "cvONOFF/" + OWNER + "/+/est", phone.app);
        phone.start(new Intent(phone.app, comparte.class));  // a screen that starts and binds the service
        assertTrue("connected", phone.connected(20000));
        // Cleared so only broadcasts sent after this point are counted.
        shadowOf(phone.app).clearBroadcastIntents();
        online(false);  // the service drops its connection and makes a new one
        assertTrue(phone.connected(20000));
        shadowOf(phone.app).clearBroadcastIntents();
        // which fails while offline: here a client with the service's client id takes its place on the broker
        MqttClient taker = new MqttClient("tcp://127.0.0.1:1883", phone.service(AWSService.class).clientId, new MemoryPersistence());
        taker.connect();
        assertTrue("lost", phone.until(() -> shadowOf(phone.app).getBroadcastIntents().stream()
                .anyMatch(i -> AWSService.ACTION_CONN_LOST.equals(i.getAction())), 10000));
        // Frees the client id so the service can connect again once the network is back.
        taker.disconnect();
        shadowOf(phone.app).clearBroadcastIntents();
        online(true);
        assertTrue("connected again", phone.connected(15000));
    }
}
