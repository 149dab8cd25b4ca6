/*
 * Shows a record received from a remote service and lets the user keep or refuse it. On create,
 * procesarAsync sends the devID setting to the service. A "NO" reply or no line at all opens
 * ubicacion; any other reply is stored as COMPA1, and the buttons and a text view become visible.
 * Accept saves COMPA1 into a devNN slot and queues a command only for a new device; Cancel only
 * queues a different command. salvar queues into the first free PENnn slot, and both buttons then
 * open mBase and finish.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class aceptar extends AppCompatActivity {

    private static final String TAG = "aceptar";

    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aceptar);
        new mBase();

        final Button btnCancelar = findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // COMPA1 holds fields separated by "|@", the first starting at index 2. For
                    // "xxA|@B|@C|@D|@E|@F", idDisp is "A", the four cuts leave "E|@F" and
                    // vDeviceID is "E", giving the topic "cvONOFF/E/A/cmd". A record with fewer
                    // separators, or no record at all, throws and ends in the error toast.
                    String vDev = leeini.retrieveset("COMPA1",getApplicationContext());
                    String idDisp = vDev.substring(2,vDev.indexOf("|@"));
                    vDev = vDev.substring(vDev.indexOf("|@") + 2);
                    vDev = vDev.substring(vDev.indexOf("|@") + 2);
                    vDev = vDev.substring(vDev.indexOf("|@") + 2); //TIPO
                    vDev = vDev.substring(vDev.indexOf("|@") + 2);
                    String vDeviceID = vDev.substring(0, vDev.indexOf("|@"));

                    String topx = "cvONOFF/"+vDeviceID+"/" + idDisp + "/cmd";

                    String txtID = leeini.retrieveset("devID",getApplicationContext());
                    String msg = "Q3"+txtID;

                    salvar(topx,msg);
                    Intent mi = new Intent(view.getContext(), mBase.class);
                    startActivity(mi);
                    finish();
                }catch(Exception et1){
                    Toast toast = Toast.makeText(getBaseContext(),"Error al aceptar: "+et1, Toast.LENGTH_SHORT);;
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        final Button btnAceptar = findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    String vDev = leeini.retrieveset("COMPA1",getApplicationContext());
                    String idDisp = vDev.substring(2,vDev.indexOf("|@"));
                    boolean repetido = false;
                    String dFil = "";
                    // The first pass walks dev00 on and stops at the first empty slot. A record
                    // containing idDisp anywhere in its text counts as the same device and is
                    // overwritten.
                    for(int i = 0;i < 100;i++){
                        dFil = ("dev" + String.format("%02d", i));
                        String recu = leeini.retrieveset(dFil,getBaseContext());
                        if (recu == null) {
                            recu = "";
                        }
                        if(recu.length() != 0){
                            if(recu.contains(idDisp)){
                                repetido = true;
                                leeini.saveset(dFil,vDev,getApplicationContext());
                                break;
                            }
                        }else{
                            break;
                        }
                    }
                    // Only a device not found above is stored and announced; a known device is
                    // just updated, and no command is queued for it.
                    if(!repetido){
                        // Stores the record in the first empty slot; when all 100 are taken
                        // nothing is stored, but the command below is still queued.
                        for(int i = 0;i < 100;i++){
                            dFil = ("dev" + String.format("%02d", i));
                            String recu = leeini.retrieveset(dFil,getBaseContext());
                            if (recu == null) {
                                recu = "";
                            }
                            if(recu.length() == 0){
                                leeini.saveset(dFil,vDev,getApplicationContext());
                                break;
                            }
                        }

                        // Same idDisp as before; the parse below mirrors the Cancel handler.
                        idDisp = vDev.substring(2,vDev.indexOf("|@"));
                        vDev = vDev.substring(vDev.indexOf("|@") + 2);
                        vDev = vDev.substring(vDev.indexOf("|@") + 2);
                        vDev = vDev.substring(vDev.indexOf("|@") + 2); //TIPO
                        vDev = vDev.substring(vDev.indexOf("|@") + 2);
                        String vDeviceID = vDev.substring(0, vDev.indexOf("|@"));

                        String topx = "cvONOFF/"+vDeviceID+"/" + idDisp + "/cmd";

                        String txtID = leeini.retrieveset("devID",getApplicationContext());
                        String msg = "Q7"+txtID;

                        salvar(topx,msg);
                    }

                    Intent mi = new Intent(view.getContext(), mBase.class);
                    startActivity(mi);
                    finish();

                }catch(Exception et1){
                    Toast toast = Toast.makeText(getBaseContext(),"Error al aceptar: "+et1, Toast.LENGTH_SHORT);;
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        new procesarAsync().execute();
    }

    public void salvar (String _t,String _m){
        for(int i = 0;i<100;i++){
            String dFil = ("PEN" + String.format("%02d", i));
            String recu = leeini.retrieveset(dFil,getBaseContext());
            if (recu == null) {
                recu = "";
            }
            if(recu.length() == 0){
                leeini.saveset(dFil,_t+"@@"+_m,getApplicationContext());
                break;
            }
        }
    }

    public class procesarAsync extends AsyncTask<Void, Void, Void> {

        public procesarAsync() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection connx = null;
            try {
                // A missing devID is concatenated as the text "null".
                String ID = leeini.retrieveset("devID",getApplicationContext());
                URL urlx = new URL("https://www.vendor-portal.example/utils/ssTestShare.aspx?datos="+ID);
                connx = (HttpURLConnection) urlx.openConnection();
                BufferedReader inx = new BufferedReader(new InputStreamReader(connx.getInputStream()));
                String inputLinex = inx.readLine();
                inx.close();
                connx.disconnect();
                // No line at all counts as "NO"; an empty line does not, and it is stored.
                if(inputLinex == null){inputLinex="NO";}
                if(inputLinex.equals("NO")) {
                    Bundle bundle =new Bundle();
                    Intent mi = new Intent(getApplicationContext(), ubicacion.class);
                    mi.putExtras(bundle);
                    startActivity(mi);
                    finish();

                }else{
                    leeini.saveset("COMPA1",inputLinex,getApplicationContext());
                    // Views may only be changed on the UI thread; they are shown after COMPA1 has
                    // been saved.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Button btn_cancelar = findViewById(R.id.btnCancelar);
                            btn_cancelar.setVisibility(View.VISIBLE);
                            Button btn_aceptar = findViewById(R.id.btnAceptar);
                            btn_aceptar.setVisibility(View.VISIBLE);
                            TextView txtOpciones = findViewById(R.id.txtWIFI);
                            txtOpciones.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }catch (Exception e) {
                // The share service could not be asked: the same screen as a failed login.
                if (connx != null) connx.disconnect();
                startActivity(new Intent(getApplicationContext(), noInternet.class));
                finish();
            }
            return null;
        }
    }
}
