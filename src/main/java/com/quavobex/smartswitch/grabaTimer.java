/*
 * Starts and binds AWSService for the stored devID, then publishes X followed by the ttTimer
 * setting to cvONOFF/<xTmr>/cmd; a ttTimer of 05 gives X05. The send is tried once the binding
 * completes and again on each ACTION_CONN_GET broadcast. The first success unbinds, unregisters
 * the receiver and moves to mBase. Until then back is ignored, so the screen stays open.
 */
package com.quavobex.smartswitch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class grabaTimer extends AppCompatActivity {
    private static final String TAG = "grabaTimer";
    private MSGReciver rcv;

    Intent intent;
    AWSService mBService;
    boolean mSBound = false;

    public class MSGReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, intent.getAction());
            try {
                // Only the connect broadcast acts; MESSAGE and ACTION_CONN_LOST are just logged.
                // One arriving before binding finds mBService null, the exception is caught here,
                // and the send waits for onServiceConnected.
                if (intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_GET")) {
                    Log.i(TAG, "ACTION_CONN_GET");
                    inicio();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        try {
            if (rcv != null) {
                unregisterReceiver(rcv);
                rcv = null;
            }
            // inicio clears rcv and mSBound after releasing them, so this skips whatever a
            // successful send already released.
            if (mSBound)
                unbindService(mSConnection);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config05);

        try {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.quavobex.smartswitch.MESSAGE");
            intentFilter.addAction("com.quavobex.smartswitch.ACTION_CONN_LOST");
            intentFilter.addAction("com.quavobex.smartswitch.ACTION_CONN_GET");
            rcv = new MSGReciver();
            // Not exported, so only broadcasts sent from within the app reach the receiver.
            ContextCompat.registerReceiver(this, rcv, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            intent = new Intent(this, AWSService.class);
            String thisDeviceUuid = leeini.retrieveset("devID", getApplicationContext());
            intent.setAction("com.quavobex.smartswitch.ACTION_START");
            intent.putExtra("ID", thisDeviceUuid);

            // Started as well as bound, so the service keeps running after this screen unbinds.
            startService(intent);
            bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception thr) {
        }

    }

    //When connected, publish the action
    private void inicio() {
        String ttTimer = leeini.retrieveset("ttTimer", getApplicationContext());
        String xTmr = leeini.retrieveset("xTmr", getApplicationContext());
        String msg = "X" + ttTimer;

        if (mBService.send("cvONOFF/" + xTmr + "/cmd", msg)) {

            if (mSBound) {
                unbindService(mSConnection);
                mSBound = false;
            }
            if (rcv != null) {
                unregisterReceiver(rcv);
                rcv = null;
            }
            Intent inicio = new Intent(getApplicationContext(), mBase.class);
            startActivity(inicio);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
    }


    private ServiceConnection mSConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag so inicio and onDestroy skip unbinding after the service goes away.
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AWSService.AWSBinder binder = (AWSService.AWSBinder) service;
            mBService = binder.getService();
            mSBound = true;
            // mBService is set just above, so this first send attempt can use it.
            inicio();
        }
    };

}
