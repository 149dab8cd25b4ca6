/*
 * Shows the people a device is shared with, getting the data through a bound AWSService. onCreate
 * registers a receiver for message and connection broadcasts, then starts and binds the service.
 * It also saves the "xTmr" topic built from the device ID and the "dispID" extra. When the binding
 * connects, inicio attaches an adapter over the shared list and sends a "Q4" query. A "QQ" reply
 * is parsed into perCompa rows and pushed to the adapter on the UI thread. cerrar and onDestroy
 * both unregister the receiver and unbind; the back paths return to mBase.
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
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class basecompa extends AppCompatActivity {

    /**
     * Created in inicio and refreshed by the receiver, so it is null until the service first
     * connects.
     */
    private cuscompa xAdapter;
    /**
     * Assigned only in onServiceConnected; inicio calls send on it, so inicio must run after the
     * binding is established.
     */
    private AWSService mBService;
    private Intent intent;
    private MSGReciver rcv;
    /**
     * Assigned the application context in onCreate; no code in this class reads it back.
     */
    private static Context context;
    /**
     * Filled by the receiver and handed by reference to each adapter built in inicio, so clearing
     * and refilling it changes what the adapter holds.
     */
    private final List<perCompa> _perCmpList = new ArrayList<>();

    public basecompa() {
    }

    /**
     * True from onServiceConnected until onServiceDisconnected; it decides whether unbindService
     * is attempted.
     */
    boolean mSBound = false;
    String lineaS;

    {
        // Starts empty; onCreate overwrites it with the "linea" extra when extras are present,
        // before inicio hands it to the adapter.
        lineaS = "";
    }

    /**
     * Empties the given list in place, so references held elsewhere see an empty list.
     */
    public void rearmar(List<perCompa> dCmp) {
        dCmp.clear();
    }

    /**
     * Rebuilds the adapter and re-sends the query; it runs on every connect and on
     * ACTION_CONN_GET. With devID "A1" and dispID "7" stored by onCreate, xTmr is "A1/7" and the
     * topic becomes "cvONOFF/A1/7/cmd".
     */
    void inicio() {
        String xTmr;
        xTmr = leeini.retrieveset("xTmr", getApplicationContext());
        ListView lv = findViewById(R.id.lstV1);
        xAdapter = new cuscompa(this, _perCmpList, mBService, lineaS);
        lv.setAdapter(xAdapter);
        // The reply to this "Q4" request arrives as a "QQ" message handled in MSGReciver.
        mBService.send("cvONOFF/" + xTmr + "/cmd", "Q4");
    }

    @Override
    public void onBackPressed() {
        // Releases the receiver and binding before leaving, so no broadcast reaches this finishing
        // screen.
        cerrar();
        Intent intent = new Intent(getApplicationContext(), mBase.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same teardown as cerrar; rcv is nulled there, so a receiver that cerrar already removed
        // is not unregistered again, and any exception from unbinding is swallowed.
        try {
            if (rcv != null) {
                this.unregisterReceiver(rcv);
                rcv = null;
            }
            if (mSBound) {
                this.unbindService(mSConnection);
            }
        } catch (Exception ignored) {
        }
    }

    private void cerrar() {
        try {
            if (rcv != null) {
                this.unregisterReceiver(rcv);
                rcv = null;
            }
            if (mSBound) {
                this.unbindService(mSConnection);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basecompa);
        context = getApplicationContext();
        Bundle extras = getIntent().getExtras();
        // Three actions: message payloads from the service, connection lost, and connection
        // regained.
        IntentFilter iFil = new IntentFilter();
        iFil.addAction("com.quavobex.smartswitch.MESSAGE");
        iFil.addAction("com.quavobex.smartswitch.ACTION_CONN_LOST");
        iFil.addAction("com.quavobex.smartswitch.ACTION_CONN_GET");

        rcv = new MSGReciver();
        this.registerReceiver(rcv, iFil);

        // startService keeps the service running beyond this binding, while bindService with
        // BIND_AUTO_CREATE delivers the binder to mSConnection.
        intent = new Intent(this, AWSService.class);
        String dev = leeini.retrieveset("devID", getApplicationContext());

        intent.setAction("com.quavobex.smartswitch.ACTION_START");

        intent.putExtra("ID", dev);
        startService(intent);
        bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);

        ImageView btnAtras = findViewById(R.id.aLeft);
        btnAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrar();
                Intent jj = new Intent(getApplicationContext(), mBase.class);
                startActivity(jj);
                finish();
            }
        });
        if (extras != null) {
            String value = extras.getString("dispID");
            // Kept both as a local for the click listener and in lineaS for inicio.
            String linea = lineaS = extras.getString("linea");
            String dev2 = leeini.retrieveset("devID", getApplicationContext());
            leeini.saveset("tmpDISPID", value, getApplicationContext());
            // Saved during onCreate, before the connection callback runs on the main thread, so
            // inicio reads this value and not a stale one.
            leeini.saveset("xTmr", dev2 + "/" + value, getApplicationContext());

            ImageButton btnListo = findViewById(R.id.btnAdd);
            btnListo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes the same values back into the bundle and forwards the whole bundle to
                    // comparte.
                    extras.putString("dispID", value);
                    extras.putString("linea", linea);
                    Intent jj = new Intent(view.getContext(), comparte.class);
                    jj.putExtras(extras);
                    startActivity(jj);
                    finish();
                }
            });
            ImageButton btnInfo = findViewById(R.id.btnAyuda);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.help);
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();

                    // Sizes the help dialog to the full display in pixels.
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    wlp.width = size.x;
                    wlp.height = size.y;
                    window.setAttributes(wlp);

                    Button btnSalir = dialog.findViewById(R.id.btnHSal);
                    btnSalir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });

                    WebView myWebView;
                    myWebView = dialog.findViewById(R.id.wvText);
                    myWebView.getSettings().setJavaScriptEnabled(true);
                    myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    myWebView.getSettings().setBuiltInZoomControls(false);
                    myWebView.getSettings().setLoadWithOverviewMode(false);
                    myWebView.getSettings().setUseWideViewPort(false);

                    myWebView.loadUrl("file:///android_asset/help.htm#compa");
                    dialog.setCancelable(true);
                    dialog.show();

                }
            });

        } else {
            // Without extras only the back arrow is wired, and inicio uses whatever "xTmr" was
            // stored earlier.
            Toast toast = Toast.makeText(getBaseContext(), "Error al compartir", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private final ServiceConnection mSConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder Service) {
            // The cast holds for an in-process binding to AWSService, whose binder exposes the
            // service instance.
            AWSService.AWSBinder binder = (AWSService.AWSBinder) Service;
            mBService = binder.getService();
            mSBound = true;
            inicio();
        }
    };

    public class MSGReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String linea;
            if (Objects.requireNonNull(intent.getAction()).equals("com.quavobex.smartswitch.MESSAGE")) {
                linea = intent.getStringExtra("mensaje");
                try {
                    if (linea.substring(0, 2).equals("QQ")) {
                        _perCmpList.clear();
                        linea = linea.substring(2);
                        int i = 0;
                        String info = "";
                        String tmpId = "";
                        String devId;
                        do {
                            info = linea.substring(0, linea.indexOf("|#"));
                            linea = linea.substring(linea.indexOf("|#") + 2);
                            devId = info.substring(0, info.indexOf("|:"));
                            // Records whose devId has 4 characters or fewer are consumed but not
                            // listed; i counts only added rows, so insert positions stay
                            // contiguous.
                            if (devId.length() > 4) {
                                info = info.substring(info.indexOf("|:") + 2);
                                String email = info.substring(0, info.indexOf("|:"));
                                String aceptado = info.substring(info.indexOf("|:") + 2);
                                // tmpId stays "" for every row.
                                _perCmpList.add(i, new perCompa(
                                        tmpId, devId, email, aceptado
                                ));
                                i++;
                            }
                        } while (linea.length() > 0);
                        // The adapter is refreshed on the UI thread after the whole list is
                        // rebuilt.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                xAdapter.updateResults(_perCmpList);
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            } else if (intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_LOST")) {
                // A lost connection replaces this screen with noInternet.
                Intent intent1 = new Intent(basecompa.this, noInternet.class);
                startActivity(intent1);
                finish();
            } else if (intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_GET")) {
                // On reconnect the adapter is rebuilt and the query sent again.
                inicio();
            }
        }
    }
}
