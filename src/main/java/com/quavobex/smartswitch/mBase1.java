package com.quavobex.smartswitch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every way out of this screen removes timerRunnable before finish() or in onDestroy, so the
 * 5-second polling loop ends with the activity.
 */
public class mBase1 extends AppCompatActivity {

    private static final String TAG = "mBase1";
    /**
     * Rows shown on screen, headers included. A ConsultaEstado reply updates whatever row sits at
     * the index it was given, so the positions of this list must stay put while requests are
     * pending.
     */
    private final List<PersInfo> _perInfoList = new ArrayList<>();
    /**
     * actualiza replaces this with a new adapter on every cycle. A ConsultaEstado reply calls
     * updateResults on whichever adapter is current when the reply arrives.
     */
    private customListAdapter1 xAdapter;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. timerRunnable therefore runs there, and actualiza's findViewById and
     * setAdapter calls need that.
     */
    Handler timerHandler = new Handler();
    /**
     * Device id read from the devID setting in onCreate. It is passed to each new adapter and
     * becomes the first ESC topic.
     */
    private String devId;

    protected void onPause() { Log.i(TAG,"onPause"); super.onPause();  }

    public void onResume() { Log.i(TAG,"onResume"); super.onResume(); }

    @Override
    public void onRestart() { Log.i(TAG,"onRestart"); super.onRestart(); }

    /**
     * The back key is swallowed: the empty body never calls the superclass, so back does not
     * finish the activity. Leaving happens only through the buttons wired in onCreate.
     */
    @Override
    public void onBackPressed() {  }

    @Override
    public void onDestroy() { Log.i(TAG,"OnDestroy"); super.onDestroy();
        // Stops the polling loop. Without this, the handler would keep running actualiza against a
        // destroyed activity every 5 seconds.
        try { timerHandler.removeCallbacks(timerRunnable); } catch (Exception e) { }
    }

    /**
     * Blanks all 100 estD slots and their W and T companions, so inicio starts from an empty state
     * table before it reseeds slots for the records it finds. Without this, slots left from an
     * earlier run at indexes that now hold other records would still be matched by estLee.
     */
    private void estVacia() {
       String xnu="", estkey="";
        for (int i=0; i<100; i++) {
            // Slot keys use two digits. For example, i = 7 gives estD07, estD07W and estD07T.
            estkey = "estD" + String.format("%02d", i);
            leeini.saveset(estkey, "", getApplicationContext());
            leeini.saveset(estkey+"W", "", getApplicationContext());
            leeini.saveset(estkey+"T", xnu, getApplicationContext());
        }
    }

    /**
     * Returns the state digit of the first estD slot whose text contains estnom, or 3 when no slot
     * matches. Matching is by substring, and an empty slot does not end the scan, so all 100 slots
     * are checked unless one matches or a read throws. Example: a slot holding "ab$1" gives 1 for
     * estnom "ab".
     */
    private int estLee(String estnom, Context context) {
        String xnu="", estkey="";
        // rearmar treats 0 as off and any other value as on, so the default 3 shows an unknown
        // device as on.
        int resu = 3;
        for (int i=0; i<100; i++) {
            estkey = "estD" + String.format("%02d", i);
            try {
                xnu = leeini.retrieveset(estkey, context);
                if (xnu.contains(estnom)) {
                    // Only the last character is parsed, so states are single digits. If that
                    // character is not a digit, parseInt throws, the catch ends the search, and
                    // resu stays 3.
                    resu = Integer.parseInt(xnu.substring(xnu.length() - 1, xnu.length()));
                    break;
                }
            } catch(Exception e) { break; }
        }
        return(resu);
    }

    /**
     * Returns the W companion of the first slot whose text contains estnom. It returns "" when no
     * slot matches or a read throws. rearmar uses the result as the row's serial only when it is
     * exactly 14 characters long.
     */
    private String estLeeF(String estnom, Context context) {
        String xnu="", estkey="";
        for (int i=0; i<100; i++) {
            estkey = "estD" + String.format("%02d", i);
            try {
                xnu = leeini.retrieveset(estkey, context);
                if (xnu.contains(estnom)) {
                    xnu = leeini.retrieveset(estkey+"W", context);
                    break;
                }
                // Clearing the text of each slot that does not match means a loop that ends
                // without a match returns "" rather than the text of the last slot read.
                xnu="";
            } catch (Exception e) { xnu=""; break; }
        }
        return(xnu);
    }

    /**
     * Same search as estLeeF, but returns the T companion. rearmar passes that value to PersInfo
     * as the row's timers.
     */
    private String estLeeT(String estnom, Context context) {
        String xnu="", estkey="";
        for (int i=0; i<100; i++) {
            estkey = "estD" + String.format("%02d", i);
            try {
                xnu = leeini.retrieveset(estkey, context);
                if (xnu.contains(estnom)) {
                    xnu = leeini.retrieveset(estkey+"T", context);
                    break;
                }
                xnu="";
            } catch(Exception e) { xnu=""; break; }
        }
        return(xnu);
    }

