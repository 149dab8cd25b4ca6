/*
 * Each scheduled run of this JobService either starts a service or marks widgets, depending on the
 * lock screen. If the screen is unlocked and a devW00 record exists, onStartJob starts AWSService
 * with the devID setting as its "ID" extra, unless that service is already running. If the screen
 * is locked, it writes state "2" for every boton widget. In every case the run is reported
 * finished inside onStartJob, with no retry.
 */
package com.quavobex.smartswitch;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class UpdateJob extends JobService {

    private static final String TAG="UpdateJob";

    public UpdateJob() {
    }

    private ServiceConnection mSConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {

        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.

        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG,"Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG,"Service destroyed");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"onStartCommand");
        // With START_NOT_STICKY, the system does not recreate this service on its own after its
        // process is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Compares fully qualified class names against the services ActivityManager lists; the first
     * match ends the search.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i(TAG, "isMyServiceRunning?" + true);
                return true;
            }
        }
        Log.i(TAG, "isMyServiceRunning?" + false);
        return false;
    }

    private boolean checkScreenLock(){
        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is up and input is restricted.
        if( myKM.inKeyguardRestrictedInputMode()) {
            //it is locked
            return true;
        } else {
            //it is not locked
            return false;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        Log.i(TAG, "onStartJob");

        boolean inLock = checkScreenLock();
        if(!inLock){
            boolean hay = haywdg();
            if (hay) {
                Log.i(TAG, "PANTALLA LIBRE");
                // ss only supplies the class for the running check and for the start intent.
                AWSService ss = new AWSService(getApplicationContext());

                // Null if devID was never stored; it is passed on as is.
                String ID = leeini.retrieveset("devID", getApplicationContext());
                // Skipping a running service avoids sending it a second start command.
                if (!isMyServiceRunning(ss.getClass())) {
                    Intent startIntent = new Intent(getApplicationContext(), ss.getClass());
                    startIntent.setAction("com.quavobex.smartswitch.ACTION_START");
                    startIntent.putExtra("ID", ID);
                    startService(startIntent);
                }
            } else {
                Log.i(TAG, "SIN WIDGET");
            }
        }else{
            Log.i(TAG, "PANTALLA LOCKEADA");
            ComponentName thisWidget = new ComponentName(getApplicationContext().getPackageName(), boton.class.getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            // With no placed widgets the array is empty and nothing is written.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int wgId : appWidgetIds) {
                botonConfigureActivity.saveSTATE(getApplicationContext(), wgId, "2");
            }
        }
        // The run is reported done here, with no retry requested, before onStartJob returns.
        jobFinished(params, false);
        return true;
    }

    private boolean haywdg(){
        // Only slot devW00 is read: if it is missing or empty the answer is false, even when
        // devW01 or later slots hold data.
        String recu0 = leeini.retrieveset("devW" + String.format("%02d", 0), getApplicationContext());
        if (recu0 == null) {
            recu0 = "";
        }
        if (recu0.length() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "on stop job: " + params.getJobId());
        // Returning false tells the scheduler not to retry a stopped run.
        return false;
    }
}
