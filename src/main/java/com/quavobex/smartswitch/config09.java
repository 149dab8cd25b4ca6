/*
 * Applies the command that config08 saved as "CMD". It starts and binds AWSService with the
 * "devID" thing name, and once the service connects, or a connection-ready broadcast arrives,
 * inicio splits CMD into its eight "|:" fields. inicio then rewrites the first matching "X" device
 * record, clears the device's "H" setting and publishes "Z" plus CMD to the device's command
 * topic. A successful send releases the binding and receiver and opens mBase. Because inicio runs
 * on every connect and on every ACTION_CONN_GET, an unsent command is tried again on the next such
 * event.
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
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class config09 extends AppCompatActivity {
    private static final String TAG = "config09";
    /**
     * True between onServiceConnected and either a disconnect or an unbind. It guards every
     * unbindService call so each binding is released once.
     */
    boolean mSBound = false;
    /**
     * Stays null until onServiceConnected runs, which is why inicio is only called from there or
     * later.
     */
    private AWSService mBService;
    /**
     * Set to null after unregistering, so onDestroy and inicio never unregister it twice.
     */
    private MSGReciver rcv;
    private final ServiceConnection mSConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AWSService.AWSBinder binder = (AWSService.AWSBinder) service;
            mBService = binder.getService();
            mSBound = true;
            // inicio calls mBService.send, so it must not run before the service reference is set
            // here.
            inicio();
        }
    };
    private Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config09);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavobex.smartswitch.MESSAGE");
        filter.addAction("com.quavobex.smartswitch.ACTION_CONN_LOST");
        filter.addAction("com.quavobex.smartswitch.ACTION_CONN_GET");
        rcv = new MSGReciver();
        // The receiver is registered before the service starts, so a connection broadcast sent
        // early in the service's start still reaches it.
        registerReceiver(rcv, filter);
        // The same intent both starts the service with ACTION_START and the "ID" extra and binds
        // to it, so the service outlives this binding after unbind.
        this.intent = new Intent(this, AWSService.class);
        String thingName= leeini.retrieveset("devID",getApplicationContext());
        this.intent.setAction("com.quavobex.smartswitch.ACTION_START");
        this.intent.putExtra("ID",thingName);
        startService(this.intent);
        bindService(this.intent, mSConnection, BIND_AUTO_CREATE);
    }

    private void inicio() {
        String messageF;
        Log.i(TAG,"inicio");
        try{
            String cmd = leeini.retrieveset("CMD", getApplicationContext());
            // A CMD with no "|:" makes p1 -1, so substring throws and the outer catch shows the
            // error toast.
            Integer p1 = cmd.indexOf("|:");
            String strAux = cmd.substring(0, p1);
            cmd = cmd.substring(p1 + 2);
            Integer p2 = cmd.indexOf("|:");
            // Each nested check silently does nothing when a later separator is missing, except
            // the last, which reports a disconnected client. For example,
            // "1|:6|:-5|:2.5|:1|:7|:Lamp|:ABC" gives aux 1, mode 6, tz -5, seconds 2.5, button 1,
            // icon 7, name Lamp and id ABC.
            if (p2 > -1) {
                String strTipo = cmd.substring(0, p2);
                cmd = cmd.substring(p2 + 2);
                Integer p3 = cmd.indexOf("|:");
                if (p3 > -1) {
                    String strHoraO = cmd.substring(0, p3);
                    cmd = cmd.substring(p3 + 2);
                    Integer p4 = cmd.indexOf("|:");
                    if (p4 > -1) {
                        String strSeg = cmd.substring(0, p4);
                        cmd = cmd.substring(p4 + 2);
                        Integer p5 = cmd.indexOf("|:");
                        if (p5 > -1) {
                            String strBoton = cmd.substring(0, p5);
                            cmd = cmd.substring(p5 + 2);
                            Integer p6 = cmd.indexOf("|:");
                            if (p6 > -1) {
                                String strIcono = cmd.substring(0, p6);
                                cmd = cmd.substring(p6 + 2);
                                Integer p7 = cmd.indexOf("|:");
                                if (p7 > -1) {
                                    String strNombre = cmd.substring(0, p7);
                                    cmd = cmd.substring(p7 + 2);
                                    // The device id is all text after the seventh separator. A
                                    // name containing "|:" is cut at that point, and its remainder
                                    // becomes part of the id.
                                    String strDID = cmd;

                                    String thingNameCmd = leeini.retrieveset("devID", getApplicationContext());// obtiene del .ini el id del dispositivo
                                    String devI = "";
                                    int dev;
                                    try {
                                        // Finds the first "X" record of the id and
                                        // rewrites it. The 2-character prefix is kept and the
                                        // fields are stored in this new "|@" order with a fixed
                                        // "3". Only the first match is changed.
                                        for (dev = 0; dev < 100; dev++) {
                                            devI = "dev" + String.format("%02d", dev);
                                            String linea = leeini.retrieveset(devI, getApplicationContext());
                                            // An empty or missing slot becomes "L", so the
                                            // first-character check cannot throw and the slot is
                                            // skipped.
                                            if (linea == null || linea.length() == 0) linea = "L";
                                            if (linea.substring(0, 1).equals("X")) {
                                                // Matches the id plus its separator at offset 2, so
                                                // id "AB" does not match a record for "ABC|@".
                                                if (linea.startsWith(strDID + "|@", 2)) {
                                                    // config08 reads this layout back: the two empty
                                                    // fields and "3" fall into its unread fields, and
                                                    // the time-zone field falls into the one it skips
                                                    // before the seconds.
                                                    leeini.saveset(devI, linea.substring(0, 2) + strDID + "|@" + strIcono + "|@" + strNombre + "|@|@|@3|@" + strTipo + "|@" + strHoraO + "|@" + strSeg + "|@" + strBoton + "|@" + strAux, getApplicationContext());
                                                    break;
                                                }
                                            }
                                        }
                                        // Runs whether or not a record matched.
                                        leeini.saveset("H"+strDID,"",getApplicationContext());
                                        // The message is the stored command re-read from settings
                                        // with a "Z" in front.
                                        messageF="Z"+leeini.retrieveset("CMD", getApplicationContext());
                                        Log.i(TAG,"mensaje:"+messageF);
                                    } catch (Exception e) {
                                        Toast toast = Toast.makeText(getBaseContext(), "Error:" + e.toString(), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        return;
                                    }
                                    // The topic is built from the thing name and the device id,
                                    // for example "cvONOFF/T1/ABC/cmd". If send returns false, the
                                    // screen stays open and still bound, waiting for the next
                                    // ACTION_CONN_GET.
                                    if (mBService.send("cvONOFF/" + thingNameCmd + "/" + strDID + "/cmd", messageF)) {
                                        if (mSBound) {
                                            unbindService(mSConnection);
                                            mSBound = false;
                                        }
                                        if (rcv != null) {
                                            unregisterReceiver(rcv);
                                            rcv = null;
                                        }
                                        Intent intent = new Intent(getApplicationContext(), mBase.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    // Reached when the name and id separator is missing. It
                                    // releases the same resources as a successful send, but opens
                                    // noInternet instead.
                                    Toast toast = Toast.makeText(getBaseContext(), "Cliente desconectado", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    if (mSBound) {
                                        unbindService(mSConnection);
                                        mSBound = false;
                                    }
                                    if (rcv != null) {
                                        unregisterReceiver(rcv);
                                        rcv = null;
                                    }
                                    Intent intent = new Intent(getApplicationContext(), noInternet.class);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        }
        catch(Exception e){
            Toast toast = Toast.makeText(getBaseContext(), "Error:" + e.toString(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before a send went through: release what onCreate took.
        if (mSBound) {
            unbindService(mSConnection);
            mSBound = false;
        }
        if (rcv != null) {
            unregisterReceiver(rcv);
            rcv = null;
        }
    }

    @Override
    public void onBackPressed() {}

    /**
     * Only ACTION_CONN_GET triggers work, by re-running inicio. MESSAGE and ACTION_CONN_LOST are
     * only logged, and any exception thrown here is discarded.
     */
    public class MSGReciver extends BroadcastReceiver {
        public void onReceive(Context arg0, Intent intent) {
            Log.i(TAG, intent.getAction());
            try {
                if (intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_GET")) {
                    Log.i(TAG, "ACTION_CONN_GET");
                    inicio();
                }
            } catch (Exception e) {
            }
        }
    }
}
