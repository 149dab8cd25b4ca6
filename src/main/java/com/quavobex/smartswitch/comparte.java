/*
 * Shares one device with another user, identified by email. The device id and its encoded line
 * arrive as extras and are saved as the settings lineaX and devIDfX, while onCreate starts and
 * binds AWSService. Save checks its inputs and runs procesarAsync, which rebuilds the line, sends
 * it with the email in an HTTP GET and acts on the single reply line. "NO" means the email has no
 * user, the caller's own id means self-sharing, "YA" means a request is already pending, and any
 * other id gets a request through the bound service, which is recorded in the first free NH slot.
 * Cancel and the left arrow return to basecompa with the same extras; Back goes to mBase.
 */
package com.quavobex.smartswitch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class comparte extends AppCompatActivity {
    private static final String TAG = "comparte";

    /**
     * Application context kept in a static field so the background task can read settings and
     * system services; it is set in onCreate.
     */
    private static Context context;

    private Intent intent;
    /**
     * Stays null until onServiceConnected runs; procesarAsync calls send on it.
     */
    private AWSService mBService;
    boolean mSBound = false;

    /**
     * Callback for the bind in onCreate: it takes the service instance from the AWSBinder and
     * updates mSBound.
     */
    private final ServiceConnection mSConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AWSService.AWSBinder sBinder =  (AWSService.AWSBinder) service;
            mBService = sBinder.getService();

            mSBound = true;
        }

    };

    /**
     * Back always leads to mBase and closes this screen, rather than returning to basecompa.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), mBase.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comparte);

        context = getApplicationContext();
        // Without extras both values stay empty, and an empty device id later makes Save show the
        // user-ID toast instead of sending.
        Bundle extras = getIntent().getExtras();
        String lDispID = "";
        String lLinea  = "";
        if (extras != null) {
            lDispID = extras.getString("dispID");
            lLinea = extras.getString("linea");
        }

        // Saved so the background task can read the line back from settings instead of from this
        // method.
        leeini.saveset("lineaX", lLinea, context);
        leeini.saveset("devIDfX", lDispID, context);
        leeini.retrieveset("devID",context);

        // Final copies are needed because lLinea and lDispID are reassigned above, and anonymous
        // classes can only capture effectively final locals.
        final String lLinea2 = lLinea;
        final String lDispID2 = lDispID;

        final Button btnCancelar = findViewById(R.id.btnCancelar);

        // Cancel and the left arrow both reopen basecompa with the same dispID and linea extras,
        // so that screen gets back the data it passed in.
        btnCancelar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Bundle bundle = new Bundle();

                bundle.putString("dispID", lDispID2);
                bundle.putString("linea", lLinea2);

                Intent intent = new Intent( v.getContext(), basecompa.class);

                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }

        });

        ImageView btnLeft = findViewById(R.id.aLeft);

        btnLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Bundle bundle = new Bundle();

                bundle.putString("dispID", lDispID2);
                bundle.putString("linea", lLinea2);

                Intent intent = new Intent( v.getContext(), basecompa.class);

                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        final TextView txtMSG = findViewById(R.id.txtMSG);

        final TextView editText = findViewById(R.id.editText);

        // The message hides once the email field gets focus, and this code does not show it again.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    txtMSG.setVisibility(View.INVISIBLE);
                }
            }
        });

        final Button btnGrabar = findViewById(R.id.btnGrabar);

        btnGrabar.setOnClickListener(new View.OnClickListener() {

            // Two checks run before any network work: the device id must be non-empty, then the
            // email must contain "@" anywhere, so "a@" passes. Each accepted tap starts a new
            // procesarAsync.
            public void onClick(View v) {

                if (lDispID2.length() > 0) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);


                    String lEm = editText.getText().toString();
                    if (lEm.indexOf("@") > -1) {
                        new procesarAsync().execute();
                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), "Email inválido.", Toast.LENGTH_SHORT);

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Problema con el ID de usuario, vuelva atras y reintente.", Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        });

        // The service is started with ACTION_START and the stored devID, then bound with
        // BIND_AUTO_CREATE. Because it was started first, it keeps running after the unbind in
        // onDestroy.
        this.intent = new Intent(this, AWSService.class);

        String mID = leeini.retrieveset("devID", getApplicationContext());
        intent.setAction("com.quavobex.smartswitch.ACTION_START");
        intent.putExtra("ID", mID);

        startService(intent);
        bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbindService throws if the connection was never registered, for example when the bind
        // failed; that exception is ignored.
        try {
            unbindService(mSConnection);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when any network reported by getAllNetworkInfo has the type name WIFI or MOBILE
     * and is connected; other types, such as ethernet, are not counted.
     */
    public Boolean checkInternetConnection() {

        ConnectivityManager con_manager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifi = false;
        boolean mobile = false;

        for (NetworkInfo ni : con_manager.getAllNetworkInfo()) {
            if ("WIFI".equals(ni.getTypeName())) {
                if (ni.isConnected()) {
                    wifi = true;
                }
            }

            if ("MOBILE".equals(ni.getTypeName())) {
                if (ni.isConnected()) {
                    mobile = true;
                }
            }
        }
        return wifi || mobile;
    }

    /**
     * Runs the whole share request in doInBackground. Every toast and view change is posted to the
     * UI thread with runOnUiThread, while starting cargado and calling finish happen directly from
     * the task.
     */
    public class procesarAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {

                final CheckBox chkTimer = findViewById(R.id.chkTimer);
                final TextView editText = findViewById(R.id.editText);
                String lDID     = leeini.retrieveset("devID",context);
                int lTimerSS = 0;

                if (chkTimer.isChecked()) {lTimerSS=2;}


                String lLinea = leeini.retrieveset("lineaX",context);
                leeini.retrieveset("devIDfX",context);

                // lineaX holds a two-character prefix followed by fields separated by "|@":
                // id, icon number, name, three ignored fields, then the remainder. A missing separator
                // makes indexOf return -1, and the resulting substring call throws, which is
                // caught below.
                lLinea=lLinea.substring(2);

                // Worked example: after the prefix, "7|@3|@Ana|@a|@b|@c|@r1|@r2" gives lCvId "7",
                // lImagen "3" and lNombre "Ana", skips a, b and c, and leaves lfResto "r1|@r2".
                int posEOS = lLinea.indexOf("|@");
                String lCvId=lLinea.substring(0,posEOS);
                lLinea=lLinea.substring(posEOS+2);

                posEOS = lLinea.indexOf("|@");
                String lImagen=lLinea.substring(0,posEOS);
                lLinea=lLinea.substring(posEOS+2);

                posEOS = lLinea.indexOf("|@");
                String lNombre=lLinea.substring(0,posEOS);
                lLinea=lLinea.substring(posEOS+2);

                // skip the next three fields, the rest is forwarded as is
                posEOS = lLinea.indexOf("|@");
                lLinea=lLinea.substring(posEOS+2);

                posEOS = lLinea.indexOf("|@");
                lLinea=lLinea.substring(posEOS+2);

                posEOS = lLinea.indexOf("|@");

                String lfResto = lLinea.substring(posEOS+2);
                // Rebuilds the line as id, icon number, URL-encoded name, an empty field, own device
                // id, timer, then the remainder. With the timer checked, the sixth field is "2".
                String lDatos = lCvId + "|@" + lImagen + "|@"
                        + URLEncoder.encode( lNombre,"UTF-8") + "|@" + "" + "|@" + lDID + "|@" + String.format("%d", lTimerSS) + "|@"  + lfResto;



                // With the example line, the caller's id D and the box unchecked, datos becomes
                // "X0" followed by "7|@3|@Ana|@|@D|@0|@r1|@r2". Only the name and the email are
                // URL-encoded, and borra is always "0".
                URL url = new URL("https://api.devicehub.example/utils/ssaddShare.aspx" + "?" +
                        "datos=X0" + lDatos +
                        "&email=" + URLEncoder.encode(editText.getText().toString(), "UTF-8") +
                        "&borra=" + "0");
                url.toString();

                // Only the first line of the reply is read; an empty body gives null, which
                // becomes "" and is then handled like any other id.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                final String LIn  = in.readLine();
                urlConnection.disconnect();

                String devID = LIn != null ? LIn : "";

                // "NO" means no user has that email; a toast is the only result, and the form
                // stays usable.
                if (devID.compareTo("NO") != 0) {

                    // A reply equal to the caller's own devID is refused with a toast, and nothing
                    // is sent.
                    if (devID.compareTo(lDID) == 0) {
                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {

                                Toast toast = Toast.makeText(getBaseContext(), "No podes compartirlo con vos mismo.", Toast.LENGTH_SHORT);

                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }));
                    } else {
                        // From here on the form is hidden and txtAviso is shown, whether the
                        // request is then sent, is already pending or fails to send.
                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {

                                final Button btnGrabar = findViewById(R.id.btnGrabar);
                                final TextView txtAviso = findViewById(R.id.txtAviso);
                                final TextView txtSSID4 = findViewById(R.id.txtSSID4);
                                final TextView editText = findViewById(R.id.editText);
                                final CheckBox chkTimer = findViewById(R.id.chkTimer);


                                btnGrabar.setVisibility(View.GONE);
                                editText.setVisibility(View.GONE);
                                txtSSID4.setVisibility(View.GONE);
                                chkTimer.setVisibility(View.GONE);
                                txtAviso.setVisibility(View.VISIBLE);

                            }
                        }));
                        if (devID.compareTo("YA") != 0) {
                            // The request goes to the topic "cvONOFF/<own id>/<device id>/cmd"
                            // with a payload of "Q2", the replied id, "|:" and the email. The
                            // boolean that send returns decides between recording the request and
                            // showing the error toast.
                            if (mBService.send("cvONOFF/"+ lDID +"/"+ lCvId +"/cmd", "Q2"+devID+"|:"+ editText.getText())) {
                                // Slots NH00 to NH99 are scanned in order, and the replied id
                                // followed by the email goes into the first slot that is null or
                                // empty. When all 100 slots are filled nothing is saved, and the
                                // flow still continues to cargado.
                                for (int i = 0; i < 100; i++) {
                                    String s = String.format("%02d", i);
                                    String NHoja = "NH" + s;
                                    String lNM = leeini.retrieveset(NHoja, getBaseContext());

                                    if (lNM == null || (lNM.length() == 0)) {
                                        leeini.saveset(NHoja, devID + editText.getText(), getApplicationContext());
                                        break;
                                    }
                                }


                                Intent intent = new Intent(getApplicationContext(), cargado.class);
                                Bundle bundle = new Bundle();

                                bundle.putString("texto", "Se envió el dispositivo para su aceptación.");

                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();

                                return null;
                            } else {
                                runOnUiThread(new Thread(new Runnable() {
                                    public void run() {
                                        Toast toast = Toast.makeText(getBaseContext(), "Error al enviar el mensaje.", Toast.LENGTH_SHORT);

                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }));
                            }
                        } else {
                            // "YA" means a request was already pending, so nothing is sent and
                            // cargado shows that message.
                            Intent intent = new Intent(getApplicationContext(), cargado.class);
                            Bundle bundle = new Bundle();

                            bundle.putString("texto", "Ya se encontraba pendiente.");

                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(getBaseContext(), "El email no corresponde a un usuario", Toast.LENGTH_SHORT);

                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }
                    }));
                }
            } catch (Exception e) {
                // Any failure, such as a line missing a separator or a network error, ends here,
                // and its toString text is shown as a toast.
                final String lErr = e.toString();
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(getBaseContext(), lErr, Toast.LENGTH_SHORT);

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                }));
            }

            return null;
        }
    }

}
