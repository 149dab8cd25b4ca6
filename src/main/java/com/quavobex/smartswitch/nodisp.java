/*
 * Runs a waiting screen that keeps a bound AWSService and a broadcast receiver and reacts to what
 * the service broadcasts. Once the service connects, inicio sends the commands stored under PEN00
 * to PEN99, one every 300 ms. A MESSAGE broadcast whose text starts with "To" updates every stored
 * dev entry whose ID it contains, or opens aceptar when none matches. Losing the connection stops
 * the service and opens noInternet, and getting it back resends the stored commands. The exit,
 * continue and help buttons clear the session, move on to aceptar, or show a help dialog.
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
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class nodisp extends AppCompatActivity {

    private static final String TAG = "nodisp";
    /**
     * Registered in onCreate and set to null when it is unregistered, so it is never unregistered
     * twice.
     */
    MSGReciver rcv;
    /**
     * True from onServiceConnected until onServiceDisconnected; mBService is set in the same
     * callback, so it can be used whenever this is true.
     */
    private boolean mSBound = false;
    private AWSService mBService;
    /**
     * An inner class, so it can start activities, finish this one and unregister itself through
     * the enclosing activity.
     */
    public class MSGReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.quavobex.smartswitch.MESSAGE")) {
                String topic = intent.getStringExtra("topic");
                String mensaje = intent.getStringExtra("mensaje");
                // Takes the first two characters, or the whole text when it is shorter; for
                // example "T" stays "T" and matches no case.
                String data1 = mensaje.substring(0, Math.min(2, mensaje.length()));
                switch (data1) {
                    case "To":
                        // The whole message is stored under tmpADis before the device list is
                        // searched.
                        leeini.saveset("tmpADis", mensaje, getApplicationContext());
                        Boolean encontro = false;
                        // Checks slots dev00 to dev99 in order and stops at the first empty one;
                        // for example xDis 7 reads "dev07".
                        for (int xDis = 0; xDis < 100; xDis++) {
                            String txtName = "dev" + String.format("%02d", xDis);
                            String devPar = leeini.retrieveset(txtName, getBaseContext());
                            // An entry shorter than 15 characters counts as empty and ends the
                            // scan.
                            if (devPar.length() < 15) devPar = "";
                            if (devPar == null || devPar.length() == 0) break;
                            // The ID is the text from index 2 up to the first "|@"; for example
                            // "01node42|@x" gives "node42".
                            String ntID = devPar.substring(2, devPar.indexOf("|@"));
                            if (mensaje.contains(ntID)) {
                                encontro = true;
                                // Keeps the entry's first two characters and replaces the rest
                                // with the message from index 6 on. Every matching slot is
                                // rewritten, not just the first one.
                                leeini.saveset(txtName, devPar.substring(0, 2) + mensaje.substring(6), getApplicationContext());
                            }
                        }
                        // No stored device matched, so aceptar is opened and this screen closes;
                        // any failure to start it is ignored.
                        if(!encontro) {
                            try {
                                Intent fs = new Intent(nodisp.this, aceptar.class);
                                startActivity(fs);
                                finish();
                            } catch (Exception a) {
                            }
                        }else{
                            Toast toast = Toast.makeText(getBaseContext(),
                                    "Actualizaron uno de los dispositivos que te compartieron.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        break;
                }
            }else if(intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_LOST")) {
                Log.i(TAG,"ACTION_CONN_LOST");
                // The receiver is unregistered here and rcv nulled, so onDestroy does not try
                // again.
                unregisterReceiver(rcv);
                rcv = null;
                // The service is stopped before noInternet is shown, so it does not stay running
                // behind the next screen.
                Intent intent1 = new Intent(getApplicationContext(), AWSService.class);
                stopService(intent1);
                Intent fs = new Intent(nodisp.this, noInternet.class);
                startActivity(fs);
                finish();
            }else if(intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_GET")) {
                Log.i(TAG,"ACTION_CONN_GET");
                // A restored connection flushes any commands queued while offline, once the
                // service is bound; onServiceConnected flushes them otherwise.
                if (mSBound) inicio();
            }
        }
    }

    /**
     * Binding sets mBService and mSBound and then starts sending the queued commands.
     */
    private final ServiceConnection mSConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "onServiceDisconnected)");
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "onServiceConnected");
            // The binder comes from AWSService as its AWSBinder, and the service instance is taken
            // from it.
            AWSService.AWSBinder mBinder = (AWSService.AWSBinder) binder;
            mBService = mBinder.getService();
            mSBound = true;
            // Runs only once mBService is set, because each send goes through it.
            inicio();
        }
    };

    public  void inicio(){
        // The first command is sent now and each next one 300 ms after it through the main looper,
        // so the gaps between sends do not freeze the screen.
        new Runnable() {
            // Created on the thread that calls inicio, which is the main thread for both service
            // callbacks and receiver callbacks, so each postDelayed runs there.
            final Handler pausa = new Handler();
            int x = 0;

            @Override
            public void run() {
                if (x >= 100) return;
                String cmdProc = "PEN" + String.format("%02d", x);
                String cmdPara = leeini.retrieveset(cmdProc, getBaseContext());
                if (cmdPara == null || cmdPara.length() == 0) return;
                String topic = cmdPara.substring(0, cmdPara.indexOf("@@"));
                String mensaje = cmdPara.substring(cmdPara.indexOf("@@") + 2);
                if (!mBService.send(topic, mensaje)){
                    return;
                }
                // A slot is cleared only after its send succeeds.
                leeini.saveset(cmdProc, "", getApplicationContext());
                // 300 ms gap between sends.
                x++;
                pausa.postDelayed(this, 300);
            }
        }.run();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "OnDestroy");
        super.onDestroy();
        try {
            if (rcv!= null){
                unregisterReceiver(rcv);
                rcv = null;
            }
            // A binding holds until it is unbound, whether or not it has connected.
            unbindService(mSConnection);
        } catch (Exception a) {
        }
    }

    /**
     * Back is ignored, so the screen can only be left through its buttons or the receiver.
     */
    @Override
    public void onBackPressed() {
        //no back
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nodisp);

        Button iCont = findViewById(R.id.btnContinuar5);
        ImageView img = findViewById(R.id.btnAyuda5);
        ImageView salis = findViewById(R.id.btnSalir);

        // Exit clears ingGuarda and devID and goes to the inicio screen.
        View.OnClickListener s = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                leeini.saveset("ingGuarda", "", getApplicationContext());
                leeini.saveset("devID", "", getApplicationContext());
                Intent fin = new Intent(view.getContext(), inicio.class);
                startActivity(fin);
                finish();
            }};
        salis.setOnClickListener(s);

        // Continue takes the same teardown steps as a lost connection, stopping the receiver and
        // the service, but opens aceptar.
        View.OnClickListener continuar = new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "btnContinuar");
                // rcv is cleared once unregistered, so onDestroy does not repeat it.
                if (rcv != null) {
                    unregisterReceiver(rcv);
                    rcv = null;
                }
                Intent intent1 = new Intent(getApplicationContext(), AWSService.class);
                stopService(intent1);

                Intent fs = new Intent(nodisp.this, aceptar.class);
                startActivity(fs);
                finish();
            }
        };
        iCont.setOnClickListener(continuar);

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog d = new Dialog(view.getContext());
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.help);

                // make the help dialog fill the screen
                Window window = d.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The dialog is given the full display size in pixels.
                lp.width = size.x;
                lp.height = size.y;
                window.setAttributes(lp);

                Button Finhlp = d.findViewById(R.id.btnHSal);
                Finhlp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // close dialog
                        d.cancel();
                    }
                });

                WebView wv = d.findViewById(R.id.wvText);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                // Loads the bundled help page at its altadis anchor.
                wv.loadUrl("file:///android_asset/help.htm#altadis");

                d.setCancelable(true);
                d.show();
            }
        });

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quavobex.smartswitch.MESSAGE");
            filter.addAction("com.quavobex.smartswitch.ACTION_CONN_LOST");
            filter.addAction("com.quavobex.smartswitch.ACTION_CONN_GET");
            rcv = new MSGReciver();
            // Not exported, so it only receives broadcasts from this app.
            ContextCompat.registerReceiver(this, rcv, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            // The stored devID is passed to the service in the ID extra.
            String mDevID = leeini.retrieveset("devID", getApplicationContext());

            // This instance is built only to get the service class for the intent.
            AWSService ntifyService = new AWSService(getApplicationContext());
            Intent sservice = new Intent(getApplicationContext(), ntifyService.getClass());
            sservice.setAction("com.quavobex.smartswitch.ACTION_START");
            sservice.putExtra("ID", mDevID);
            // BIND_AUTO_CREATE creates the service if it is not running; it is bound here, not
            // started.
            bindService(sservice, mSConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception a){}
    }
}
