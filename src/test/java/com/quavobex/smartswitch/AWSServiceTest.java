package com.quavobex.smartswitch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * AWSService against the stand-ins of stubs/ (start them first: stubs/start.sh): Cognito and IoT give it a
 * client certificate, mosquitto on 8883 takes it, and the device stand-in answers the switch command.
 */
@RunWith(RobolectricTestRunner.class)
public class AWSServiceTest {
    private static final String OWNER = "10000001";          // account seeded in stubs/accounts.json
    private static final String DEVICE = "cv-SW24A160E3F101"; // stubs/devices.json: a switch owned by OWNER

    private final List<Intent> received = new CopyOnWriteArrayList<>();

    @Test
    public void switchCommandIsAnsweredWithStateBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's networks have no type name, which the service's reconectar reads; a phone's have.
        for (NetworkInfo info : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // What ingreso and mBase store before starting the service.
        leeini.saveset("devID", OWNER, app);
        leeini.saveset("ESC", "cvONOFF/" + OWNER + "/+/est", app);
        IntentFilter filter = new IntentFilter(AWSService.ACTION_MESSAGE);
        filter.addAction(AWSService.ACTION_CONN_GET);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent start = new Intent(app, AWSService.class)
                .setAction(AWSService.ACTION_START).putExtra("ID", OWNER);

        // First start: no key store yet, so the service only gets its certificate (Cognito, IoT).
        ServiceController<AWSService> first =
                Robolectric.buildService(AWSService.class, start).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String dir = app.getFilesDir().getPath();
        assertTrue("key store with the issued certificate", waitFor(() -> {
            try { // AWSService's key store name, alias and password
                return AWSIotKeystoreHelper.keystoreContainsAlias("default", dir, "iot_keystoreF",
                        "KEYSTORE_PASSWORD_PLACEHOLDER");
            } catch (RuntimeException stillBeingWritten) {
                return false;
            }
        }));
        first.destroy();

        // Next start: the key store is there, so it connects to the broker and subscribes to ESC.
        ServiceController<AWSService> second =
                Robolectric.buildService(AWSService.class, start).create().startCommand(0, 2);
        // What bindService hands mBase's ServiceConnection.
        AWSService service = ((AWSService.AWSBinder) second.get().onBind(start)).getService();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("connected", waitFor(() -> received.stream()
                .anyMatch(i -> AWSService.ACTION_CONN_GET.equals(i.getAction()))));

        String on = "1" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + OWNER;
        assertTrue("published", service.send("cvONOFF/" + OWNER + "/" + DEVICE + "/cmd", on));
        String est = "cvONOFF/" + OWNER + "/" + DEVICE + "/est";
        assertTrue("state broadcast from " + est, waitFor(() -> received.stream().anyMatch(i ->
                AWSService.ACTION_MESSAGE.equals(i.getAction()) && est.equals(i.getStringExtra("topic"))
                        && i.getStringExtra("mensaje").startsWith("1"))));
        service.disconnect();
        second.destroy();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }
}