    /**
     * Overwrites the first slot whose text contains estnom with estnom$valor and replaces its W
     * and T values. If no slot contains estnom, nothing is written, so states are only recorded
     * for switches that inicio seeded. Example: estGraba("ab","1","","") turns "ab$2" into "ab$1".
     * After that, estLee returns 1 and estLeeF and estLeeT return "".
     */
    private void estGraba(String estnom, String valor, String foto, String timers) {
        String xnu="", estkey="";
        for (int i=0; i<100; i++) {
            estkey = "estD" + String.format("%02d", i);
            try {
                xnu = leeini.retrieveset(estkey, getApplicationContext());
                if (xnu.contains(estnom)) {
                    leeini.saveset(estkey, estnom + "$" + valor, getApplicationContext());
                    leeini.saveset(estkey+"W", foto, getApplicationContext());
                    leeini.saveset(estkey+"T", timers, getApplicationContext());
                    break;
                }
            } catch(Exception e) { break; }
        }
    }

    /**
     * Runs actualiza and then reschedules itself, giving a 5000 ms cycle. The cycle continues
     * until removeCallbacks is called in onDestroy or just before a navigation.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            actualiza();
            // The delay counts from when the requests were started, not from when their replies
            // arrive. Replies are handled off the main thread by ConsultaEstado, so a slow device
            // does not stretch the cycle.
            timerHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Rebinds lstV1 to a fresh adapter over _perInfoList, then asks each eligible device for its
     * state. A row is queried only when all of these hold: its tipo is not 1 (header rows are
     * built with tipo 1), its remoto field is empty, the EXPIP setting is empty, and tIP finds a
     * non-empty IP for its getcvId value.
     */
    private void actualiza() {
        /* actualiza estados consultando cada dispositivo por su ip local */
        String ip="", ruta="";
        ListView lstV = findViewById(R.id.lstV1);
        xAdapter = new customListAdapter1(this, _perInfoList, devId);
        lstV.setAdapter(xAdapter);
        for (int i=0; i<_perInfoList.size(); i++) {
            if (_perInfoList.get(i).gettipo() != 1) {
                // The timestamp has 14 digits in yyyyMMddHHmmss form, so the query text differs
                // from one second to the next.
                SimpleDateFormat mdformat = new SimpleDateFormat("yyyyMMddHHmmss");
                String strDate = mdformat.format(new Date());
                if (_perInfoList.get(i).remoto.length()<=0) {
                    try {
                        // EXPIP is read again for every row. Any non-empty value skips all direct
                        // local requests in this cycle.
                        String ipex = leeini.retrieveset("EXPIP", getApplicationContext());
                        if (ipex == null || ipex.length() == 0) {
                            ip = tIP(_perInfoList.get(i).getcvId());
                            Log.i(TAG, "actualiza:" + ip);
                            if (ip.length() > 0) {
                                ruta = "get?t=" + strDate;
                                // The row position is passed as text so that ConsultaEstado can
                                // update that same entry of _perInfoList.
                                new ConsultaEstado().execute("http://" + ip + "/" + ruta, Integer.toString(i), _perInfoList.get(i).getcvId());
                            }
                        }
                    }
                    catch (Exception e) { Log.i(TAG,e.toString()); }
                }
            }
        }
    }

    /**
     * Scans the devNN records in order up to the first empty one. It returns the ipNN setting
     * whose index matches the first record that contains dp, or "" if no record does. Example: if
     * dev02 is the first record containing dp, the result is the value stored under ip02. Matching
     * is by substring, so the first record whose text includes dp wins.
     */
    private String tIP(String dp) {
        /* obtiene ip configurado para dispositivos */
        String resu = "", aOr="", bOr="";
        for (int i = 0; i < 100; i++) {
            aOr = "dev" + String.format("%02d", i);
            bOr = leeini.retrieveset(aOr, getApplicationContext());
            if (bOr == null || bOr.length() == 0)
                break;
            if (bOr.contains(dp)) {
                aOr = "ip" + String.format("%02d", i);
                resu = leeini.retrieveset(aOr, getApplicationContext());
                break;
            }
        }
        return (resu);
    }

