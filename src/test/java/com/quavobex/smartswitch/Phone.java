package com.quavobex.smartswitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's part of Android under Robolectric: on Wi-Fi, it grants the manifest's normal permissions as an
 * install does, starts the activities the app asks for, runs the app's clock and reads the screen.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity screen;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final List<Activity> gone = new ArrayList<>();
    /** AWSService, the service the app starts and binds, as Android runs it (a new one after each destroy). */
    private ServiceController<AWSService> aws;
    private boolean awsCreated, awsStarted;
    private Map<Intent, Integer> handled = new IdentityHashMap<>();
    private List<ServiceConnection> wasBound = new ArrayList<>();

    /** Android asks the user for these at run time; an install grants the manifest's others. */
    static final Set<String> DANGEROUS = Set.of(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS);

    public Phone() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String name : info.requestedPermissions)
                if (!DANGEROUS.contains(name)) shadowOf(app).grantPermissions(name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // No mobile data: the phone is on line through its Wi-Fi only. A phone's networks have type names.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        wifi(true);
        newAws();
    }

    /** Joins the phone to its Wi-Fi, or takes it off, as the connectivity service reports it. */
    public void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
    }

    /** Taps the launcher icon: the MAIN/LAUNCHER activity that the manifest declares. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (screen != null) controller(screen).pause().stop();  // the screen in front leaves it first
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            services();  // a service started in onCreate runs before onResume, as on Android
            c.start().postCreate(null).resume().visible();
            started.add(c);
            screen = c.get();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run for the given time (its clock and its threads), starting what it asks for. */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            services();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
                continue;
            }
            for (ActivityController<? extends Activity> c : started)  // Android destroys finished screens
                if (c.get().isFinishing() && c.get() != screen && !gone.contains(c.get())) {
                    gone.add(c.get());
                    c.destroy();
                    unbindLeaked(c.get());
                }
            try { Thread.sleep(20); } catch (InterruptedException e) { return screen; }
        } while (System.currentTimeMillis() < end);
        return screen;
    }

    /** The AWSService that Android runs for the app now (created or not yet). */
    public AWSService aws() {
        return aws.get();
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : started) if (c.get() == a) return c;
        throw new IllegalStateException(a + " not started here");
    }

    /** Android unbinds what a destroyed screen left bound ("has leaked ServiceConnection"). */
    private void unbindLeaked(Activity a) {
        for (ServiceConnection sc : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
            for (java.lang.reflect.Field f : sc.getClass().getDeclaredFields())
                if (f.getName().startsWith("this$") && ReflectionHelpers.getField(sc, f.getName()) == a)
                    app.unbindService(sc);
    }

    private void newAws() {
        aws = Robolectric.buildService(AWSService.class);
        awsCreated = awsStarted = false;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AWSService.class), aws.get().onBind(null));
    }

    /**
     * Android's part for AWSService: startService and bindService create it, startService delivers its intent
     * (onStartCommand), and it is destroyed once stopped (stopService, stopSelf) and unbound. A new one gets the
     * current connectivity broadcast, which Android hands a receiver when it registers (sticky).
     */
    private void services() {
        ComponentName name = new ComponentName(app, AWSService.class);
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        long binds = bound.stream().filter(c -> !wasBound.contains(c)).count();
        wasBound = bound;
        List<Intent> fresh = new ArrayList<>();
        Map<Intent, Integer> seen = new IdentityHashMap<>();  // one intent may be started and bound: counted
        for (Intent i : shadowOf(app).getAllStartedServices())  // left in place for tests that read them
            if (name.equals(i.getComponent()) && seen.merge(i, 1, Integer::sum) > handled.getOrDefault(i, 0)) fresh.add(i);
        handled = seen;
        boolean create = !awsCreated && (!fresh.isEmpty() || !bound.isEmpty());
        if (create) aws.create();
        // Robolectric lists the intents of bindService with those of startService: the last new ones are binds.
        for (Intent i : fresh.subList(0, (int) Math.max(0, fresh.size() - binds))) {
            aws.withIntent(i).startCommand(0, 1);
            awsStarted = true;
            ReflectionHelpers.setField(shadowOf(aws.get()), "selfStopped", false);
        }
        if (create) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awsCreated |= create;
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            if (name.equals(i.getComponent())) awsStarted = false;
        if (awsCreated && shadowOf(aws.get()).isStoppedBySelf()) awsStarted = false;
        if (awsCreated && !awsStarted && bound.isEmpty()) {
            aws.destroy();
            newAws();
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (awsCreated) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Runs until the screen in front is of the given class, or the time is up. */
    public Activity runUntil(Class<? extends Activity> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cls.isInstance(screen) && System.currentTimeMillis() < end) run(100);
        return screen;
    }

    /** The texts a person sees on the screen in front. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        if (screen != null) texts(screen.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
