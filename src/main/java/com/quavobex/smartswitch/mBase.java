/*
 * Main screen: it turns the device, scene and group records kept through leeini into a list with
 * sections, stays in step with AWSService, and sends commands through that service. onCreate
 * registers a receiver for three broadcast actions and calls inicio, which parses the dev, GR and
 * GRT keys into _perInfoList, starts the service if it is not running and binds to it. The binding
 * callback calls actualiza, which attaches the adapter, sends each non-header row a timestamped
 * message and drains the pending PEN commands. Incoming MESSAGE broadcasts change rows of that
 * same list in place and store their state, while rearmar rebuilds a caller's list around one
 * expanded section. A record is a string of fields split by "|@" behind a two-character prefix
 * such as X1 or X4, and that prefix picks the section it belongs to.
 */
package com.quavobex.smartswitch;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class mBase extends AppCompatActivity {

    private static final String TAG="mBase";

    /**
     * Built in actualiza and stays null until the binding first connects; the receiver calls
     * updateResults on it after changing rows, so row updates reach the screen only once actualiza
     * has run.
     */
    private customListAdapter xAdapter;
    /**
     * Rows shown by the list. inicio fills it, actualiza hands the same object to the adapter, and
     * the receiver edits its entries in place before passing it back through updateResults, so all
     * three work on one shared list.
     */
    private final List<PersInfo> _perInfoList = new ArrayList<PersInfo>();

    /**
     * Registered in onCreate for the MESSAGE, ACTION_CONN_LOST and ACTION_CONN_GET actions;
     * onDestroy unregisters it and sets it to null.
     */
    private MSGReciver rcv;

    /**
     * Set by onServiceConnected. actualiza and the T branch of the receiver send through it, so
     * both need the binding to have connected first.
     */
    private AWSService mBService;

    private boolean mSBound = false;
    /**
     * This phone's own id, read from devID in onCreate and again at the end of inicio; it is the
     * owner part of command topics for rows that have no remote owner.
     */
    private String devId;

    /**
     * The IBinder is the service's local AWSBinder, so the service object is reached directly, and
     * a completed connection is what first triggers actualiza.
     */
    private final ServiceConnection mSConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected)");
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // I get the service
            AWSService.AWSBinder binder = (AWSService.AWSBinder) service;
            mBService = binder.getService();
            mSBound = true;

            // The adapter can only be built and messages sent once mBService exists, so this is
            // where actualiza first runs; it runs again on each ACTION_CONN_GET broadcast.
            actualiza();
        }
    };

    @Override
   protected void onPause() {
       Log.i(TAG, "onPause");
       super.onPause();
       // Paired with activityResumed in onResume and onCreate; the connection-lost branch of the
       // receiver asks SSApp.isActivityVisible() to choose between showing a screen and ending the
       // process.
       SSApp.activityPaused();
   }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        SSApp.activityResumed();

        // The instance is created here for its class, which the running-service check below
        // compares by name.
        AWSService serviceAWS = new AWSService(getApplicationContext());
        leeini.retrieveset("devID",getApplicationContext());

        // If the service is no longer running when the screen comes back, the inicio activity is
        // opened on top; this activity is not finished here.
        if (!isMyServiceRunning(serviceAWS.getClass())) {
            Intent myIntent = new Intent(getApplicationContext(), inicio.class);
            startActivity(myIntent);
            return;
        }
    }

    @Override
    public void onRestart() {
        Log.i(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "OnDestroy");
        super.onDestroy();

        try {
            // The receiver is unregistered first and set to null so a later pass does not
            // unregister it twice; an exception here skips the unbind below as well.
            if(rcv!=null) {
                unregisterReceiver(rcv);
                rcv=null;
            }

            // A binding holds until it is unbound, whether or not it has connected; unbinding when
            // none was made throws, and nothing follows.
            unbindService(mSConnection);
        }catch (Exception e) {

        }
    }

    /**
     * Needs mBService set, so it is called from the binding callback and the ACTION_CONN_GET
     * branch. It replaces the adapter, sends a timestamped message to each non-header row's
     * command topic, then starts the chain that sends the stored pending commands.
     */
    private void actualiza()
    {
        Log.i(TAG, "actualiza");

        final ListView lstV1=findViewById(R.id.lstV1);

        // A new adapter on every call, so after a reconnect the list works with the current
        // service object and the current devId.
        xAdapter = new customListAdapter(this,_perInfoList, mBService,devId);

        lstV1.setAdapter(xAdapter);

        // Rows whose gettipo() is 1 are skipped; inicio and rearmar build their section headers
        // with 1 as the twelfth constructor argument.
        for(int a=0;a<_perInfoList.size();a++) {
            if(_perInfoList.get(a).gettipo()!=1) {
                // The payload is "8" followed by the local time as yyyyMMddHHmmss, fifteen
                // characters in all, built anew for each row.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String currentDateandTime = "8" + sdf.format(new Date());

                // A row with a remote owner is addressed under that owner's id, any other row
                // under this phone's devId, giving the topic cvONOFF/<owner>/<cvId>/cmd.
                if(_perInfoList.get(a).remoto.length()>0)
                    mBService.send("cvONOFF/"+_perInfoList.get(a).remoto +"/"+_perInfoList.get(a).getcvId()+"/cmd", currentDateandTime);
                else
                    mBService.send("cvONOFF/"+devId+"/"+_perInfoList.get(a).getcvId()+"/cmd", currentDateandTime);
            }
        }

        //disparos pendientes
        // The first command is sent now and each next one 300 ms after it through the main looper,
        // so the pauses between them do not freeze the screen.
        new Runnable() {
            // Created together with the anonymous object, so it posts to the looper of the thread
            // that runs actualiza.
            final Handler pausa = new Handler();
            // Index of the next PEN key. It grows only after a successful send, so keys PEN00 to
            // PEN99 go out strictly in order.
            int b = 0;

            @Override
            public void run() {
                if (b >= 100)
                    return;
                String cd  = "PEN" + String.format("%02d", b);

                // An absent or empty key ends the chain, so pending commands must sit in
                // consecutive keys starting at PEN00 with no gap.
                String val=leeini.retrieveset(cd,getBaseContext());

                if(val==null||(val!=null&&val.length()==0))
                    return;

                // A value is topic@@message split at the first @@; for example
                // "cvONOFF/abc/x1/cmd@@1" sends "1" to cvONOFF/abc/x1/cmd. A value with no @@
                // makes substring throw.
                String topic=val.substring(0,val.indexOf("@@"));
                String msm=val.substring(val.indexOf("@@")+2);

                boolean flg=mBService.send(topic, msm);

                // A failed send stops the chain and leaves the key stored, so the same command is
                // the first one tried on the next actualiza.
                if(!flg)
                    return;

                // Clearing the key only after a successful send keeps each command from being sent
                // twice by a later actualiza.
                leeini.saveset(cd, "", getApplicationContext());

                // A pause of 300 ms between commands spaces them out.
                b++;
                pausa.postDelayed(this, 300);
            }
        }.run();
    }

    private void inicio()
    {
        Log.i(TAG, "inicio");

        // Local mode hands the whole screen over to mBase1 before any list is built or any binding
        // is made.
        if(leeini.retrieveset("chkLocal", getApplicationContext()).equals("1")) {
            Intent myIntent = new Intent(getApplicationContext(), mBase1.class);
            startActivity(myIntent);
            finish();
            return;
        }

        _perInfoList.clear();

        Context tContex=getApplicationContext();

        //Dispositivos fav
        PersInfo listConnectFav = new PersInfo("\u2730 Favoritos", "",0,"",0,0,false,false,"FAVORITOS","","",1,"",0,0,0,"");
        // The Favoritos header is always the first row, which is why the mark set further down
        // addresses index 0.
        _perInfoList.add(listConnectFav);

        // dto counts X0 to X2 records, eflg turns true once any X1 or X4 row is added, and ESC
        // holds the growing subscription list.
        int dto=0;
        boolean eflg=false;
        String ESC="";

        try {
            leeini.eraseVal(tContex);

            // Keys dev00 to dev99 are read in order and the first absent or empty one ends the
            // scan, so records must be stored in consecutive keys.
            for (int a = 0; a < 100; a++) {
                String cd = "dev" + String.format("%02d", a);
                String data = leeini.retrieveset(cd, tContex);
                if (data == null || (data != null && data.length() == 0)) {
                    break;
                }

                if (data.substring(0, 1).equals("X")) {

                    String tipo = data.substring(0, 2);

                    // compareTo on the single second character: "0", "1" and "2" sort before "3",
                    // so X0, X1 and X2 records are parsed here while X3 and X4 records are not.
                    if (data.substring(1, 2).compareTo("3") < 0) {

                        // The text between the two-character prefix and the first |@ is saved
                        // under estDnn, where nn is the record's own index; a record in dev05
                        // writes estD05.
                        String estado = data.substring(2, data.indexOf("|@"));

                        leeini.saveset("estD" + String.format("%02d", a), estado, getApplicationContext());
                        dto++;

                        // A record holds
                        // cvId|@image|@name|@serial|@remote|@permisos|@ON|@age|@OFF|@..., and an
                        // optional order number follows the next separator; a missing separator
                        // throws and takes the error path below.
                        data = data.substring(2);
                        String cvId = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        // The image field must be a whole number; anything else makes parseInt
                        // throw and sends the screen down the error path.
                        int image = Integer.parseInt(data.substring(0, data.indexOf("|@")));
                        data = data.substring(data.indexOf("|@") + 2);
                        String nombre = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        String serial = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        String remoto = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        String permisos = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        String ON = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        String age1 = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        String OFF = data.substring(0, data.indexOf("|@"));
                        data = data.substring(data.indexOf("|@") + 2);
                        // orden defaults to "0"; when another |@ follows the OFF field, everything
                        // after it becomes orden and must also parse as an int further down.
                        String orden = "0";

                        if(data.indexOf("|@")>-1)
                            orden = data.substring(data.indexOf("|@") + 2);

                        PersInfo listConnect;

                        if (tipo.equals("X1")) {
                            // Only a serial of exactly 14 characters is passed to the row; a
                            // serial of any other length goes in as an empty string.
                            if(serial!=null&&serial.length()==14)
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), serial, image, GlobalVariables.imgOff, true, true, cvId, "#FFFFFF", cd,2,"",0,0,Integer.parseInt(orden),"");
                            else
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOff, true, true, cvId, "#FFFFFF", cd,2,"",0,0,Integer.parseInt(orden),"");

                            _perInfoList.add(listConnect);
                            eflg=true;
                        }

                        if (remoto.length() > 0) {
                            // Each record owned by another id appends "|cvONOFF/+/<cvId>/est" to
                            // ESC; onCreate resets ESC before inicio runs, so new entries do not
                            // pile up across activity restarts.
                            ESC = leeini.retrieveset("ESC", tContex) + "|" + "cvONOFF/+/" + cvId + "/est";
                            leeini.saveset("ESC", ESC, tContex);
                            // A running service subscribed ESC when it connected, maybe before this device was taken.
                            if (isMyServiceRunning(AWSService.class))
                                startService(new Intent(tContex, AWSService.class).setAction(AWSService.ACTION_RESUBS).putExtra("VALOR", "cvONOFF/+/" + cvId + "/est"));
                        }
                    }

                    // For an X4 record the description is the second field, between the first and
                    // second |@ after the prefix, and the whole record string is passed where
                    // device rows pass their cvId.
                    if(data.substring(0, 2).equals("X4")) {
                        String tData = data.substring(2);
                        tData = tData.substring(tData.indexOf("|@") + 2);
                        String desc = tData.substring(0, tData.indexOf("|@"));

                        PersInfo listConnect = new PersInfo(desc, "", 3, "", 99, GlobalVariables.imgOff, true, true, data, "#FFFFFF", cd,3,"",0,0,0,"");
                        _perInfoList.add(listConnect);
                        eflg=true;
                    }
                }
            }
        }catch(Exception ex){
            // Any exception in the scan lands here, for example a non-numeric image, permisos or
            // orden, or a record missing one of its separators.
            Log.i(TAG, "ERROR mBase");

            try {
                stopService(new Intent(getApplicationContext(), AWSService.class));
            } catch (Exception e) {
            } finally {
                Intent myInte = new Intent(this, nodisp.class);
                startActivity(myInte);
                finish();
            }
            // The service is stopped and this screen is leaving: nothing below may run.
            return;
        }

        //dto- cuantos dispositivos hay
        if(dto>0) {

            // With at least one X1 or X4 row, the Favoritos header gets "-", the same mark rearmar
            // gives the one section whose items are listed beneath it.
            if (eflg)
                _perInfoList.get(0).setage("-");

            //escenas
            PersInfo listConnect;
            // Escenas gets "+" when any X3 or X4 record exists and "" otherwise; in rearmar "+"
            // marks a section that has items not shown and "" an empty one.
            if (getFavX("3", tContex) > 0)
                listConnect = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS", "", "",1,"",0,0,0,"");
            else if (getFavX("4", tContex) > 0)
                listConnect = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS", "", "",1,"",0,0,0,"");
            else
                listConnect = new PersInfo("\u00a4 Escenas", "", 0, "", 0, 0, false, false, "ESCENAS", "", "",1,"",0,0,0,"");

            _perInfoList.add(listConnect);

            if (!eflg) {
                listConnect = new PersInfo("\u2261 Todos", "",0,"-",0,0,false,false,"TODOS","","",1,"",0,0,0,"");
                _perInfoList.add(listConnect);

                for (int a = 0; a < 100; a++) {
                    String cd = "dev" + String.format("%02d", a);
                    String data = leeini.retrieveset(cd, tContex);
                    // All 100 keys are visited here; an absent or empty key becomes "LL", which
                    // does not start with X, so a gap is skipped instead of ending the loop.
                    if (data == null || (data != null && data.length() == 0))
                        data = "LL";

                    if (data.substring(0, 1).equals("X")) {
                        if (data.substring(1, 2).compareTo("3") < 0) {
                            data = data.substring(2);
                            String cvId = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            int image = Integer.parseInt(data.substring(0, data.indexOf("|@")));
                            data = data.substring(data.indexOf("|@") + 2);
                            String nombre = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);

                            // campos faltantes toman valores por defecto
                            String serial = "";
                            String remoto = "";
                            String permisos = "3";
                            String orden = "0";

                            // Only cvId, image and name are required in this pass; serial, remoto
                            // and permisos are read only when their separators exist and otherwise
                            // keep "", "" and "3".
                            if (data.contains("|@")) {
                                serial = data.substring(0, data.indexOf("|@"));
                                data = data.substring(data.indexOf("|@") + 2);

                                if (data.contains("|@")) {
                                    remoto = data.substring(0, data.indexOf("|@"));
                                    data = data.substring(data.indexOf("|@") + 2);

                                    if (data.contains("|@")) {
                                        permisos = data.substring(0, data.indexOf("|@"));
                                        data = data.substring(data.indexOf("|@") + 2);
                                        // Once permisos has been read, the ON, age1 and OFF fields
                                        // must each be followed by |@, or substring throws; this
                                        // loop sits outside the try above.
                                        String ON = data.substring(0, data.indexOf("|@"));
                                        data = data.substring(data.indexOf("|@") + 2);
                                        String age1 = data.substring(0, data.indexOf("|@"));
                                        data = data.substring(data.indexOf("|@") + 2);
                                        String OFF = data.substring(0, data.indexOf("|@"));
                                        data = data.substring(data.indexOf("|@") + 2);

                                        if(data.indexOf("|@")>-1)
                                            orden = data.substring(data.indexOf("|@") + 2);
                                    }
                                }
                            }

                            // Same 14-character serial rule as the first pass, but rows here pass
                            // false as the eighth argument where the favorites pass true.
                            if(serial!=null&&serial.length()==14)
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), serial, image, GlobalVariables.imgOff, true, false, cvId, "#FFFFFF",cd,2,"",0,0,Integer.parseInt(orden),"");
                            else
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOff, true, false, cvId, "#FFFFFF",cd,2,"",0,0,Integer.parseInt(orden),"");

                            _perInfoList.add(listConnect);

                            if (remoto.length() > 0) {
                                ESC = leeini.retrieveset("ESC", tContex) + "|" + "cvONOFF/+/" + cvId + "/est";
                                leeini.saveset("ESC", ESC, tContex);
                            }
                        }
                    }
                }
            }
            else {
                listConnect = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS", "","",1,"",0,0,0,"");
                _perInfoList.add(listConnect);
            }

            // Group names sit in GR00 to GR99; an absent key ends the scan, while an empty value
            // is skipped without ending it.
            for (int a = 0; a < 100; a++) {
                String cd = "GR" + String.format("%02d", a);
                String data = leeini.retrieveset(cd, tContex);

                if (data == null)
                    break;

                if (data.length() > 0) {
                    PersInfo listConnect1;

                    // A group gets "+" when getGC finds a member key for it, and the GRnn key
                    // itself is passed where device rows pass their cvId.
                    if (getGC(String.format("%02d", a)) > 0)
                        listConnect1 = new PersInfo(data, "", 0, "+", 0, 0, false, false, cd, "", "",4,"",0,0,0,"");
                    else
                        listConnect1 = new PersInfo(data, "", 0, "", 0, 0, false, false, cd, "", "", 4,"",0,0,0,"");

                    _perInfoList.add(listConnect1);
                }
            }
        }
        else {
            // No X0 to X2 record was found, so the receiver is dropped and the nodisp screen
            // replaces this one; execution still continues to the service start below.
            if(rcv!=null)
                unregisterReceiver(rcv);

            Intent myInte = new Intent(this, nodisp.class);
            startActivity(myInte);
            finish();
        }

        // Reread so the adapter and command topics use the id stored at this moment.
        devId = leeini.retrieveset("devID", getApplicationContext());

        AWSService serviceAWS = new AWSService(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), serviceAWS.getClass());
        intent.setAction("com.quavobex.smartswitch.ACTION_START");
        intent.putExtra("ID", devId);

        // The service is started only when not already running, with action ACTION_START and the
        // phone id as ID; the bind uses the same intent with BIND_AUTO_CREATE, and its connection
        // leads to onServiceConnected and actualiza.
        if (!isMyServiceRunning(serviceAWS.getClass())) {
            startService(intent);
        }

        bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Compares the class name with each entry from ActivityManager.getRunningServices; any
     * exception is swallowed and reported as not running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.i("isMyServiceRunning?", "true");
                    return true;
                }
            }

            Log.i("isMyServiceRunning?", "false");
        }catch(Exception e) {}

        return false;
    }

    /**
     * When no dev00 record exists yet, the database named "db" plus the device id is opened, which
     * creates it if absent, and closed.
     */
    private void checkIfDb(String id)
    {
        String dev00=leeini.retrieveset("dev00",getApplicationContext());

        if(dev00==null||(dev00!=null&&dev00.length()==0)) {
            openOrCreateDatabase("db" + id, MODE_PRIVATE, null).close();
        }
    }

    /**
     * The order matters: ESC is reset before inicio appends remote topics, and the receiver and
     * layout are set up before inicio, whose binding later leads to actualiza finding the list
     * view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        Context tContex=getApplicationContext();
        devId=leeini.retrieveset("devID",tContex);

        // ESC starts with this phone's wildcard status topic cvONOFF/<devId>/+/est, and inicio
        // appends one topic for each remote-owned record with "|" between them.
        leeini.saveset("ESC", "cvONOFF/" +devId+ "/+/est" , tContex);

        checkIfDb(devId);

        // Called here as well as in onResume, before super.onCreate.
        SSApp.activityResumed();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mbase);

        IntentFilter intetFilter = new IntentFilter();
        intetFilter.addAction("com.quavobex.smartswitch.MESSAGE");
        intetFilter.addAction("com.quavobex.smartswitch.ACTION_CONN_LOST");
        intetFilter.addAction("com.quavobex.smartswitch.ACTION_CONN_GET");

        rcv = new mBase.MSGReciver();

        // Registered as not exported, so other apps cannot deliver these actions; all three arrive
        // at MSGReciver.onReceive.
        ContextCompat.registerReceiver(this, rcv, intetFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ImageView btnAyuda = findViewById(R.id.btnAyuda);
        ImageView btnConf = findViewById(R.id.btnConfig);
        ImageView btnEsc = findViewById(R.id.btnEsce);
        ImageView btnSalir = findViewById(R.id.btnSalir);

        btnSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out clears ingGuarda and devID before going back to the inicio activity
                // and finishing this one.
                leeini.saveset("ingGuarda", "",  getApplicationContext());
                leeini.saveset("devID", "",  getApplicationContext());

                Intent myInte = new Intent(v.getContext(), inicio.class);
                startActivity(myInte);
                finish();
            }
        });

        btnConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three dialog buttons dismisses the dialog, starts a screen and
                // finishes this one: add a device, add a scene, or reopen this screen.
                final Dialog dialog = new Dialog(v.getContext());
                dialog.setContentView(R.layout.cusdialog1);
                dialog.setTitle("Agregar");
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //transparent background

                Button btnDialog1 = dialog.findViewById(R.id.btnDispo);

                btnDialog1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        Intent myInte = new Intent(view.getContext(), aceptar.class);
                        startActivity(myInte);
                        finish();
                    }
                });

                Button btnDialog2 = dialog.findViewById(R.id.btnEscena);

                btnDialog2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        Intent myInte = new Intent(view.getContext(), basescena.class);
                        startActivity(myInte);
                        finish();
                    }
                });

                Button btnDialog3 = dialog.findViewById(R.id.btnCancelar);

                btnDialog3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // Cancel does not just close the dialog: it starts a new mBase, so
                        // onCreate and inicio rebuild the list from storage.
                        Intent myInte = new Intent(view.getContext(), mBase.class);
                        startActivity(myInte);
                        finish();
                    }
                });

                dialog.show();
            }
        });

        btnEsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the configd screen and finishes this one.
                Intent myInte = new Intent(v.getContext(), configd.class);
                startActivity(myInte);
                finish();
            }
        });

        btnAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);

                // The help dialog is sized to the whole display, in pixels from Display.getSize,
                // so it covers the screen.
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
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

                WebView wvText = dialog.findViewById(R.id.wvText);

                wvText.getSettings().setBuiltInZoomControls(false);
                // The help page is an app asset opened at its uso anchor; JavaScript and windows
                // opened by script are allowed for that page.
                wvText.getSettings().setJavaScriptEnabled(true);
                wvText.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wvText.getSettings().setLoadWithOverviewMode(false);
                wvText.getSettings().setUseWideViewPort(false);
                wvText.loadUrl("file:///android_asset/help.htm#uso");

                dialog.setCancelable(true);

                dialog.show();
            }
        });

        inicio();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the Back key does nothing on this screen.
        return;
    }

    /**
     * Returns 1 when key GRT<cd>00 holds a value and 0 otherwise: the loop breaks on the first
     * empty key and sets 1 on any filled one, so the first slot decides. For example cd "03"
     * checks GRT0300.
     */
    private int getGC(String cd) {
        int dto=0;

        for(int a=0;a<100;a++) {
            String cd1 = "GRT" + cd +String.format("%02d", a);

            String mcod = leeini.retrieveset(cd1, getApplicationContext());

            if(mcod==null||(mcod!=null&&mcod.length()==0))
                break;

            dto=1;
        }

        return dto;
    }

    /**
     * Returns 1 when some record among the consecutive dev keys starts with X followed by fX, or
     * with any X when fX is "0"; the first absent or empty key ends the search with 0. For example
     * fX "4" looks for an X4 record, and "0" asks whether any record exists at all.
     */
    private int getFavX(String fX,Context tC) {
        for (int a = 0; a < 100; a++) {
            String cd = "dev" + String.format("%02d", a);
            String data = leeini.retrieveset(cd, tC);
            if (data == null || (data != null && data.length() == 0))
                return 0;

            if (data.substring(0, 1).equals("X"))
                if (fX.equals("0") || (data.substring(0, 2).equals("X" + fX)))
                    return 1;

        }

        return 0;
    }

    //filtro:-(Descripcion)
    //tipo:FAVORITOS,ESCENAS,TODOS
    public void rearmar(String filtro,String tipo,List<PersInfo> perInfo,Context xCx,AWSService xAw)
    {
        // Rebuilds the caller's list in place. filtro "-" gives only the three section headers and
        // the groups; any other filtro lets tipo pick the one section whose items follow its "-"
        // header, while the other headers get "+" when they have items and "" when empty. A tipo
        // other than the three cases leaves the list empty.
        Log.i(TAG, "rearmar");

        perInfo.clear();

        leeini.retrieveset("devID", xCx);

        //si continua el filtro
        if (filtro.equals("-")) {

            PersInfo listConnect;

            if (getFavX("1", xCx) > 0)
                listConnect = new PersInfo("\u2730 Favoritos","",0,"+",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
            else if (getFavX("4", xCx) > 0)
                listConnect = new PersInfo("\u2730 Favoritos","",0,"+",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
            else
                listConnect = new PersInfo("\u2730 Favoritos","",0,"",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");

            perInfo.add(listConnect);

            if (getFavX("3", xCx) > 0)
                listConnect = new PersInfo("\u00a4 Escenas","",0,"+",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
            else if (getFavX("4", xCx) > 0)
                listConnect = new PersInfo("\u00a4 Escenas","",0,"+",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
            else
                listConnect = new PersInfo("\u00a4 Escenas","",0,"",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");

            perInfo.add(listConnect);
            listConnect = new PersInfo("\u2261 Todos","",0,"+",0,0,false, false,"TODOS","","",1,"",0,0,0,"");
            perInfo.add(listConnect);

            //GRUPOS
            for (int b = 0; b < 100; b++) {
                String cd  = "GR" + String.format("%02d", b);
                String data = leeini.retrieveset(cd, xCx);

                if (data == null)
                    break;

                if (data.length() > 0) {
                    if(getGC(String.format("%02d", b))>0)
                        listConnect = new PersInfo(data, "",0,"+",0,0, false,false, cd,"","",4,"",0,0,0,"");
                    else
                        listConnect = new PersInfo(data, "",0,"",0,0, false,false, cd,"","",4,"",0,0,0,"");

                    perInfo.add(listConnect);
                }
            }

            return;
        }

        switch(tipo){
            case "FAVORITOS":
                PersInfo listConnect;

                // Favoritos is the expanded section here and gets "-" when any X1 or X4 record
                // exists, with its items following in record order.
                if(getFavX("1",xCx)>0)
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"-",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                else if(getFavX("4",xCx)>0)
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"-",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                else
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                perInfo.add(listConnect);

                if(getFavX("1",xCx)>0||getFavX("4",xCx)>0) {
                    for (int a = 0; a < 100; a++) {
                        String cd = "dev" + String.format("%02d", a);
                        String data = leeini.retrieveset(cd, xCx);
                        // Stops at the first absent or empty dev key, like getFavX, so later
                        // records are not reached.
                        if (data == null || (data != null && data.length() == 0))
                            break;

                        // X4 rows are built the same way as in inicio, description from the second
                        // field and the whole record passed as the cvId argument.
                        if (data.substring(0, 2).equals("X4")) {
                            String tData = data.substring(2);
                            tData = tData.substring(tData.indexOf("|@") + 2);
                            String desc = tData.substring(0, tData.indexOf("|@"));

                            listConnect = new PersInfo(desc, "", 3, "", 99, GlobalVariables.imgOff, true, true, data, "#FFFFFF", cd,3,"",0,0,0,"");
                            perInfo.add(listConnect);
                        }

                        if (data.substring(0, 2).equals("X1")) {
                            data = data.substring(2);
                            String cvId = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            int image = Integer.parseInt(data.substring(0, data.indexOf("|@")));
                            data = data.substring(data.indexOf("|@") + 2);
                            String nombre = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String serial = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String remoto = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String permisos = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String ON = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String age1 = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String OFF = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String orden="0";

                            if(data.indexOf("|@")>-1)
                                orden = data.substring(data.indexOf("|@") + 2);

                            // estado guardado: estado, modo, tipoD, timers, temperatura(10), (10), fecha
                            int estado=0;
                            int modo=2;
                            int tipoD=0;
                            String timers="";
                            String temperatura="";
                            String fecha="";

                            // getVal gives the cached state for this cvId as one string; an empty
                            // value leaves modo at 2, so the row is shown off and a timestamp
                            // message goes out. A 38-character value splits into four single
                            // characters, ten for temperatura, ten skipped and a 14-character tail
                            // for fecha; a value under 24 characters throws.
                            String dt=leeini.getVal(cvId, xCx);

                            if(dt.length()>0) {
                                estado=Integer.parseInt(dt.substring(0,1));
                                dt=dt.substring(1);
                                modo=Integer.parseInt(dt.substring(0,1));
                                dt=dt.substring(1);
                                tipoD=Integer.parseInt(dt.substring(0,1));
                                dt=dt.substring(1);
                                timers=dt.substring(0,1);
                                dt=dt.substring(1);
                                temperatura=dt.substring(0,10);
                                dt=dt.substring(10);
                                fecha=dt.substring(10);
                            }

                            // modo 2 or 7 builds an off row and sends the same timestamp payload
                            // as actualiza to the row's command topic. With modo 0 the row follows
                            // estado: 1 shows the on image with the stored tail as its fourth
                            // argument, 0 the off image and false as the seventh argument.
                            if (modo != 0) {
                                if (modo == 2 || modo == 7) {
                                    // When the stored tail is 14 characters the record's serial is
                                    // passed, otherwise an empty string.
                                    if(fecha!=null&&fecha.length()==14)
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), serial, image, GlobalVariables.imgOff, true, true, cvId, "#FFFFFF",cd,2,"",0,0,Integer.parseInt(orden),"");
                                    else
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOff, true, true, cvId, "#FFFFFF",cd,2,"",0,0,Integer.parseInt(orden),"");

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                    String currentDateandTime = "8" + sdf.format(new Date());
                                    String devIdx = leeini.retrieveset("devID", xCx);

                                    if(remoto.length()>0)
                                        xAw.send("cvONOFF/"+remoto +"/"+cvId+"/cmd", currentDateandTime);
                                    else
                                        xAw.send("cvONOFF/"+devIdx+"/"+cvId+"/cmd", currentDateandTime);
                                }
                            } else if (estado != 0) {
                                if (estado == 1) {
                                    if (fecha != null && fecha.length() == 14)
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), fecha, image, GlobalVariables.imgOn, true, true, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);
                                    else
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOn, true, true, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);
                                }
                            } else if (fecha != null && fecha.length() == 14)
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), fecha, image, GlobalVariables.imgOff, false, true, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);
                            else
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOff, false, true, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);

                            perInfo.add(listConnect);
                        }
                    }
                }

                // The collapsed Escenas header gets "+" when any X4 or X3 record exists.
                if(getFavX("4",xCx)>0)
                    listConnect = new PersInfo("\u00a4 Escenas","",0,"+",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
                else if(getFavX("3",xCx)>0)
                    listConnect = new PersInfo("\u00a4 Escenas","",0,"+",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
                else
                    listConnect = new PersInfo("\u00a4 Escenas","",0,"",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
                perInfo.add(listConnect);

                if(getFavX("0",xCx)>0)
                    listConnect = new PersInfo("\u2261 Todos","",0,"+",0,0,false, false,"TODOS","","",1,"",0,0,0,"");
                else
                    listConnect = new PersInfo("\u2261 Todos","",0,"",0,0,false, false,"TODOS","","",1,"",0,0,0,"");
                perInfo.add(listConnect);

                for (int a = 0; a < 100; a++) {
                    String cd  = "GR" + String.format("%02d", a);
                    String data = leeini.retrieveset(cd, xCx);

                    if (data == null)
                        break;

                    if (data.length() > 0) {
                        PersInfo listConnect1;
                        if(getGC(String.format("%02d", a))>0)
                            listConnect1 = new PersInfo(data, "",0,"+",0,0, false,false, cd,"","",4,"",0,0,0,"");
                        else
                            listConnect1 = new PersInfo(data, "",0,"",0,0, false,false, cd,"","",4,"",0,0,0,"");

                        perInfo.add(listConnect1);
                    }
                }

                return;
            case "ESCENAS":
                if(getFavX("1",xCx)>0)
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"+",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                else if(getFavX("4",xCx)>0)
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"+",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                else
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                perInfo.add(listConnect);

                // Escenas is expanded when an X3 or X4 record exists; otherwise its header gets ""
                // and no scene is listed.
                if(getFavX("3",xCx)>0||getFavX("4",xCx)>0) {
                    listConnect = new PersInfo("\u00a4 Escenas", "", 0, "-", 0, 0, false, false, "ESCENAS", "","",1,"",0,0,0,"");
                    perInfo.add(listConnect);

                    for (int a = 0; a < 100; a++) {
                        String cd  = "dev" + String.format("%02d", a);
                        String data = leeini.retrieveset(cd, xCx);

                        if (data == null || (data != null && data.length() == 0))
                            data = "LL";

                        // All 100 keys are scanned with gaps read as "LL"; prefixes sorting after
                        // "X2", such as X3 and X4, are listed, X4 rows with true as the eighth
                        // argument and the rest with false.
                        if (data.substring(0, 2).compareTo("X2") > 0) {
                            String tData = data.substring(2);
                            tData = tData.substring(tData.indexOf("|@") + 2);
                            String desc = tData.substring(0, tData.indexOf("|@"));

                            if(data.substring(0, 2).compareTo("X4") == 0) {
                                listConnect = new PersInfo(desc, "", 3, "", 99, GlobalVariables.imgOff, true, true, data, "#FFFFFF",cd,3,"",0,0,0,"");
                                perInfo.add(listConnect);
                            }
                            else {
                                listConnect = new PersInfo(desc, "", 3, "", 99, GlobalVariables.imgOff, true, false, data, "#FFFFFF", cd,3,"",0,0,0,"");
                                perInfo.add(listConnect);
                            }
                        }
                    }
                }
                else {
                    listConnect = new PersInfo("\u00a4 Escenas","",0,"",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
                    perInfo.add(listConnect);
                }

                if (getFavX("0", xCx) > 0)
                    listConnect = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS", "","",1,"",0,0,0,"");
                else
                    listConnect = new PersInfo("\u2261 Todos","",0,"",0,0,false, false,"TODOS","","",1,"",0,0,0,"");
                perInfo.add(listConnect);

                for (int b = 0; b < 100; b++){
                    String cd  = "GR" + String.format("%02d", b);
                    String data = leeini.retrieveset(cd, xCx);

                    if (data == null)
                        break;

                    if (data.length() > 0) {
                        PersInfo listConnect1;

                        if(getGC(String.format("%02d", b))>0)
                            listConnect1 = new PersInfo(data,"",0,"+",0,0, false,false, cd,"","",4,"",0,0,0,"");
                        else
                            listConnect1 = new PersInfo(data,"",0,"",0,0, false,false, cd,"","",4,"",0,0,0,"");

                        perInfo.add(listConnect1);
                    }
                }

                return;
            case "TODOS":
                if(getFavX("1",xCx)>0)
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"+",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                else if(getFavX("4",xCx)>0)
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"+",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                else
                    listConnect = new PersInfo("\u2730 Favoritos","",0,"",0,0,false, false,"FAVORITOS","","",1,"",0,0,0,"");
                perInfo.add(listConnect);

                if(getFavX("3",xCx)>0)
                    listConnect = new PersInfo("\u00a4 Escenas","",0,"+",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
                else if(getFavX("4",xCx)>0)
                    listConnect = new PersInfo("\u00a4 Escenas","",0,"+",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
                else
                    listConnect = new PersInfo("\u00a4 Escenas","",0,"",0,0,false, false,"ESCENAS","","",1,"",0,0,0,"");
                perInfo.add(listConnect);

                if (getFavX("0", xCx) > 0) {
                    listConnect = new PersInfo("\u2261 Todos","",0,"-",0,0,false, false,"TODOS","","",1,"",0,0,0,"");
                    perInfo.add(listConnect);

                    for (int a = 0; a < 100; a++) {
                        String cd = "dev" + String.format("%02d", a);
                        String data = leeini.retrieveset(cd, xCx);

                        if (data == null || (data != null && data.length() == 0))
                            break;

                        if (data.substring(0, 1).equals("X") && data.substring(0, 2).compareTo("X3") < 0) {
                            // canDlt is true only for X1 records and goes in as the eighth
                            // argument, matching the value inicio gives favorite rows.
                            Boolean canDlt=false;

                            if(data.substring(0, 2).equals("X1"))
                                canDlt=true;

                            data = data.substring(2);
                            String cvId = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            int image = Integer.parseInt(data.substring(0, data.indexOf("|@")));
                            data = data.substring(data.indexOf("|@") + 2);
                            String nombre = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String serial = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String remoto = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String permisos = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String ON = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String age1 = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String OFF = data.substring(0, data.indexOf("|@"));
                            data = data.substring(data.indexOf("|@") + 2);
                            String orden="0";

                            if(data.indexOf("|@")>-1)
                                orden = data.substring(data.indexOf("|@") + 2);

                            // estado guardado: estado, modo, tipoD, timers, temperatura(10), (10), fecha
                            int estado=0;
                            int modo=2;
                            int tipoD=0;
                            String timers="";
                            String temperatura="";
                            String fecha="";

                            // Same cached-state layout and same choice of row as in the FAVORITOS
                            // case, so both views show a device the same way.
                            String dt=leeini.getVal(cvId, xCx);

                            if(dt.length()>0) {
                                estado = Integer.parseInt(dt.substring(0, 1));
                                dt = dt.substring(1);
                                modo = Integer.parseInt(dt.substring(0, 1));
                                dt = dt.substring(1);
                                tipoD = Integer.parseInt(dt.substring(0, 1));
                                dt = dt.substring(1);
                                timers = dt.substring(0, 1);
                                dt = dt.substring(1);
                                temperatura = dt.substring(0, 10);
                                dt = dt.substring(10);
                                fecha = dt.substring(10);
                            }

                            if (modo != 0) {
                                if (modo == 2 || modo == 7) {
                                    if(fecha!=null&&fecha.length()==14)
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), serial, image, GlobalVariables.imgOff, true, canDlt, cvId, "#FFFFFF",cd,2,"",0,0,Integer.parseInt(orden),"");
                                    else
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOff, true, canDlt, cvId, "#FFFFFF",cd,2,"",0,0,Integer.parseInt(orden),"");

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                    String currentDateandTime = "8" + sdf.format(new Date());
                                    String devIdx = leeini.retrieveset("devID", xCx);

                                    if(remoto.length()>0)
                                        xAw.send("cvONOFF/"+remoto+"/"+cvId+"/cmd", currentDateandTime);
                                    else
                                        xAw.send("cvONOFF/"+devIdx+"/"+cvId+"/cmd", currentDateandTime);
                                }
                            } else if (estado != 0) {
                                if (estado == 1) {
                                    if (fecha != null && fecha.length() == 14)
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), fecha, image, GlobalVariables.imgOn, true, canDlt, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);
                                    else
                                        listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOn, true, canDlt, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);
                                }
                            } else if (fecha != null && fecha.length() == 14)
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), fecha, image, GlobalVariables.imgOff, false, canDlt, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);
                            else
                                listConnect = new PersInfo(nombre, remoto, Integer.parseInt(permisos), "", image, GlobalVariables.imgOff, false, canDlt, cvId, "#FFFFFF", cd,modo,timers,0,0,tipoD,temperatura);

                            perInfo.add(listConnect);
                        }
                    }
                }
                else {
                    listConnect = new PersInfo("\u2261 Todos","",0,"",0,0,false, false,"TODOS","","",1,"",0,0,0,"");
                    perInfo.add(listConnect);
                }

                for (int a = 0; a < 100; a++) {
                    String cd  = "GR" + String.format("%02d", a);
                    String data = leeini.retrieveset(cd, xCx);

                    if (data == null)
                        break;

                    if (data.length() > 0) {
                        PersInfo listConnect1;
                        if(getGC(String.format("%02d", a))>0)
                            listConnect1 = new PersInfo(data,"",0,"+",0,0, false,false, cd,"","",4,"",0,0,0,"");
                        else
                            listConnect1 = new PersInfo(data,"",0,"",0,0, false,false, cd,"","",4,"",0,0,0,"");

                        perInfo.add(listConnect1);
                    }
                }

                return;
        }
    }

    /**
     * Called when a 0 or 1 message changed no row's stored state; characters 17 to 33 of the
     * topic, seventeen characters, are the key handed to clsVal. A topic shorter than 34
     * characters throws inside the try and nothing is cleared.
     */
    private void guardaY(String topic,String msm)
    {
        try {
            String ur = topic.substring(17, 34);
            String ls = msm.substring(0, 1);

            switch (ls) {
                case "0":
                case "1":
                    leeini.clsVal(ur, getApplicationContext());
                    break;
            }
        }catch(Exception ex) {  }
    }

    /**
     * Handles the three actions registered in onCreate; all of the work runs inside one try, so a
     * malformed message is logged and dropped without affecting later ones.
     */
    public class MSGReciver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, intent.getAction());

            try {
                if(intent.getAction().equals("com.quavobex.smartswitch.MESSAGE")) {

                    // A MESSAGE broadcast carries the topic and the payload as the "topic" and
                    // "mensaje" extras, and the payload's first character picks the branch.
                    String topic = intent.getStringExtra("topic");
                    String msm = intent.getStringExtra("mensaje");

                    Log.i(TAG,msm);

                    // An empty payload makes substring throw and the message is dropped by the
                    // catch below.
                    switch(msm.substring(0, 1)) {
                        case "@":
                            // "@" sets tipo 2 on the first row whose cvId occurs in the topic and
                            // refreshes the list; later matching rows are left alone.
                            for(int a=0;a<_perInfoList.size();a++) {
                                if (topic.contains(_perInfoList.get(a).getcvId())) {
                                    _perInfoList.get(a).settipo(2);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            xAdapter.updateResults(_perInfoList);
                                        }
                                    });

                                    break;
                                }
                            }

                            break;
                        case "R":
                            // REFRESCO restarts this activity so the list is rebuilt from storage;
                            // REFRESCOB only shows a connection-error toast.
                            if(msm.equals("REFRESCO")) {
                                Intent myIntent = new Intent(mBase.this, mBase.class);
                                startActivity(myIntent);
                                finish();
                            }else if(msm.equals("REFRESCOB")){
                                Toast toast = Toast.makeText(getBaseContext(), "Error en la conexi\u00f3n de internet, intenta en unos segundos.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                            break;
                        case "0":
                        case "1":
                            // wwflg records whether the default branch stored a state; when no row
                            // did, guardaY clears the cached entry named in the topic.
                            boolean wwflg=false;

                            String lstx="";
                            String desc;

                            // Every row whose cvId occurs anywhere in the topic is updated, not
                            // just the first one, and lstx ends as the last match; desc is set
                            // only on a match, and continue skips the switch otherwise.
                            for(int a=0;a<_perInfoList.size();a++) {
                                if(topic.contains(_perInfoList.get(a).getcvId())) {
                                    lstx=_perInfoList.get(a).getcvId();
                                    // Characters 3 and 4 of the cvId choose the branch: TM rows
                                    // take a dimmer value, all others a temperature; a cvId
                                    // shorter than five characters throws.
                                    desc = _perInfoList.get(a).getcvId().substring(3, 5);
                                } else
                                    continue;

                                switch (desc) {
                                    // Payload layout: character 0 is the state, characters 1 to 14
                                    // the age text, character 15 the timers flag, 17 to 23 a
                                    // numeric field. An update runs only when the row's image
                                    // differs from the reported state or its tipo is not 0, so a
                                    // repeated report with tipo 0 changes nothing.
                                    case "TM":
                                        //fecha,timer,dimmer
                                        if (msm.substring(0, 1).equals("0"))
                                            if (_perInfoList.get(a).getbtn() != GlobalVariables.imgOff || _perInfoList.get(a).gettipo() != 0) {
                                                // A payload of 16 to 23 characters sets age and
                                                // timers and then throws on the numeric slice, which
                                                // the inner catch ignores; a payload of 15
                                                // characters or fewer only resets timers to "0".
                                                if (msm.length() > 15) {
                                                    try {
                                                        _perInfoList.get(a).setage(msm.substring(1, 15));
                                                        _perInfoList.get(a).settimers(msm.substring(15, 16));
                                                        // trim strips padding from the seven-character
                                                        // slice, so "     50" gives a dimmer of 50.
                                                        _perInfoList.get(a).setdimmer(Integer.parseInt(msm.substring(17, 24).trim()));
                                                    } catch (Exception ex) {
                                                    }
                                                } else {
                                                    _perInfoList.get(a).settimers("0");
                                                }

                                                // An off report leaves the row with btn1 0, tipo 7,
                                                // not pressed and the off image; tipo 7 lets the
                                                // next report through the check above.
                                                _perInfoList.get(a).setbtn1(0);
                                                _perInfoList.get(a).settipo(7);
                                                _perInfoList.get(a).setpress(false);
                                                _perInfoList.get(a).setbtn(GlobalVariables.imgOff);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        xAdapter.updateResults(_perInfoList);
                                                    }
                                                });
                                            }

                                        if (msm.substring(0, 1).equals("1"))
                                            if (_perInfoList.get(a).getbtn() != GlobalVariables.imgOn || _perInfoList.get(a).gettipo() != 0) {
                                                // This tipo 0 is replaced by tipo 7 a few lines
                                                // below, before the list is refreshed.
                                                _perInfoList.get(a).settipo(0);

                                                if(msm.length()>15) {
                                                    try {
                                                        _perInfoList.get(a).setage(msm.substring(1, 15));
                                                        _perInfoList.get(a).settimers(msm.substring(15, 16));
                                                        _perInfoList.get(a).setdimmer(Integer.parseInt(msm.substring(17, 24).trim()));
                                                    }catch(Exception ex) {}
                                                }
                                                else
                                                    _perInfoList.get(a).settimers("0");

                                                _perInfoList.get(a).setbtn1(1);
                                                _perInfoList.get(a).settipo(7);
                                                _perInfoList.get(a).setpress(true);
                                                _perInfoList.get(a).setbtn(GlobalVariables.imgOn);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        xAdapter.updateResults(_perInfoList);
                                                    }
                                                });
                                            }

                                        break;
                                    default:
                                        //fecha,timer,temperatura
                                        if (msm.substring(0, 1).equals("0"))
                                            if (_perInfoList.get(a).getbtn() != GlobalVariables.imgOff || _perInfoList.get(a).gettipo() != 0) {
                                                // tipoD starts at 0 and becomes 1 only when the
                                                // numeric slice is not "----.--" and parses below
                                                // 126.01; for example "  23.50" parses to 23.5 and
                                                // gives tipoD 1.
                                                _perInfoList.get(a).tipoD=0;
                                                if (msm.length() > 15) {
                                                    try {
                                                        _perInfoList.get(a).setage(msm.substring(1, 15));
                                                        _perInfoList.get(a).settimers(msm.substring(15, 16));
                                                        _perInfoList.get(a).settemperatura(msm.substring(17, 24));

                                                        if(!msm.substring(17, 24).equals("----.--"))
                                                            if(Float.parseFloat(msm.substring(17, 24))<126.01) {
                                                                try {
                                                                    _perInfoList.get(a).tipoD = 1;
                                                                } catch (Exception ex) {
                                                                }
                                                            }
                                                    } catch (Exception ex) {
                                                    }
                                                } else {
                                                    _perInfoList.get(a).settimers("0");
                                                }

                                                _perInfoList.get(a).settipo(0);
                                                _perInfoList.get(a).setpress(false);
                                                _perInfoList.get(a).setbtn(GlobalVariables.imgOff);

                                                // The new state is stored through putVal with the
                                                // state digit, 0, tipoD, timers, temperature, an
                                                // empty string and the age, and wwflg then notes
                                                // that storage happened.
                                                leeini.putVal(getApplicationContext(), _perInfoList.get(a).getcvId(), Integer.parseInt(msm.substring(0, 1)), 0,_perInfoList.get(a).tipoD,_perInfoList.get(a).gettimers(),_perInfoList.get(a).gettemperatura(),"",_perInfoList.get(a).getage());

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        xAdapter.updateResults(_perInfoList);
                                                    }
                                                });

                                                wwflg=true;
                                            }

                                        if (msm.substring(0, 1).equals("1"))
                                            if (_perInfoList.get(a).getbtn() != GlobalVariables.imgOn || _perInfoList.get(a).gettipo() != 0) {
                                                _perInfoList.get(a).tipoD=0;
                                                _perInfoList.get(a).settipo(0);

                                                if(msm.length()>15) {
                                                    try {
                                                        _perInfoList.get(a).setage(msm.substring(1, 15));
                                                        _perInfoList.get(a).settimers(msm.substring(15, 16));
                                                        _perInfoList.get(a).settemperatura(msm.substring(17,24));
                                                        if(!msm.substring(17, 24).equals("----.--"))
                                                            if(Float.parseFloat(msm.substring(17, 24))<126.01) {
                                                                try {
                                                                    _perInfoList.get(a).tipoD = 1;
                                                                } catch (Exception ex) {
                                                                }
                                                            }
                                                    }catch(Exception ex) {}
                                                }
                                                else
                                                    _perInfoList.get(a).settimers("0");

                                                _perInfoList.get(a).settipo(0);
                                                _perInfoList.get(a).setpress(true);
                                                _perInfoList.get(a).setbtn(GlobalVariables.imgOn);

                                                // Same storage as for an off report, now with state
                                                // digit 1.
                                                leeini.putVal(getApplicationContext(), _perInfoList.get(a).getcvId(), Integer.parseInt(msm.substring(0, 1)), 0,_perInfoList.get(a).tipoD,_perInfoList.get(a).gettimers(),_perInfoList.get(a).gettemperatura(),"",_perInfoList.get(a).getage());

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        xAdapter.updateResults(_perInfoList);
                                                    }
                                                });

                                                wwflg=true;
                                            }

                                        // CO and IN rows get tipoD 5 and 6 after the update,
                                        // whether or not an update ran; putVal above received the
                                        // value from before this override.
                                        if(_perInfoList.get(a).getcvId().substring(3, 5).equals("CO"))
                                            _perInfoList.get(a).tipoD=5;

                                        if(_perInfoList.get(a).getcvId().substring(3, 5).equals("IN"))
                                            _perInfoList.get(a).tipoD=6;

                                        break;
                                    }
                            }

                            String cT = "";
                            // The header temperature comes from the row whose cvId equals the
                            // stored baseTempe, when that key is set and non-empty; failing that,
                            // from the first row with a non-empty temperature.
                            String baseT = leeini.retrieveset("baseTempe", getApplicationContext());

                            if (baseT != null && baseT.length() > 0) {
                                for (int a = 0; a < _perInfoList.size(); a++) {
                                    if (_perInfoList.get(a).getcvId().equals(baseT)) {
                                        cT = _perInfoList.get(a).gettemperatura();
                                        break;
                                    }
                                }
                            }

                            if (cT.length() == 0)
                                for (int a = 0; a < _perInfoList.size(); a++) {
                                    cT = _perInfoList.get(a).gettemperatura();

                                    if (cT == null || (cT != null && cT.length() == 0))
                                        cT = "";

                                    if (cT.length() > 0) {
                                        cT = _perInfoList.get(a).gettemperatura();
                                        break;
                                    }
                                }

                                // This display block runs however cT was found; the if above
                                // governs only the for loop.
                                final TextView txt1 = findViewById(R.id.temperatura);

                                if (cT == null || (cT != null && cT.length() == 0))
                                    txt1.setText("");
                                // "----.--" leaves the text as it was, and an empty cT, cleared
                                // above, then fails parseFloat and the catch ignores it; "  23.50"
                                // shows as 23.5ºC, formatted to one decimal in the default locale.
                                if (!cT.equals("----.--")) {
                                    try {
                                        float grados = Float.parseFloat(cT);

                                        if(grados<126.01)
                                            txt1.setText(String.format("%.1f", grados) + "\u00baC");
                                    } catch (Exception ex) {
                                    }
                                }

                            // Saved under the last matched cvId plus TT; with no match lstx is
                            // empty and the key is just TT.
                            leeini.saveset(lstx+"TT", cT, getApplicationContext());
                            if(!wwflg)
                                guardaY(topic,msm);

                            break;
                        case "T":
                            // A T message is kept whole under tmpADis, because the command topic
                            // below is read back from that stored copy.
                            leeini.saveset("tmpADis", msm,  getApplicationContext());

                            Boolean tFnd=false;

                            for(int a=0;a<100;a++) {
                                String cd = String.format("%02d", a);
                                cd = "dev" + cd;

                                String data = leeini.retrieveset(cd, getBaseContext());
                                if (data == null || (data != null && data.length() == 0))
                                    break;

                                // Each record's cvId is the text between its two-character prefix
                                // and the first |@; a record with no |@ throws and drops the
                                // message.
                                String cvId = data.substring(2, data.indexOf("|@"));

                                if(msm.contains(cvId)) {
                                    tFnd=true;

                                    // A matching record is rewritten as its old prefix plus the
                                    // message from character 6 on, so the rest of the message must
                                    // already follow the record layout.
                                    String tCad=data.substring(0,2)+msm.substring(6);

                                    leeini.saveset(cd, tCad, getApplicationContext());
                                }
                            }

                            // No stored record matched the message, so the aceptar screen takes
                            // over and this one finishes.
                            if(!tFnd) {
                                Intent myIntent = new Intent(mBase.this, aceptar.class);
                                startActivity(myIntent);
                                finish();
                                return;
                            }

                            String tCad = leeini.retrieveset("tmpADis", getApplicationContext());
                            // Five cuts past |@ land on the sixth field, which is read up to the
                            // next |@ and becomes the id in cvONOFF/<id>/1/cmd for the AC command.
                            String devIdC = tCad.substring(tCad.indexOf("|@") + 2);
                            devIdC = devIdC.substring(devIdC.indexOf("|@") + 2);
                            devIdC = devIdC.substring(devIdC.indexOf("|@") + 2);
                            devIdC = devIdC.substring(devIdC.indexOf("|@") + 2);
                            devIdC = devIdC.substring(devIdC.indexOf("|@") + 2);
                            devIdC = devIdC.substring(0, devIdC.indexOf("|@"));

                            mBService.send("cvONOFF/" + devIdC + "/1/cmd", "AC");

                            Toast toast = Toast.makeText(getBaseContext(), "Actualizaron uno de los dispositivos que te compartieron.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // Restarting this activity makes inicio reread the rewritten records.
                            Intent myIntent = new Intent(mBase.this, mBase.class);
                            startActivity(myIntent);
                            finish();
                    }

                    return;
                }

                if(intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_LOST")) {
                    Log.i(TAG,"ACTION_CONN_LOST");

                    // When SSApp reports the screen as visible, the noInternet screen takes over;
                    // otherwise the activity finishes and System.exit(0) ends the whole process.
                    if(SSApp.isActivityVisible()) {
                        Intent myInte = new Intent(mBase.this, noInternet.class);
                        startActivity(myInte);
                        finish();
                    }else {
                        Log.i(TAG,"FINISH");
                        finish();
                        System.exit(0);
                    }

                    return;
                }

                if(intent.getAction().equals("com.quavobex.smartswitch.ACTION_CONN_GET")) {
                    Log.i(TAG,"ACTION_CONN_GET");

                    // After a reconnect the adapter is rebuilt, every row is messaged again and
                    // pending commands are resent.
                    actualiza();
                }
            }catch(Exception ex) {
              // Exceptions from every branch end up here and are only logged.
              Log.i(TAG,ex.toString());
            }

        }
    }
}