    private void inicio() {
        Log.i(TAG, "inicio");
        _perInfoList.clear();
        Context context = getApplicationContext();

        // agrega Favoritos
        PersInfo cabFavoritos = new PersInfo("\u2730 Favoritos", "", 0, "", 0, 0, false, false, "FAVORITOS", "", "", 1, "", 0, 0, 0, "");
        // Position 0 always holds the Favoritos header, because the list was just cleared. The
        // finally block relies on this when it calls setage on index 0.
        _perInfoList.add(cabFavoritos);

        String aOr = "",jtc="";
        // fFAV becomes true on any X1 or X4 record. dto counts every record that starts with X.
        boolean fFAV=false;
        int dto = 0;
        try {
            estVacia();
            // Device records are read from dev00 upward, and reading stops at the first empty key.
            // Fields are separated by "|@". A record starts with "X" plus a type digit, followed
            // by the guide, image, name, serial, remoto, permisos, three further fields and an optional
            // temperature.
            for (int i=0; i<100; i++) {
                aOr = "dev" + String.format("%02d", i);
                jtc = leeini.retrieveset(aOr,context);
                if (jtc == null || jtc.length() == 0) break;

                /*todos los dispositivos */
                if (jtc.substring(0, 1).equals("X")) {
                    // The type digit is compared as text: "0", "1" and "2" sort below "3", so only
                    // switches get a state slot. The slot is seeded as guide$2, so estLee returns
                    // 2 for it until a status reply writes 0 or 1. Example: a record "X1ab|@..."
                    // at dev05 writes "ab$2" to estD05.
                    if (jtc.substring(1, 2).compareTo("3") < 0) {
                        leeini.saveset("estD"+String.format("%02d", i), jtc.substring(2,jtc.indexOf("|@"))+"$2", getApplicationContext());
                    }
                    dto++;
                    if (jtc.substring(0, 2).equals("X1")) {
                        fFAV=true;
                        // Each step takes the text up to the next "|@", then drops that text plus
                        // the two separator characters. If a separator is missing, indexOf returns
                        // -1 and substring throws, which sends control to the catch below and away
                        // from this screen.
                        jtc = jtc.substring(2);
                        final String lguia = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        // A non-numeric image field also throws here. So do the non-numeric
                        // permisos and temperature fields in the PersInfo calls below.
                        final int limagen = Integer.parseInt(jtc.substring(0, jtc.indexOf("|@")));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        final String lname = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        final String lserial = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        final String lremoto = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        final String lpermisos = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        final String linf = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        final String lbtn = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                        final String linfo = jtc.substring(0, jtc.indexOf("|@"));
                        jtc = jtc.substring(jtc.indexOf("|@") + 2);

                        // After the nine fixed fields, the remainder may hold one more field and
                        // then the temperature. If the remainder still contains "|@", the text
                        // after the first separator becomes the temperature; for example,
                        // remainder "x|@21" gives "21". With no separator, the temperature stays
                        // "0".
                        String TemperatureString = "0";
                        if (jtc.indexOf("|@") > -1) {
                            TemperatureString = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            TemperatureString = jtc;
                        }

                        // A serial value is kept only when it is exactly 14 characters long.
                        // Otherwise the row gets "".
                        if (lserial != null && lserial.length() == 14) {
                            // Rows built from X1 records start with tipo 2 and the off image.
                            // Their real state arrives later from a ConsultaEstado reply, which
                            // sets tipo 0.
                            PersInfo xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), lserial, limagen, GlobalVariables.imgOff, true, true, lguia, "#FFFFFF", aOr, 2, "", 0, 0, Integer.parseInt(TemperatureString), "");
                            _perInfoList.add(xcv);
                        } else {
                            PersInfo xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), "", limagen, GlobalVariables.imgOff, true, true, lguia, "#FFFFFF", aOr, 2, "", 0, 0, Integer.parseInt(TemperatureString), "");
                            _perInfoList.add(xcv);
                        }
                        if (lremoto.length() > 0) {
                            // Appends one topic per device with a non-empty remoto field to the ESC
                            // list. onCreate resets that list before this runs, so the list does
                            // not grow on each launch.
                            leeini.saveset("ESC", leeini.retrieveset("ESC",context) + "|cvONOFF/+/" + lguia + "/est", context);
                        }
                    }
                    else if (jtc.substring(0, 2).equals("X4")) {
                        // Favourite scenes keep the whole record as their guide. They get permisos
                        // 3, image 99 and tipo 3, with no state slot and no serial.
                        fFAV=true;
                        // The first field is skipped, so the name is the second field. For
                        // example, a record starting "X4s|@Cena|@" gives lname "Cena".
                        String lrest = jtc.substring(2);
                        lrest = lrest.substring(lrest.indexOf("|@") + 2);
                        final String lname = lrest.substring(0, lrest.indexOf("|@"));
                        PersInfo xcv = new PersInfo(lname, "", 3, "", 99, GlobalVariables.imgOff, true, true, jtc, "#FFFFFF", aOr, 3, "", 0, 0, 0, "");
                        _perInfoList.add(xcv);
                    }

                }
            }
        }
        catch (Exception e) {
            // A parse failure abandons this screen. The AWSService is stopped, and any error from
            // that is ignored. nodisp is started in the finally clause, so it opens even when
            // stopService throws.
            Log.i(TAG,"ERROR mBase");
            try {
                stopService(new Intent(getApplicationContext(), AWSService.class));
            }
            catch (Exception e45){ }
            finally {
                startActivity(new Intent(this, nodisp.class));
                finish();
            }
        }
        finally {
            // This block runs after the catch as well. When dto is 0, the else branch starts
            // nodisp, unless a failed parse has already started it.
            if (dto > 0) {
                // The Favoritos header is marked "-" only when favourite rows were added below it.
                if (fFAV) { _perInfoList.get(0).setage("-"); }

                // Escenas gets "+" when an X3 or X4 record exists before the first empty devNN
                // key; "" means there is nothing to list. Its rows are only added when rearmar
                // expands it.
                if (getFavX("3",context) > 0) {
                    PersInfo cabEscenas = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS", "", "", 1, "", 0, 0, 0, "");
                    _perInfoList.add(cabEscenas);
                } else if (getFavX("4",context) > 0) {
                    PersInfo cabEscenas = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS", "", "", 1, "", 0, 0, 0, "");
                    _perInfoList.add(cabEscenas);
                } else {
                    PersInfo cabEscenas = new PersInfo("\u00a4 Escenas", "", 0, "", 0, 0, false, false, "ESCENAS", "", "", 1, "", 0, 0, 0, "");
                    _perInfoList.add(cabEscenas);
                }

                if (!fFAV) {
                    PersInfo cabTodos = new PersInfo("\u2261 Todos", "", 0, "-", 0, 0, false, false, "TODOS", "", "", 1, "", 0, 0, 0, "");
                    _perInfoList.add(cabTodos);

                    // Unlike the first pass, this loop does not stop at an empty key. Blanks
                    // become "LL", which fails the X test, so all 100 keys are checked.
                    for (int i = 0; i < 100; i++) {
                        aOr = "dev" + String.format("%02d", i);
                        jtc = leeini.retrieveset(aOr, context);

                        if (jtc == null || jtc.length() == 0) jtc = "LL";

                        if (jtc.substring(0, 1).equals("X")) {
                            // Only switch types X0 to X2 are listed. Scenes stay under the Escenas
                            // header.
                            if (jtc.substring(1, 2).compareTo("3") < 0) {
                                jtc = jtc.substring(2);
                                final String lguia = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final int limagen = Integer.parseInt(jtc.substring(0, jtc.indexOf("|@")));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String lname = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);

                                // los campos finales pueden faltar en registros antiguos
                                String lserial = "", lremoto = "", lpermisos = "3";
                                String TemperatureString = "0";
                                // Each optional field is read only if a separator remains. A
                                // record that ends right after the name's separator gives serial
                                // "", remoto "" and permisos "3". Once permisos is present, the
                                // three fields after it are required, because their separators are
                                // not checked.
                                if (jtc.contains("|@")) {
                                    lserial = jtc.substring(0, jtc.indexOf("|@"));
                                    jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                    if (jtc.contains("|@")) {
                                        lremoto = jtc.substring(0, jtc.indexOf("|@"));
                                        jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                        if (jtc.contains("|@")) {
                                            lpermisos = jtc.substring(0, jtc.indexOf("|@"));
                                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                            final String linf = jtc.substring(0, jtc.indexOf("|@"));
                                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                            final String lbtn = jtc.substring(0, jtc.indexOf("|@"));
                                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                            final String linfo = jtc.substring(0, jtc.indexOf("|@"));
                                            jtc = jtc.substring(jtc.indexOf("|@") + 2);

                                            if (jtc.indexOf("|@") > -1) {
                                                TemperatureString = jtc.substring(0, jtc.indexOf("|@"));
                                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                                TemperatureString = jtc;
                                            }
                                        }
                                    }
                                }

                                if (lserial != null && lserial.length() == 14) {
                                    // The boolean after the one set to true is the flag that
                                    // rearmar fills with bestf for favourites. It is false here
                                    // because, on this path, no favourites exist.
                                    PersInfo xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), lserial, limagen, GlobalVariables.imgOff, true, false, lguia, "#FFFFFF", aOr, 2, "", 0, 0, Integer.parseInt(TemperatureString), "");
                                    _perInfoList.add(xcv);
                                } else {
                                    PersInfo xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), "", limagen, GlobalVariables.imgOff, true, false, lguia, "#FFFFFF", aOr, 2, "", 0, 0, Integer.parseInt(TemperatureString), "");
                                    _perInfoList.add(xcv);
                                }
                                if (lremoto.length() > 0) {
                                    leeini.saveset("ESC", leeini.retrieveset("ESC", context) + "|cvONOFF/+/" + lguia + "/est", context);
                                }
                            }
                        }
                    }
                }
                else {
                    PersInfo cabTodos = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS", "", "", 1, "", 0, 0, 0, "");
                    _perInfoList.add(cabTodos);
                }

                // Group headers come from GRNN keys. A null value ends the loop, but an empty name
                // only skips that index, so group numbers may have gaps. A group shows "+" when
                // getGC finds a member, and its guide is the GRNN key.
                for (int i = 0; i < 100; i++) {
                    aOr = "GR" + String.format("%02d", i);
                    jtc =  leeini.retrieveset(aOr,context);
                    if (jtc == null) break;
                    if (jtc.length() > 0) {
                        if (getGC(String.format("%02d", i)) > 0) {
                            PersInfo cabGrupo = new PersInfo(jtc, "", 0, "+", 0, 0, false, false, aOr, "", "", 4, "", 0, 0, 0, "");
                            _perInfoList.add(cabGrupo);
                        }
                        else {
                            PersInfo cabGrupo = new PersInfo(jtc, "", 0, "", 0, 0, false, false, aOr, "", "", 4, "", 0, 0, 0, "");
                            _perInfoList.add(cabGrupo);
                        }
                    }
                }
            }
            else if (!isFinishing()) {
                // Polling stops before leaving, so actualiza is not run against the finishing
                // activity.
                timerHandler.removeCallbacks(timerRunnable);
                startActivity(new Intent(this, nodisp.class));
                finish();
            }
        }
    }

    /**
     * Reads devID and resets ESC before super.onCreate. It then inflates mbase1, wires the four
     * header buttons, schedules polling, and finally builds the list with inicio.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"onCreate");
        Context context = getApplicationContext();
        // The EXPIP value read here is discarded. actualiza and rearmar read it again for every
        // row they consider.
        leeini.retrieveset("EXPIP", getApplicationContext());

        devId = leeini.retrieveset("devID", context);
        // The first topic carries this device's id, and inicio appends one topic per remote device
        // after it. Example: devID "d1" gives "cvONOFF/d1/+/est", and a remote device with guide
        // "g" then adds "|cvONOFF/+/g/est".
        leeini.saveset("ESC", "cvONOFF/"+devId+"/+/est", context);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbase1);

        // ayuda / configuracion / escenas
        final ImageView btnHelp = findViewById(R.id.btnAyuda);
        final ImageView btnC = findViewById(R.id.btnConfig);
        final ImageView btnE = findViewById(R.id.btnEsce);
        final ImageView btbSal = findViewById(R.id.btnSalir);

        // Log out: polling stops and the ingGuarda and devID settings are blanked before the
        // inicio activity opens.
        btbSal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                timerHandler.removeCallbacks(timerRunnable);
                leeini.saveset("ingGuarda", "", getApplicationContext());
                leeini.saveset("devID", "", getApplicationContext());
                Intent cv = new Intent(v.getContext(), inicio.class);
                startActivity(cv);
                finish();
            }
        });

        // Shows cusdialog1 on a transparent background with three choices. Each choice dismisses
        // the dialog, stops polling and finishes this activity. btnDispo opens aceptar, btnEscena
        // opens basescena, and btnCancelar opens mBase.
        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Dialog dialog = new Dialog(v.getContext());
                dialog.setContentView(R.layout.cusdialog1);
                dialog.setTitle("Agregar");
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button btnDp = dialog.findViewById(R.id.btnDispo);
                btnDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v4) {
                        dialog.dismiss();
                        timerHandler.removeCallbacks(timerRunnable);
                        Intent cv = new Intent(v4.getContext(), aceptar.class);
                        startActivity(cv);
                        finish();
                    }
                });
                Button btnGr = dialog.findViewById(R.id.btnEscena);
                btnGr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v4) {
                        dialog.dismiss();
                        timerHandler.removeCallbacks(timerRunnable);
                        // va a base
                        Intent cv = new Intent(v4.getContext(), basescena.class);
                        startActivity(cv);
                        finish();
                    }
                });
                Button btnCa = dialog.findViewById(R.id.btnCancelar);
                btnCa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v4) {
                        dialog.dismiss();
                        timerHandler.removeCallbacks(timerRunnable);
                        // va a base
                        Intent cv = new Intent(v4.getContext(), mBase.class);
                        startActivity(cv);
                        finish();
                    }
                });
                dialog.show();
            }
        });

        // btnEsce stops polling and opens configd.
        btnE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                timerHandler.removeCallbacks(timerRunnable);
                Intent cv = new Intent(v.getContext(), configd.class);
                startActivity(cv);
                finish();
            }
        });

        // Help opens a dialog with no title, sized to the whole display. Its WebView shows the uso
        // anchor of the bundled help.htm asset with JavaScript enabled.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                final Dialog dialog = new Dialog(v1.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // getSize gives the display size in pixels, and that size becomes the dialog
                // window's width and height.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                lp.width = size.x;
                lp.height = size.y;
                window.setAttributes(lp);

                Button btnHSal = dialog.findViewById(R.id.btnHSal);
                btnHSal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the help dialog. The setCancelable(true) call below also lets the
                        // back key close it.
                        dialog.cancel();
                    }
                });

                WebView wvText = dialog.findViewById(R.id.wvText);
                wvText.getSettings().setBuiltInZoomControls(false);
                wvText.getSettings().setJavaScriptEnabled(true);
                wvText.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wvText.getSettings().setLoadWithOverviewMode(false);
                wvText.getSettings().setUseWideViewPort(false);
                wvText.loadUrl("file:///android_asset/help.htm#uso");

                dialog.setCancelable(true);
                dialog.show();
            }
        });

        // A zero delay queues the first actualiza on the main looper. It runs after onCreate
        // returns, by which time inicio below has filled _perInfoList.
        timerHandler.postDelayed(timerRunnable, 0);

        // arma pantalla ini
        inicio();
    }

    /**
     * Performs one status request. params holds the URL, the row index in _perInfoList, and the
     * device guide. Connect and read timeouts of 1000 ms limit how long an unreachable or silent
     * device can block. Any error is ignored, so the row keeps its previous state.
     */
    private class ConsultaEstado extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                Log.i(TAG,"LO");
                URL url = new URL(params[0]);
                // The row index arrives as text and is parsed back. The reply is applied to
                // _perInfoList at that position.
                Integer i = Integer.parseInt(params[1]);
                String dp = params[2];
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);
                // Only the first line of the response is read. A null or empty line leaves the row
                // untouched, and so does any exception, including a connect or read timeout.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine = in.readLine();
                in.close();
                if (inputLine != null && inputLine.length()!=0) {
                    Log.i(TAG,"LO:"+inputLine);
                    // Exactly "OFF" means off. Any other non-empty line, such as "ON" or "1", is
                    // treated as on.
                    if (inputLine.equals("OFF")) {
                        // The row changes only when its button image or its tipo differs from the
                        // reported state, so repeated identical replies trigger no adapter
                        // refresh. Example: a tipo 2 row built by inicio always changes on its
                        // first reply, because its tipo is not 0.
                        if (_perInfoList.get(i).getbtn() != GlobalVariables.imgOff || _perInfoList.get(i).gettipo() != 0) {
                            _perInfoList.get(i).settipo(0);
                            // The estD slot becomes dp$0 and its W and T values are blanked. Later
                            // rebuilds in rearmar therefore see state 0 with no stored serial or
                            // timers.
                            estGraba(dp,"0","","");
                            _perInfoList.get(i).settimers("0");
                            _perInfoList.get(i).setpress(false);
                            _perInfoList.get(i).setbtn(GlobalVariables.imgOff);
                            // updateResults runs through runOnUiThread, so the adapter refresh
                            // happens on the main thread rather than in this background task.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i(TAG,"updateResu");
                                    xAdapter.updateResults(_perInfoList);
                                }
                            });
                        }
                    }
                    else {
                        if (_perInfoList.get(i).getbtn() != GlobalVariables.imgOn || _perInfoList.get(i).gettipo() != 0) {
                            _perInfoList.get(i).settipo(0);
                            // Same update for the on state: the slot becomes dp$1, the row is
                            // marked pressed, and it gets the on image.
                            estGraba(dp,"1","","");
                            _perInfoList.get(i).settimers("0");
                            _perInfoList.get(i).setpress(true);
                            _perInfoList.get(i).setbtn(GlobalVariables.imgOn);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i(TAG,"updateResu");
                                    xAdapter.updateResults(_perInfoList);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // Releases the connection whether the read succeeded or threw.
                if (conn != null) conn.disconnect();
            }
            return null;
        }
    }

    /**
     * Returns 1 when the group has at least one member key, otherwise 0. Member keys are GRT, then
     * the group number, then two digits. Because the loop stops at the first empty key, the result
     * depends only on the 00 entry; for example, grupo "03" checks GRT0300.
     */
    private int getGC(String grupo) {
        String jtc="",aOr="";
        int resu = 0;
        for (int j=0; j<100; j++) {
            aOr = "GRT" + grupo + String.format("%02d", j);
            jtc =   leeini.retrieveset(aOr,getApplicationContext());
            if (jtc ==null || jtc.length()==0)
                break;
            resu = 1;
        }
        return resu;
    }

    /**
     * Returns 1 if a devNN record before the first empty key starts with "X" followed by grupo, or
     * starts with "X" at all when grupo is "0". Otherwise it returns 0. Example: with dev00 =
     * "X0...", dev01 empty and dev02 = "X4...", getFavX("4") returns 0 because the scan ends at
     * dev01.
     */
    private int getFavX(String grupo,Context context) {
        String jtc="",aOr="";
        for (int j=0; j<100; j++) {
            aOr = "dev" + String.format("%02d", j);
            jtc =   leeini.retrieveset(aOr,context);
            if (jtc ==null || jtc.length() == 0) {
                return 0;
            }
            if (jtc.substring(0, 1).equals("X")) {
                if (grupo.equals("0"))
                    return (1);
                else {
                    if (jtc.substring(0, 2).equals("X"+grupo))
                    return (1);
                }
            }
        }
        return(0);
    }

    public void rearmar(String opc, String acT, List<PersInfo> lctmp,Context context) {
        Log.i(TAG, "rearmar");

        // lctmp is cleared first, so the caller's list is rebuilt from the settings, not merged
        // with what it held.
        lctmp.clear();

        PersInfo xcv;

        PersInfo cv;
        String aOr="",jtc="";
        if (opc.equals("-")) {
            // Favourites exist when any X1 or X4 record is found before the first empty key. The
            // else-if gives X4 the same "+" as X1.
            if (getFavX("1",context) > 0) {
                cv = new PersInfo("\u2730 Favoritos", "", 0, "+", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                lctmp.add(cv);
            } else if (getFavX("4",context) > 0) {
                cv = new PersInfo("\u2730 Favoritos", "", 0, "+", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                lctmp.add(cv);
            }
            else {
                cv = new PersInfo("\u2730 Favoritos", "", 0, "", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                lctmp.add(cv);
            }

            if (getFavX("3",context) > 0) {
                cv = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                lctmp.add(cv);
            } else if (getFavX("4",context) > 0) {
                cv = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                lctmp.add(cv);
            }
            else {
                cv = new PersInfo("\u00a4 Escenas", "", 0, "", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                lctmp.add(cv);
            }

            cv = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS","","",1,"",0,0,0, "");
            lctmp.add(cv);

            for (int j=0; j<100; j++) {
                aOr = "GR" + String.format("%02d", j);
                jtc =  leeini.retrieveset(aOr,context);
                if (jtc == null) break;
                if (jtc.length() > 0) {
                    if (getGC(String.format("%02d", j)) > 0) {
                        xcv = new PersInfo(jtc, "", 0, "+", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                        lctmp.add(xcv);
                    }
                    else {
                        xcv = new PersInfo(jtc, "", 0, "", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                        lctmp.add(xcv);
                    }
                }
            }

            // Returning here skips the status loop, so collapsing sends no requests.
            return;
        }

        xcv = null;
        switch (acT) {
            case "TODOS":
                /* Envia todos los dispositivos a Interfaz */
                if (getFavX("1",context) > 0) {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "+", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else if (getFavX("4",context) > 0) {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "+", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                if (getFavX("3",context) > 0) {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else if (getFavX("4",context) > 0) {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                if (getFavX("0",context) > 0) {
                    cv = new PersInfo("\u2261 Todos", "", 0, "-", 0, 0, false, false, "TODOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);

                    for (int j = 0; j < 100; j++) {
                        aOr = "dev" + String.format("%02d", j);
                        jtc = leeini.retrieveset(aOr, context);
                        if (jtc == null || jtc.length() == 0) break;
                        if (jtc.substring(0, 1).equals("X")) {
                            // X0, X1 and X2 all sort below "X3", so every switch is listed here,
                            // and X1 switches are flagged as favourites through bestf.
                            if (jtc.substring(0, 2).compareTo("X3") < 0) {
                                Boolean bestf = false;
                                if (jtc.substring(0, 2).equals("X1")) {
                                    // favoritos
                                    bestf = true;
                                }
                                jtc = jtc.substring(2);
                                final String lguia = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final int limagen = Integer.parseInt(jtc.substring(0, jtc.indexOf("|@")));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String lname = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String lserial = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String lremoto = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String lpermisos = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String linf = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String lbtn = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                final String linfo = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);

                                String TemperatureString = "0";
                                if (jtc.indexOf("|@") > -1) {
                                    TemperatureString = jtc.substring(0, jtc.indexOf("|@"));
                                    jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                    TemperatureString = jtc;
                                }
                                // A state of 0 shows the device as off, while any other value
                                // (including the default 3 when no slot was found) shows it as on.
                                // The slot's W value is used as the serial only when it is 14
                                // characters long.
                                if (estLee(lguia,context) == 0) {
                                    final String xF = estLeeF(lguia,context);
                                    if (xF != null && xF.length() == 14)
                                        xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), xF, limagen, GlobalVariables.imgOff, false, bestf, lguia, "#FFFFFF", aOr, 0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                                    else
                                        xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), "", limagen, GlobalVariables.imgOff, false, bestf, lguia, "#FFFFFF", aOr, 0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                                } else {
                                    final String xF = estLeeF(lguia,context);
                                    if (xF != null && xF.length() == 14)
                                        xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), xF, limagen, GlobalVariables.imgOn, true, bestf, lguia, "#FFFFFF", aOr, 0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                                    else
                                        xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), "", limagen, GlobalVariables.imgOn, true, bestf, lguia, "#FFFFFF", aOr,  0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                                }
                                // Rows built here have tipo 0, unlike the tipo 2 rows from inicio,
                                // and they carry the timers value stored in the T slot.
                                lctmp.add(xcv);
                            }
                        }
                    }
                }
                else {
                    cv = new PersInfo("\u2261 Todos", "", 0, "", 0, 0, false, false, "TODOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                // Groups are appended after the other headers, built the same way as in inicio.
                for (int j = 0; j < 100; j++) {
                    aOr = "GR" + String.format("%02d", j);
                    jtc = leeini.retrieveset(aOr, context);
                    if (jtc == null) break;
                    if (jtc.length() > 0) {
                        if (getGC(String.format("%02d", j)) > 0) {
                            xcv = new PersInfo(jtc, "", 0, "+", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                            lctmp.add(xcv);
                        }
                        else {
                            xcv = new PersInfo(jtc, "", 0, "", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                            lctmp.add(xcv);
                        }
                    }
                }

                break;
            case "FAVORITOS":
                /* Envia los favoritos a interfaz */
                if (getFavX("1",context) > 0) {
                    // The Favoritos header is marked "-" because its rows follow it in this case.
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "-", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else if (getFavX("4",context) > 0) {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "-", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                // Favourite rows are listed in devNN order, with scenes (X4) and switches (X1)
                // mixed, up to the first empty key.
                if (getFavX("1",context) > 0 || getFavX("4",context) > 0) {
                    for (int j=0; j<100; j++) {
                        aOr = "dev" + String.format("%02d", j);
                        jtc = leeini.retrieveset(aOr,context);
                        if (jtc ==null || jtc.length() == 0) break;
                        // X4 rows are built as in inicio: the whole record is the guide, the name
                        // is the second field, and tipo is 3.
                        if (jtc.substring(0, 2).equals("X4")) {
                            String lrest = jtc.substring(2);
                            lrest = lrest.substring(lrest.indexOf("|@") + 2);
                            final String lname = lrest.substring(0, lrest.indexOf("|@"));
                            xcv = new PersInfo(lname, "", 3, "", 99, GlobalVariables.imgOff, true, true, jtc, "#FFFFFF", aOr, 3, "",0,0,0, "");
                            lctmp.add(xcv);
                        }
                        if (jtc.substring(0, 2).equals("X1")) {
                            jtc = jtc.substring(2);
                            final String lguia = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final int limagen = Integer.parseInt(jtc.substring(0, jtc.indexOf("|@")));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final String lname = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final String lserial = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final String lremoto = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final String lpermisos = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final String linf = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final String lbtn = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            final String linfo = jtc.substring(0, jtc.indexOf("|@"));
                            jtc = jtc.substring(jtc.indexOf("|@") + 2);
                            String TemperatureString = "0";
                            if (jtc.indexOf("|@")>-1) {
                                TemperatureString = jtc.substring(0, jtc.indexOf("|@"));
                                jtc = jtc.substring(jtc.indexOf("|@") + 2);
                                TemperatureString = jtc;
                            }
                            if (estLee(lguia,context) == 0) {
                                final String xF = estLeeF(lguia,context);
                                if (xF != null && xF.length() == 14)
                                    xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), xF, limagen, GlobalVariables.imgOff, false, true, lguia, "#FFFFFF", aOr, 0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                                else
                                    xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), "", limagen, GlobalVariables.imgOff, false, true, lguia, "#FFFFFF", aOr, 0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                            }
                            else {
                                final String xF = estLeeF(lguia,context);
                                if (xF != null && xF.length() == 14)
                                    xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), xF, limagen, GlobalVariables.imgOn, true, true, lguia, "#FFFFFF", aOr, 0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                                else
                                    xcv = new PersInfo(lname, lremoto, Integer.parseInt(lpermisos), "", limagen, GlobalVariables.imgOn, true, true, lguia, "#FFFFFF", aOr, 0, estLeeT(lguia,context), 0, 0, Integer.parseInt(TemperatureString), "");
                            }
                            lctmp.add(xcv);
                        }
                    }
                }

                // Here the X4 check runs before the X3 check; either one gives Escenas a "+".
                if (getFavX("4",context) > 0) {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else if (getFavX("3",context) > 0) {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "+", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                if (getFavX("0",context) > 0) {
                    cv = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else {
                    cv = new PersInfo("\u2261 Todos", "", 0, "", 0, 0, false, false, "TODOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                for (int j = 0; j < 100; j++) {
                    aOr = "GR" + String.format("%02d", j);
                    jtc = leeini.retrieveset(aOr, context);
                    if (jtc == null) break;
                    if (jtc.length() > 0) {
                        if (getGC(String.format("%02d", j)) > 0) {
                            xcv = new PersInfo(jtc, "", 0, "+", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                            lctmp.add(xcv);
                        }
                        else {
                            xcv = new PersInfo(jtc, "", 0, "", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                            lctmp.add(xcv);
                        }
                    }
                }

                break;
            case "ESCENAS":
                if (getFavX("1",context) > 0) {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "+", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else if (getFavX("4",context) > 0) {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "+", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else {
                    cv = new PersInfo("\u2730 Favoritos", "", 0, "", 0, 0, false, false, "FAVORITOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                // Escenas expands when an X3 or X4 record exists before the first empty devNN key.
                if (getFavX("3",context) > 0  || getFavX("4",context) > 0 )  {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "-", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);

                    for (int j = 0; j < 100; j++) {
                        aOr = "dev" + String.format("%02d", j);
                        jtc = leeini.retrieveset(aOr,context);

                        // Empty keys become "LL", so the scan continues through all 100 keys. "LL"
                        // sorts below "X2" and is skipped.
                        if (jtc ==null || jtc.length() == 0) jtc = "LL";

                        // Records whose first two characters sort above "X2" are listed, which
                        // covers X3 and X4. Example: "X3" compared with "X2" is positive, while
                        // "X1" is negative and is skipped.
                        if (jtc.substring(0, 2).compareTo("X2") > 0) {
                            String lrest = jtc.substring(2);
                            lrest = lrest.substring(lrest.indexOf("|@") + 2);
                            final String lname = lrest.substring(0, lrest.indexOf("|@"));
                            // Only X4 scenes get the favourite flag; the other scenes are built
                            // with it set to false.
                            if (jtc.substring(0, 2).compareTo("X4") == 0) {
                                cv = new PersInfo(lname, "", 3, "", 99, GlobalVariables.imgOff, true, true, jtc, "#FFFFFF", aOr,  3, "",0,0,0, "");
                                lctmp.add(cv);
                            } else {
                                cv = new PersInfo(lname, "", 3, "", 99, GlobalVariables.imgOff, true, false, jtc, "#FFFFFF", aOr,  3, "",0,0,0, "");
                                lctmp.add(cv);
                            }
                        }
                    }
                }
                else {
                    cv = new PersInfo("\u00a4 Escenas", "", 0, "", 0, 0, false, false, "ESCENAS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                if (getFavX("0",context) > 0) {
                    cv = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }
                else {
                    cv = new PersInfo("\u2261 Todos", "", 0, "", 0, 0, false, false, "TODOS","","",1,"",0,0,0, "");
                    lctmp.add(cv);
                }

                for (int j = 0; j < 100; j++) {
                    aOr = "GR" + String.format("%02d", j);
                    jtc = leeini.retrieveset(aOr, context);
                    if (jtc == null) break;
                    if (jtc.length() > 0) {
                        if (getGC(String.format("%02d", j)) > 0) {
                            xcv = new PersInfo(jtc, "", 0, "+", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                            lctmp.add(xcv);
                        }
                        else {
                            xcv = new PersInfo(jtc, "", 0, "", 0, 0, false, false, aOr,"","",4,"",0,0,0, "");
                            lctmp.add(xcv);
                        }
                    }
                }

                break;
        }

        // solicita estados
        for (int i=0; i<_perInfoList.size(); i++) {
            if (lctmp.get(i).gettipo() != 1) {
                SimpleDateFormat mdformat = new SimpleDateFormat("yyyyMMddHHmmss");
                // Requests from this rebuild use the query "y=8" followed by the 14-digit
                // timestamp, where actualiza uses "t=" followed by the timestamp.
                String strDate = "8"+mdformat.format(new Date());
                if (lctmp.get(i).remoto.length()<=0) {
                    try {
                        String ipex = leeini.retrieveset("EXPIP", getApplicationContext());
                        // As in actualiza, direct requests are sent only when EXPIP is empty, and
                        // ip is used even when it is blank.
                        if (ipex == null || ipex.length() == 0) {
                            String ip = tIP(lctmp.get(i).getcvId());
                            Log.i(TAG, "actualiza:" + ip);
                            String ruta = "get?y=" + strDate;
                            new ConsultaEstado().execute("http://" + ip + "/" + ruta, Integer.toString(i), lctmp.get(i).getcvId());
                        }
                    }
                    catch (Exception e) { Log.i(TAG,e.toString()); }
                }
            }
        }
    }
}
