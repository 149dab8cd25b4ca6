/*
 * Activity that fetches a device's timer list one slot at a time through a bound AWSService and
 * shows it in a ListView. onCreate registers a private receiver, then starts and binds the
 * service. Once it is bound, inicio wipes the stored tmr00–tmr99 entries, attaches the custTimer
 * adapter to the shared _perTmrList and sends W00. Each MESSAGE reply holding W, a two-digit slot
 * and a record is stored, parsed into a timerObj and answered with a request for the next slot,
 * until an empty record ends the chain and the adapter is refreshed. The add, back and left-arrow
 * paths unbind and unregister before leaving.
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
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class baseTimer extends AppCompatActivity {
    private static final String TAG = "baseTimerX";
    /**
     * Backing list for the adapter. Entries are inserted at their slot index as replies arrive, so
     * the list only stays in step when slots come in order from 00.
     */
    private final List<timerObj> _perTmrList = new ArrayList<>();
    private custTimer xAdapter;

    /**
     * True from onServiceConnected until onServiceDisconnected; the navigation handlers unbind
     * without clearing it.
     */
    boolean mSBound = false;
    private Intent intent;
    private AWSService mBService;
    private MSGReciver rcv;
    /**
     * Set once a W00 request has gone out or an ACTION_CONN_GET has triggered inicio; it stops
     * later ACTION_CONN_GET broadcasts from restarting the listing.
     */
    boolean enviado =false;

    /**
     * Turns a hex field into a decimal string of at least two digits: "0A" parses to 10 and gives
     * "10", "09" gives "09", "1F" gives "31". Input that is not hex throws NumberFormatException,
     * which reaches the catch in onReceive and abandons that message.
     */
    private String hextostr(String x){
        Integer xh = Integer.parseInt(x,16);
        String xd;
        if(xh<10){
            xd = "0" + Integer.toString(xh);
        }else{
            xd=Integer.toString(xh);
        }
        return(xd);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i(TAG,"onDestroy");
        // The try also covers the case where a navigation handler already unregistered and
        // unbound, since those handlers leave rcv set and mSBound true.
        try {
            if (rcv != null) {
                unregisterReceiver(rcv);
                rcv=null;
            }
            if (mSBound)
                unbindService(mSConnection);

        }catch(Exception e){
        }
    }

    private final ServiceConnection mSConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG,"onServiceConnected");
            // The binder is the service's AWSBinder, so the cast gives direct access to the
            // running AWSService instance.
            AWSService.AWSBinder binder = (AWSService.AWSBinder) service;
            mBService = binder.getService();
            mSBound = true;
            // inicio needs mBService, so the listing starts here, once the service is available,
            // rather than in onCreate.
            inicio();
        }
    };

    @Override
    public void onBackPressed()
    {
        Log.i(TAG,"onBAclPressed");
        if (mSBound)
            unbindService(mSConnection);
        // Releases the binding and the receiver before leaving for mBase, because this activity
        // finishes right after; rcv is not cleared here.
        unregisterReceiver(rcv);
        Intent intent = new Intent(getApplicationContext(), mBase.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basetimer);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavobex.smartswitch.MESSAGE");
        intentFilter.addAction("com.quavobex.smartswitch.ACTION_CONN_GET");
        rcv=new MSGReciver();
        // RECEIVER_NOT_EXPORTED limits both actions to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, rcv, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        intent = new Intent(this, AWSService.class);
        final String devID= leeini.retrieveset("devID", getApplicationContext());
        intent.setAction("com.quavobex.smartswitch.ACTION_START");
        intent.putExtra("ID", devID);
        Log.i(TAG,"START:"+devID);
        // Starting the service before binding keeps it running after this activity unbinds; the
        // ACTION_START intent carries the stored devID as the ID extra.
        startService(intent);
        bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);

        ImageButton addt = findViewById(R.id.btnAdd);
        addt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"btnAdd");
                // A new timer can only be added while the list holds fewer than 30 entries; at 30
                // or more, a centred toast asks the user to delete one first.
                if(_perTmrList.size()<30){
                    if (mSBound)
                        unbindService(mSConnection);
                    unregisterReceiver(rcv);
                    Intent intent = new Intent(getApplicationContext(), cargaUnico.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast toast=Toast.makeText(getBaseContext(),"No hay posiciones libres. Debe borrar un Timer para agregar otro.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0,0);
                    toast.show();
                }
            }
        });

        final ImageView ayuda = findViewById(R.id.btnAyuda);
        ayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog;
                dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                wlp.width = size.x;
                wlp.height = size.y;

                window.setAttributes(wlp);
                Button dialogButton = dialog.findViewById(R.id.btnHSal);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                WebView wv = dialog.findViewById(R.id.wvText);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                // Same help file as elsewhere, opened at the timers anchor.
                wv.loadUrl("file:///android_asset/help.htm#timers");


                dialog.setCancelable(true);
                dialog.show();
            }
        });

        final ImageView btnbk = findViewById(R.id.aLeft);
        btnbk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"aLeft");
                if (mSBound)
                    unbindService(mSConnection);
                unregisterReceiver(rcv);
                Intent intent = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });
    }

    public class MSGReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws on an intent that has no action, and that throw happens
            // outside the try below.
            if(Objects.requireNonNull(intent.getAction()).equals("com.quavobex.smartswitch.ACTION_CONN_GET")) {
                Log.i(TAG,"ACTION_CONN_GET");
                // Only the first ACTION_CONN_GET, and only if inicio has not already sent W00
                // successfully, starts the listing.
                if(!enviado) {
                    enviado=true;
                    inicio();
                }
            }else if(Objects.requireNonNull(intent.getAction()).equals("com.quavobex.smartswitch.MESSAGE")) {
                try {
                    String m = intent.getStringExtra("mensaje");
                    Log.i(TAG,"ACTION_MESSAGE:"+m);

                    // A reply identical to the last one stored under UltimoT is logged and
                    // ignored, so a repeated broadcast does not insert the same slot twice. A null
                    // mensaje extra throws here and is swallowed by the catch.
                    if(!m.equals(leeini.retrieveset("UltimoT",getApplicationContext()))){

                        leeini.saveset("UltimoT",m,getApplicationContext());

                        // Only replies starting with W are parsed; any other reply just becomes
                        // the new UltimoT. The layout is W, then a two-digit slot, then the timer
                        // record: for example, "W07" followed by a record gives cTmr "07" and the
                        // key tmr07.
                        if(m.indexOf("W")==0){
                            String tmr = m.substring(1);
                            String cTmr = tmr.substring(0, 2);

                            String tTmr = tmr.substring(2);

                            String wTmr = "tmr" + cTmr;
                            // Slot 00 opens a fresh listing, so every stored tmr key and every
                            // list entry is dropped before this entry is added.
                            if(cTmr.equals("00")){
                                for (int i = 0; i < 100; i++) {
                                    leeini.saveset("tmr"+String.format("%02d", i), "",getApplicationContext());
                                }
                                _perTmrList.clear();
                            }

                            // An empty record marks the end of the listing. A non-empty record is
                            // forced to exactly 45 characters, cut when longer and padded with
                            // spaces when shorter (a 30-character record gets 15 spaces), so the
                            // fixed-offset substrings below cannot run past the end.
                            if(tTmr.length()>0){
                                if(tTmr.length()>44) {
                                    tTmr=tTmr.substring(0,45);
                                }else{
                                    tTmr += new String(new char[45 - tTmr.length()]).replace("\0", " ");
                                }
                                // Characters 20 to 44, trimmed, give the text used for most types;
                                // types 03 and 13 take characters 25 to 44 instead.
                                final String sTmr=tTmr.substring(20, 45).trim();
                                leeini.saveset(wTmr, tTmr, getApplicationContext());

                                // stays true unless the timer type is unknown
                                boolean ok =true;

                                // The first two characters select the type. Types 04, 05, 14 and
                                // 15 pass the whole record, "minutos" and the hex field at
                                // characters 4–5. The others build a 20YY/MM/DD string from
                                // characters 2–7 and an HH:MM string from characters 8–11, so "0E"
                                // and "1E" give "14:30". The boolean is true for 11–15 and false
                                // for 01–05. Inserting at index cTmr throws when cTmr exceeds the
                                // list size, and the catch then ends the chain.
                                switch(tTmr.substring(0, 2)){

                                    case "05":
                                        _perTmrList.add(Integer.parseInt(cTmr), new timerObj(tTmr.substring(0, 2), tTmr.substring(12, 14), sTmr, tTmr, "minutos", hextostr(tTmr.substring(4, 6)),false,tTmr));
                                        break;
                                    case "12":
                                    case "11":
                                        _perTmrList.add(Integer.parseInt(cTmr), new timerObj(tTmr.substring(0, 2), tTmr.substring(12, 14), sTmr, "", "20"+hextostr(tTmr.substring(2, 4))+"/"+hextostr(tTmr.substring(4, 6))+"/"+hextostr(tTmr.substring(6,8)), hextostr(tTmr.substring(8, 10))+":"+hextostr(tTmr.substring(10, 12)),true,tTmr));
                                        break;
                                    case "13": {
                                        final String sTmrw=tTmr.substring(25, 45).trim();
                                        _perTmrList.add(Integer.parseInt(cTmr), new timerObj(tTmr.substring(0, 2), tTmr.substring(12, 14), sTmrw, "", "20"+hextostr(tTmr.substring(2, 4))+"/"+hextostr(tTmr.substring(4, 6))+"/"+hextostr(tTmr.substring(6,8)), hextostr(tTmr.substring(8, 10))+":"+hextostr(tTmr.substring(10, 12)),true,tTmr));
                                        break;
                                    }
                                    case "01":
                                    case "02":
                                        _perTmrList.add(Integer.parseInt(cTmr), new timerObj(tTmr.substring(0, 2), tTmr.substring(12, 14), sTmr, "", "20"+hextostr(tTmr.substring(2, 4))+"/"+hextostr(tTmr.substring(4, 6))+"/"+hextostr(tTmr.substring(6,8)), hextostr(tTmr.substring(8, 10))+":"+hextostr(tTmr.substring(10, 12)),false,tTmr));
                                        break;
                                    case "03": {
                                        final String sTmrw=tTmr.substring(25, 45).trim();
                                        _perTmrList.add(Integer.parseInt(cTmr), new timerObj(tTmr.substring(0, 2), tTmr.substring(12, 14), sTmrw, "", "20"+hextostr(tTmr.substring(2, 4))+"/"+hextostr(tTmr.substring(4, 6))+"/"+hextostr(tTmr.substring(6,8)), hextostr(tTmr.substring(8, 10))+":"+hextostr(tTmr.substring(10, 12)),false,tTmr));
                                        break;
                                    }
                                    case "04":
                                        _perTmrList.add(Integer.parseInt(cTmr), new timerObj(tTmr.substring(0, 2), tTmr.substring(12, 14), sTmr, tTmr, "minutos", hextostr(tTmr.substring(4, 6)),false,tTmr));
                                        break;
                                    case "15":// cuentas regresivas
                                    case "14":
                                        _perTmrList.add(Integer.parseInt(cTmr), new timerObj(tTmr.substring(0, 2), tTmr.substring(12, 14), sTmr, tTmr, "minutos", hextostr(tTmr.substring(4, 6)),true,tTmr));
                                        break;
                                    default:
                                        // An unknown type leaves the record stored but adds no
                                        // entry, and through ok it sends no next request.
                                        ok=false;
                                }

                                // Requests the next slot as W plus the two-digit number cTmr+1:
                                // slot 07 sends W08, and slot 09 sends W10. Slots 98 and above
                                // send nothing, so the chain stops there.
                                if(Integer.parseInt(cTmr)<98){
                                    if(ok) {
                                        final String devType = leeini.retrieveset("xTmr", getApplicationContext());

                                        String xdisp = "";
                                        if (Integer.parseInt(cTmr) + 1 < 10) {
                                            xdisp = "W0" + Integer.toString(Integer.parseInt(cTmr) +1 );
                                        } else {
                                            xdisp = "W" +  Integer.toString(Integer.parseInt(cTmr) +1 );
                                        }
                                        Log.i(TAG,"ENVIA:"+xdisp);
                                        mBService.send("cvONOFF/"+devType+"/cmd", xdisp);
                                    }
                                }
                            }else{
                                // The adapter only learns of the accumulated inserts once the
                                // empty end-of-list reply arrives.
                                xAdapter.notifyDataSetChanged();
                            }
                        }
                    }else{
                        Log.i(TAG,"repetido E:"+m);
                    }
                } catch (Exception e) {
                    // Any failure while handling a message is discarded, which silently ends the
                    // slot chain.
                    e.toString();
                }
            }
        }
    }

    /**
     * Clears tmr00 to tmr99, creates the adapter over _perTmrList with the service, and asks the
     * device for slot 00; the list itself is only cleared when the W00 reply comes back. It is
     * called from onServiceConnected and from the first ACTION_CONN_GET, and it uses mBService, so
     * it depends on the binding.
     */
    private void  inicio(){
        Log.i(TAG,"inicio");

        for (int i = 0; i < 100; i++) {
            leeini.saveset("tmr"+String.format("%02d", i), "",getApplicationContext());
        }

        final ListView listView = findViewById(R.id.lstV1);
        xAdapter = new custTimer(baseTimer.this, _perTmrList, mBService);
        listView.setAdapter(xAdapter);

        final String devType=leeini.retrieveset("xTmr", getApplicationContext());

        // enviado is set only when send reports success; otherwise a later ACTION_CONN_GET can
        // retry the W00 request.
        if(mBService.send("cvONOFF/"+devType+"/cmd", "W00")){
            enviado=true;
        }
    }
}
