package com.quavobex.smartswitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone's part of Android under Robolectric: on Wi-Fi, it grants the manifest's normal permissions as an
 * install does, starts the activities and services the app asks for, runs the app's clock and reads the screen.
 */
public class Phone {
    /**
     * Robolectric's application for the running test: permissions, settings and files start fresh
     * in each test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity screen;
    private ActivityController<? extends Activity> front;
    /**
     * Activities started and not yet ended; off() ends every one of them.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * One controller per service class name; a stopped service's controller is replaced by a new
     * one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Names whose current instance has had onCreate; service() creates an instance only when its
     * name is missing here.
     */
    private final Set<String> created = new HashSet<>();
    /**
     * Every instance ever built, replaced ones included, so off() can disconnect MQTT on all of
     * them.
     */
    private final List<Service> made = new ArrayList<>();
    /**
     * What ActivityManager reports running; services() hands it over again after each change.
     */
    private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

    /** Android asks the user for these at run time; an install grants the manifest's others. */
    static final Set<String> DANGEROUS = Set.of(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS);

    public Phone() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Dangerous permissions stay ungranted, so a test grants them as a user would.
            for (String name : info.requestedPermissions)
                if (!DANGEROUS.contains(name)) shadowOf(app).grantPermissions(name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        wifi(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);  // location on, with a fix where stubs/devices.json's devices are
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        here.setTime(System.currentTimeMillis());
        location(here);
        // Downloads in external storage, as on a phone (Robolectric puts them apart)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Registered before any bind, so bindService from the first screen already gets this
        // binder.
        instance(AWSService.class);  // the one service the app binds
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** A new instance of the service, not yet created; each client that binds it gets its binder. */
    private void instance(Class<? extends Service> cls) {
        // The instance is built now but gets onCreate only through service().
        ServiceController<? extends Service> c = Robolectric.buildService(cls);
        services.put(cls.getName(), c);
        made.add(c.get());
        // The new instance is not created, so the next start or bind creates it.
        created.remove(cls.getName());
        // The binder comes from onBind before onCreate, and every bindService of this component
        // gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), c.get().onBind(null));
    }

    /** The app's service of that class as Android runs it: created once, when first started or bound. */
    public <T extends Service> T service(Class<T> cls) {
        if (!services.containsKey(cls.getName())) instance(cls);
        ServiceController<? extends Service> c = services.get(cls.getName());
        // Set.add is true only once per instance, so onCreate runs once.
        if (created.add(cls.getName())) c.create();
        return cls.cast(c.get());
    }

    /**
     * Turns the phone off: its screens and services end, and AWSService's MQTT connections with them, as when its
     * process dies; a certificate or a connection still being made is waited for first.
     */
    public void off() {
        // end() always returns true, so this ends and drops every activity; destroyed ones are
        // just dropped.
        started.removeIf(c -> c.get().isDestroyed() || end(c));
        // Waits up to 30 s, checking every 50 ms, so no certificate or connection thread outlives
        // the test; an interrupt stops the wait.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && connecting(); ) {
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        // Only instances that have an mqttManager are disconnected.
        for (Service s : made) if (s instanceof AWSService && ((AWSService) s).mqttManager != null) ((AWSService) s).disconnect();
        for (String name : created) services.get(name).destroy();
        created.clear();
    }

    /** Whether AWSService's thread that gets a certificate runs, or an MQTT connection is being made (paho's thread). */
    private static boolean connecting() {
        // Java names anonymous classes by their order in the file, so the certificate thread stays
        // "AWSService$1" only while it is AWSService's first anonymous class.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().startsWith("MQTT Con")
                || Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(AWSService.class.getName() + "$1")));
    }

    /**
     * Hands the app's stopService, stopSelf and startService calls to its services; the started ones are reported
     * running.
     */
    @SuppressWarnings("unchecked")
    private void services() {
        List<String> stopped = new ArrayList<>();
        // Drained, so each stopService intent counts once.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        for (String name : created) {
            ShadowService s = shadowOf(services.get(name).get());
            if (s.isStoppedBySelf()) stopped.add(name);
            // Robolectric's private field name; without the reset one stopSelf would count as a
            // stop on every pass.
            ReflectionHelpers.setField(s, "selfStopped", false);  // taken, as a stopService intent is
        }
        // Android destroys a stopped service that no client is bound to: it is no longer running, and the next start or
        // bind makes another. One stopped while a client is bound runs on here (Android ends it once that client unbinds).
        if (shadowOf(app).getBoundServiceConnections().isEmpty()) {
            for (String name : stopped) {
                running.removeIf(r -> r.service.getClassName().equals(name));
                // A stop for a service never created only removes it from the running list.
                if (!created.contains(name)) continue;
                ServiceController<? extends Service> c = services.get(name);
                c.destroy();
                // Replaced by a fresh, uncreated instance, with its own binder for the next bind.
                instance(c.get().getClass());
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName name = i.getComponent();
            // Starts without a component, or for other packages, are dropped.
            if (name == null || !name.getPackageName().equals(app.getPackageName())) continue;
            try {
                // Every start gets flags 0 and start id 1.
                service((Class<? extends Service>) Class.forName(name.getClassName())).onStartCommand(i, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Android hands a receiver the sticky connectivity broadcast once it registers; here after the first start.
            if (running.stream().noneMatch(r -> r.service.equals(name)))
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Removed and added again, so the list holds one entry per service.
            running.removeIf(r -> r.service.equals(name));
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            running.add(info);
        }
        // A bound client makes AWSService created, as a bind that auto-creates does; no other
        // service is created this way.
        if (!shadowOf(app).getBoundServiceConnections().isEmpty()) service(AWSService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Static, so it outlives the per-test application and its files directory.
     */
    private static byte[] keystore;  // AWSService's IoT key store, made once in this JVM

    /**
     * Spares a test AWSService's first start, which gets the IoT certificate, saves it and connects (AWSServiceTest):
     * made once in this JVM, that connection ended; each phone gets a copy of the key store, so the app's start connects.
     */
    public void certificate() {
        // The file AWSService keeps its key store in; renaming it there breaks the copy.
        File file = new File(app.getFilesDir(), "iot_keystoreF");
        try {
            if (keystore == null) {
                // onStartCommand is called directly, not through services(), so the connectivity
                // broadcast below is sent by hand.
                service(AWSService.class).onStartCommand(new Intent(app, AWSService.class)
                        .setAction(AWSService.ACTION_START).putExtra("ID", "certificate"), 0, 1);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                // Allows up to 60 s for the certificate and the first connection.
                if (!connected(60000)) throw new IllegalStateException("no certificate");
                keystore = Files.readAllBytes(file.toPath());
                // Disconnected, destroyed and replaced, so the test's own start creates a new
                // instance that connects with the copied store.
                service(AWSService.class).disconnect();
                services.get(AWSService.class.getName()).destroy();
                instance(AWSService.class);
                // Otherwise this ACTION_CONN_GET would satisfy the test's next connected() at
                // once.
                shadowOf(app).clearBroadcastIntents();
            } else {
                Files.write(file.toPath(), keystore);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs until AWSService tells the app it is connected (its ACTION_CONN_GET broadcast), or the time is up. */
    public boolean connected(long millis) {
        // Any ACTION_CONN_GET sent since the broadcasts were last cleared counts, an earlier one
        // included.
        return until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AWSService.ACTION_CONN_GET.equals(i.getAction())), millis);
    }

    /** Joins the phone to its Wi-Fi, or takes it off, as the connectivity service reports it. */
    public void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 0, available whether on or off; only the state changes.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance leaves the type name null, as Robolectric's mobile network has it.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Off: no active network at all.
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        for (NetworkInfo info : cm.getAllNetworkInfo())  // a phone's networks have type names; Robolectric's mobile one none
            if (info.getTypeName() == null) ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
    }

    /** The phone's last known location, as Android's location service reports it; null: it has none. */
    public void location(Location where) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, where);
    }

    /** Gives the phone this IPv4 address on its Wi-Fi, as the Wi-Fi service reports it. */
    public void wifiAddress(String ip) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            // A literal address is parsed with no lookup; a string that does not parse throws
            // IllegalArgumentException.
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Taps the launcher icon: the MAIN/LAUNCHER activity that the manifest declares. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity as Android does: the one in front pauses first, and stops once the new one shows. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            // The intent must name its component; an implicit one fails here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> before = front;
            if (before != null) before.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            services();  // a service started in onCreate is running before onResume, as on Android
            // An activity that finishes in onCreate goes straight to onDestroy, and the one before resumes.
            if (c.get().isFinishing()) {
                // The finished activity never enters started, and front and screen stay as they
                // were.
                if (before != null) before.resume();
                return c.destroy().get();
            }
            // Visible before the one behind it stops, as Android orders it.
            c.start().postCreate(null).resume().visible().topActivityResumed(true);
            if (before != null) before.stop();
            started.add(c);
            front = c;
            screen = c.get();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android ends an activity that finished: paused and stopped if it was in front, then destroyed. */
    private boolean end(ActivityController<? extends Activity> c) {
        if (c == front) {
            c.pause().stop();
            front = null;
        }
        c.destroy();
        return true;
    }

    /** Lets the app run for the given time (its clock and its threads), starting what it asks for and ending what finishes. */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advances the app's clock 50 ms per pass while its own threads run in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            started.removeIf(c -> c.get().isFinishing() && end(c));
            services();
            // At most one activity per pass; a started one loops again at once, skipping the
            // sleep.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
                continue;
            }
            // Sleeps so the app's threads get time; an interrupt ends the run early.
            try { Thread.sleep(20); } catch (InterruptedException e) { return screen; }
        } while (System.currentTimeMillis() < end);
        return screen;
    }

    /** Runs until the screen in front is of the given class, or the time is up. */
    public Activity runUntil(Class<? extends Activity> cls, long millis) {
        until(() -> cls.isInstance(screen), millis);
        return screen;
    }

    /** Runs until the condition holds, or the time is up; says whether it holds. */
    public boolean until(BooleanSupplier done, long millis) {
        // Checks before each 100 ms run, so it can overrun the time by about one run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; run(100))
            if (done.getAsBoolean()) return true;
        // One last check, so with 0 ms the condition is checked once without running.
        return done.getAsBoolean();
    }

    /** The texts a person sees on the screen in front. */
    public String texts() {
        // Only the activity's window; dialogs have windows of their own and are not read.
        return screen == null ? "" : texts(screen.getWindow().getDecorView());
    }

    /** The texts a person sees in that view. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        // Texts joined by " | "; trim leaves the last bar: "Living | Estufa |".
        return sb.toString().trim();
    }

    private static void texts(View v, StringBuilder sb) {
        // A hidden or gone view hides everything inside it.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only the text itself; empty views and hints add nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
