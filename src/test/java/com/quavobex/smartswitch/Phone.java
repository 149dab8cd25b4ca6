package com.quavobex.smartswitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import java.util.List;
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
        // A phone's networks have type names (Robolectric's have none); AWSService.reconectar reads them.
        for (NetworkInfo n : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            ReflectionHelpers.setField(n, "mTypeName", n.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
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

    private void newAws() {
        aws = Robolectric.buildService(AWSService.class);
        awsCreated = awsStarted = false;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AWSService.class), aws.get().onBind(null));
    }

    /**
     * Android's part for AWSService: startService and bindService create it (Robolectric queues both as started
     * intents) and deliver their intent; it is destroyed once stopped (stopService, stopSelf) and unbound. A new
     * one gets the current connectivity broadcast, which Android hands a receiver when it registers (sticky).
     */
    private void services() {
        ComponentName name = new ComponentName(app, AWSService.class);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!name.equals(i.getComponent())) continue;
            boolean fresh = !awsCreated;
            if (fresh) aws.create();
            aws.withIntent(i).startCommand(0, 1);
            if (fresh) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            awsCreated = awsStarted = true;
            ReflectionHelpers.setField(shadowOf(aws.get()), "selfStopped", false);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            if (name.equals(i.getComponent())) awsStarted = false;
        if (awsCreated && shadowOf(aws.get()).isStoppedBySelf()) awsStarted = false;
        if (awsCreated && !awsStarted && shadowOf(app).getBoundServiceConnections().isEmpty()) {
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
