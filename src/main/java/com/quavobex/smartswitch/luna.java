/*
 * Shows one device's detail screen. It builds a command topic from the "linea" extra, starts and
 * binds the service, and sends "Q5" when the binding is made or a connection broadcast arrives. A
 * reply broadcast of type "P" fills in two times, a moon image, the device type and the firmware
 * version, and can reveal the refresh button, which sends "F". Every way out unregisters the
 * receiver and returns to mBase; back, home and the left arrow also unbind, and fields are cleared
 * so onDestroy does not release anything twice.
 */
package com.quavobex.smartswitch;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class luna extends AppCompatActivity {

    private static final String TAG="luna";

    private AWSService mBService;
    /**
     * Checked before each unbind, because unbinding a connection that is not bound throws.
     */
    boolean mSBound = false;

    private Intent intent;
    private MSGReciver rcv;

    /**
     * Stays "" when the activity starts without extras.
     */
    String envio = "";

    private final ServiceConnection mSConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for a binder from a service in this process; getService returns
            // the instance so calls go straight to it.
            AWSService.AWSBinder mLocalBinder = (AWSService.AWSBinder)service;
            mBService = mLocalBinder.getService();
            mSBound = true;
            // The first "Q5" request is sent here, as soon as the service can take it.
            luna.this.inicio();
        }
    };

    private void inicio()
    {
        mBService.send(envio, "Q5");
    }

    @Override public void onBackPressed() {
        if (mSBound) {
            this.unbindService(mSConnection);
            mSBound = false;
        }
        this.unregisterReceiver(rcv);
        // Cleared so onDestroy skips a second unregister, which would throw.
        rcv = null;
        Intent intent = new Intent(this.getApplicationContext(), mBase.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.luna);
        Bundle extras = getIntent().getExtras();
        if (extras !=null)
        {
            String cID, cDispID, cLinea;

            cLinea = extras.getString("linea");
            cDispID = extras.getString("dispID");
            // "linea" is split on "|@": the first four fields are skipped and the fifth is the id,
            // so "a|@b|@c|@d|@ABC|@e" gives cID "ABC". Another "|@" must follow the id or the
            // substring call throws, and an empty fifth field falls back to the stored devID.
            cLinea = cLinea.substring(cLinea.indexOf("|@")+2);

            cLinea = cLinea.substring(cLinea.indexOf("|@")+2);
            cLinea = cLinea.substring(cLinea.indexOf("|@")+2);
            cLinea = cLinea.substring(cLinea.indexOf("|@")+2);
            cID   = cLinea.substring(0,cLinea.indexOf("|@"));
            if (cID.length()==0)
                cID   = leeini.retrieveset("devID", getApplicationContext());

            // Example: cID "ABC" and dispID "7" give "cvONOFF/ABC/7/cmd".
            envio = "cvONOFF/" + cID + "/" + cDispID + "/cmd";

        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavobex.smartswitch.MESSAGE");
        // ACTION_CONN_LOST is registered, but MSGReciver has no branch for it.
        intentFilter.addAction("com.quavobex.smartswitch.ACTION_CONN_LOST");
        intentFilter.addAction("com.quavobex.smartswitch.ACTION_CONN_GET");
        rcv = new MSGReciver();
        registerReceiver(rcv, intentFilter);
        this.intent = new Intent(this, AWSService.class);

        String thingName = leeini.retrieveset("devID", getApplicationContext());

        // Starting the service as well as binding it lets the service outlive this binding; the ID
        // extra carries the stored devID.
        intent.setAction("com.quavobex.smartswitch.ACTION_START");
        intent.putExtra("ID", thingName);

        startService(intent);
        bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);

        ImageView aAyuda = findViewById ( R.id.btnAyuda);
        aAyuda.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                final Dialog dialog = new Dialog( view.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView( R.layout.help );
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // The dialog is sized to the full display size in pixels.
                Display display = luna.this.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;

                wlp.width   = screenWidth;
                wlp.height  = screenHeight;
                window.setAttributes(wlp);

                Button aButton = dialog.findViewById(R.id.btnHSal);
                aButton.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                WebView webView = dialog.findViewById(R.id.wvText);
                webView.getSettings().setBuiltInZoomControls(false);
                // JavaScript is enabled for the bundled help page, and the #uso fragment opens the
                // page at that section.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setLoadWithOverviewMode(false);
                webView.getSettings().setUseWideViewPort(false);
                webView.loadUrl("file:///android_asset/help.htm#uso");

                dialog.setCancelable(true); //atras
                dialog.show();
            }
        });

        ImageView aLeft = findViewById ( R.id.aLeft );
        ImageView aHome = findViewById ( R.id.btnHome );
        aHome.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                if (mSBound) {
                    luna.this.unbindService(mSConnection);
                    mSBound = false;
                }
                luna.this.unregisterReceiver(rcv);
                rcv = null;
                Intent intent = new Intent(view.getContext(), mBase.class);
                luna.this.startActivity(intent);
                luna.this.finish();
            }
        });
        aLeft.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                if (mSBound) {
                    luna.this.unbindService(mSConnection);
                    mSBound = false;
                }
                luna.this.unregisterReceiver(rcv);
                rcv = null;
                Intent intent = new Intent(view.getContext(), mBase.class);
                luna.this.startActivity(intent);
                luna.this.finish();
            }
        });
        Button btnRefre = findViewById(R.id.btnRefre);
        btnRefre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Assumes the service is bound. mBService is null until onServiceConnected runs;
                // onDestroy unbinds.
                mBService.send(envio, "F");
                luna.this.unregisterReceiver(rcv);
                rcv = null;
                Intent intent = new Intent(view.getContext(), mBase.class);
                luna.this.startActivity(intent);
                luna.this.finish();
            }
        });
        // Hidden until a "P" message reports an update flag of "1".
        btnRefre.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what is still held: the binding after refresh, or both when the screen ends otherwise.
        if (mSBound) {
            unbindService(mSConnection);
            mSBound = false;
        }
        if (rcv != null) {
            unregisterReceiver(rcv);
            rcv = null;
        }
    }
    public class MSGReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String data;

            // requireNonNull throws on a broadcast without an action. ACTION_CONN_GET sends "Q5"
            // again, so data is requested each time that broadcast arrives.
            if(Objects.requireNonNull(arg1.getAction()).equals("com.quavobex.smartswitch.ACTION_CONN_GET")) {
                Log.i(TAG, "ACTION_CONN_GET");
                inicio();
            }
            if(Objects.requireNonNull(arg1.getAction()).equals("com.quavobex.smartswitch.MESSAGE")) {
                Log.i(TAG, "ACTION_MESSAGE");
                data = arg1.getStringExtra("mensaje");
                // The first character picks the message type; only "P" is handled, and its payload
                // starts at index 2.
                String tipoMsg = data.substring(0,1);

                if(tipoMsg.equals("P")){
                    try {
                        TextView salida = findViewById(R.id.salida);
                        TextView puesta = findViewById(R.id.puesta);
                        ImageView moon  = findViewById(R.id.i9);
                        TextView txtTIPO  = findViewById(R.id.txtTIPO);
                        TextView txtVERSION = findViewById(R.id.txtVERSION);

                        String cVal = data.substring(2);
                        // The payload is read by position: rise time at 0..8, set time at 11..20,
                        // moon number at 22..24, update flag at 24 and the decimal version from
                        // 25. With the default text these give "00:00:00", "00:00:00 " with a
                        // trailing space, "moon01", flag "0" and version text "00000".
                        if(cVal == null || cVal.length() == 0) cVal = "00:00:00 - 00:00:00 - 01000000";

                        salida.setText(cVal.substring(0,8));
                        puesta.setText(cVal.substring(11,20));

                        String mn = "moon" + cVal.substring(22,24);

                        Long cVer   = Long.parseLong(cVal.substring(25));
                        String cUp  = cVal.substring(24,25);

                        // The version is shown in hex. Example: 16909057 becomes "1020301" and is
                        // padded to "01020301"; its last two digits, 01, pick type 1, and its
                        // first six give "01.02.03".
                        String cV = Long.toHexString(cVer).toUpperCase();

                        // getIdentifier finds a drawable such as "moon01" by name at run time.
                        moon.setImageResource(getApplicationContext().getResources().getIdentifier(mn,"drawable", getApplicationContext().getPackageName()));

                        if(cV.length() == 7) cV = "0" + cV;
                        // A type other than 1, 2 or 5 leaves txtTIPO unchanged.
                        int nTipo = Integer.parseInt(cV.substring(cV.length()-2), 16);
                        switch (nTipo)
                        {
                            case 1:
                                txtTIPO.setText("SmartSwitch  LLave - pulsador");
                                break;
                            case 2:
                                txtTIPO.setText("SmartSwitch  Dimmer - Ventilador");
                                break;
                            case 5:
                                txtTIPO.setText("SmartSwitch  Medidor de consumo");
                                break;
                        }

                        if(cV.length() == 7) cV = "0" + cV.substring(0,1) + "." + cV.substring(1,3) + "." + cV.substring(3,5);
                        else cV = cV.substring(0,2) + "." + cV.substring(2,4) + "." + cV.substring(4,6);
                        txtVERSION.setText("Version: " + cV);

                        if (cUp.equals("1")){
                            findViewById(R.id.btnRefre).setVisibility(View.VISIBLE);
                        }

                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
    }


}
