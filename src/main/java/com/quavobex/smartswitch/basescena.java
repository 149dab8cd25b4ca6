/*
 * Creates or edits a scene: a named set of devices, each with an on/off flag, stored as one string
 * in a settings slot from "dev00" to "dev99". onCreate reads the slots in order and turns device
 * entries into PersInfo rows for the cusesce list. With a "dispID" extra it edits that slot and
 * pre-marks the devices already in the scene; otherwise it saves into the first slot not starting
 * with "X". On save, rows marked fav are serialized after the name. Every exit path returns to
 * mBase.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

//ALTA Y EDICION DE ESCENAS
public class basescena extends AppCompatActivity {

    /**
     * Built at the end of onCreate over _perInfoList, the same list whose fav and press flags the
     * save listeners read.
     */
    cusesce xAdapter;
    List<PersInfo> _perInfoList = new ArrayList<>();
    /**
     * Reused as scratch for each parsed device entry before it is added to the list.
     */
    PersInfo tmpPersInfo;
    String TAG;

    {
        TAG = "basescena";
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(),mBase.class);
        basescena.this.startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basescena);
        // All setup sits in one try: a failure while reading or parsing is logged under TAG and
        // ends onCreate early, so later steps such as attaching the adapter do not run.
        try {

            Bundle extras = getIntent().getExtras();
            // Empty selects create mode; otherwise it is the slot key being edited. If extras
            // exist without "dispID", getString gives null, length() throws, and control falls
            // into the catch.
            String elegido = "";
            if (extras != null) {
                elegido = extras.getString("dispID");
            }
            Button btnGrabar = findViewById(R.id.btnGrabar);
            Button btnCancelar = findViewById(R.id.btnCancelar);
            ImageView btnAtras = findViewById(R.id.aLeft);
            TextView pss1 = findViewById(R.id.pss1);
            String tmrX = "";
            ListView lv = findViewById(R.id.lstV1);
            TextView title = findViewById(R.id.heading_text);
            btnAtras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(),mBase.class);
                    basescena.this.startActivity(intent);
                    finish();
                }
            });
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(),mBase.class);
                    basescena.this.startActivity(intent);
                    finish();
                }
            });
            if(elegido.length()!=0){
                title.setText("Editar Escena");
                // The stored scene string; its name is the text between the first and second "|@".
                tmrX = leeini.retrieveset(elegido, getApplicationContext());
                // Example: "X3|@Sala|@A/5|@1" gives tmpStr "Sala|@A/5|@1" and the name "Sala".
                // This needs a second "|@", which a saved scene has because saving requires at
                // least one device.
                String tmpStr = tmrX.substring(tmrX.indexOf("|@") + 2);
                pss1.setText(tmpStr.substring(0, tmpStr.indexOf("|@")));
                String finalTmrX = tmrX;
                String finalElegido = elegido;
                btnGrabar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pss1.getText().length()==0){
                            Toast toast=Toast.makeText(getBaseContext(),"Tenes que ingresar un nombre.",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                            return;
                        }else{
                            // Keeps the stored entry's two-character prefix and rebuilds the rest
                            // from the typed name plus the selected rows.
                            String ceForm = finalTmrX.substring(0, 2) + "|@"+ pss1.getText();
                            int fin = _perInfoList.size();
                            boolean activo = false;
                            // For each fav row, appends "|@remote/cvId" and then "|@1" if pressed
                            // or "|@0" if not; a row without a remote uses this phone's devID. A
                            // pressed row with remote "A" and cvId "5" under name "Sala" gives
                            // "X3|@Sala|@A/5|@1".
                            for (int i = 0; i < fin; i++) {
                                PersInfo row = _perInfoList.get(i);
                                if (row.fav) {
                                    String remoto = row.getremoto();
                                    if(remoto==null||remoto.length()==0)
                                        remoto=leeini.retrieveset("devID",getApplicationContext());
                                    String tmr= remoto + "/" + row.getcvId();
                                    ceForm = ceForm + "|@"+tmr;
                                    if (row.press){
                                        ceForm = ceForm+"|@1";
                                    }else {
                                        ceForm = ceForm+"|@0";
                                    }
                                    activo=true;
                                }
                            }
                            // At least one selected device is required, or the user only gets a
                            // toast.
                            if(activo) {
                                String deviceID = "", tmrX;
                                int dev;
                                boolean encontrado = false;
                                // Looks for the edited key among "dev00" to "dev99"; after the
                                // break deviceID equals that key, so the save overwrites the scene
                                // in place.
                                for (dev = 0; dev < 100; dev++) {
                                    deviceID = "dev" + (String.format("%02d", dev));
                                    tmrX = leeini.retrieveset(deviceID, getApplicationContext());
                                    if (deviceID.equals(finalElegido)) {
                                        encontrado = true;
                                        break;
                                    }
                                }
                                // A key outside that range is not saved; the error toast shows and
                                // the screen stays open.
                                if(encontrado){
                                    leeini.saveset(deviceID, ceForm, getApplicationContext());
                                    Intent intent = new Intent(getApplicationContext(), mBase.class);
                                    basescena.this.startActivity(intent);
                                    finish();
                                }else{
                                    Toast toast = Toast.makeText(getBaseContext(), "Error al grabar.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }

                            }else{
                                Toast toast=Toast.makeText(getBaseContext(),"Tenes que seleccionar al menos un dispositivo.",Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }
                        }
                    }
                });
                String deviceID, nune, ii, off, tmpId, tmpAux1, name, apodo, img, status;
                int imagen;
                int dev;
                // Slots are scanned in order and the scan stops at the first empty one, so entries
                // after a gap are not listed.
                for (dev = 0; dev < 100; dev++) {
                    deviceID = "dev" + (String.format("%02d", dev));
                    nune = leeini.retrieveset(deviceID, getApplicationContext());
                    if (nune==null||nune.length()==0) {
                        break;
                    }
                    ii = nune.substring(0, 1);
                    // Only entries starting with "X" whose second character sorts before "3" (for
                    // example "0", "1", "2") are treated as devices; "X3" scenes are skipped.
                    if (ii.equals("X")) {
                        off = nune.substring(1, 2);
                        if (off.compareTo("3") < 0) {
                            // After the two-character prefix the fields are id, image number,
                            // name, nCli, apodo, tipoUI, img, color and grupo, each followed by
                            // "|@". A missing separator or a non-numeric number makes the parse
                            // throw into the outer catch.
                            nune = nune.substring(2);
                            tmpId = nune.substring(0, nune.indexOf("|@"));
                            tmpAux1 = nune.substring(nune.indexOf("|@") + 2);
                            imagen = Integer.parseInt(tmpAux1.substring(0, tmpAux1.indexOf("|@")));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            name = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String nCli = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            apodo = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String tipoUI = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            img = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String color = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String grupo = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            // Status is whatever follows the next "|@" after grupo. A remainder
                            // "x|@1" gives "1", while "x" alone gives "0". It is later parsed as
                            // an int, so it must be numeric.
                            if (tmpAux1.indexOf("|@") > -1) {
                                status = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            } else
                                status = "0";

                            boolean onn = false;
                            boolean favv = false;
                            // A device counts as selected if its id appears anywhere in the scene
                            // string. Its on flag is the single character 19 positions after the
                            // id's first occurrence. That is the 0/1 after "|@" when the id is 17
                            // characters long.
                            if (finalTmrX.contains(tmpId)) {
                                if (finalTmrX.substring(finalTmrX.indexOf(tmpId) + 19, finalTmrX.indexOf(tmpId) + 20).contains("1")) {
                                    onn = true;
                                }
                                favv = true;
                            }
                            // Only a 14-character nCli is passed on; any other value becomes "".
                            if (nCli != null && nCli.length() == 14) {
                                tmpPersInfo = new PersInfo(
                                        name,
                                        apodo,
                                        Integer.parseInt(tipoUI),
                                        nCli,
                                        imagen,
                                        GlobalVariables.imgOff,
                                        onn,
                                        favv,
                                        tmpId,
                                        "#FFFFFF", deviceID, 2, "", 0, 0, Integer.parseInt(status), ""
                                );
                            } else
                                tmpPersInfo = new PersInfo(
                                        name,
                                        apodo,
                                        Integer.parseInt(tipoUI),
                                        "",
                                        imagen,
                                        GlobalVariables.imgOff,
                                        onn,
                                        favv,
                                        tmpId,
                                        "#FFFFFF", deviceID, 2, "", 0, 0, Integer.parseInt(status), ""
                                );
                            _perInfoList.add(tmpPersInfo);
                        }
                    }
                }
                // The adapter is attached only after every slot has been parsed.
                xAdapter = new cusesce(this, _perInfoList);
                lv.setAdapter(xAdapter);
            }else{
                btnGrabar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pss1.getText().length()==0){
                            Toast toast=Toast.makeText(getBaseContext(),"Tenes que ingresar un nombre.",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }else{
                            // New scenes always get the "X3" prefix, so the device scans (second
                            // character before "3") never list them.
                            String ceForm = "X3|@"+ pss1.getText();
                            int fin = _perInfoList.size();
                            boolean activo = false;
                            for (int i = 0; i < fin; i++) {
                                PersInfo row = _perInfoList.get(i);
                                if (row.fav) {
                                    String remoto = row.getremoto();
                                    if(remoto==null||remoto.length()==0)
                                        remoto=leeini.retrieveset("devID",getApplicationContext());
                                    String tmr= remoto + "/" + row.getcvId();
                                    ceForm = ceForm + "|@"+tmr;
                                    if (row.press){
                                        ceForm = ceForm+"|@1";
                                    }else {
                                        ceForm = ceForm+"|@0";
                                    }
                                    activo=true;
                                }
                            }
                            if(activo) {
                                String deviceID, tmrX, ii;
                                int dev;
                                // guarda la escena en el primer lugar libre
                                for (dev = 0; dev < 100; dev++) {
                                    // A slot counts as free when it is empty (read as "L") or does
                                    // not start with "X", so such non-"X" entries are overwritten.
                                    // If all 100 start with "X", nothing is saved.
                                    deviceID = "dev" + (String.format("%02d", dev));
                                    tmrX = leeini.retrieveset(deviceID, getApplicationContext());
                                    if (tmrX==null||tmrX.length()==0)
                                        tmrX="L";
                                    ii = tmrX.substring(0, 1);
                                    if (!ii.equals("X")) {
                                        leeini.saveset(deviceID, ceForm, getApplicationContext());
                                        break;
                                    }
                                }
                                // Returns to mBase after the slot search whether or not a slot was
                                // written.
                                Intent intent = new Intent(getApplicationContext(), mBase.class);
                                basescena.this.startActivity(intent);
                                finish();
                            }else{
                                Toast toast=Toast.makeText(getBaseContext(),"Tenes que seleccionar al menos un dispositivo.",Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }
                        }
                    }
                });
                String deviceID, nune, ii, off, tmpId, tmpAux1, name, apodo, img, status;
                int imagen;
                int dev;
                for (dev = 0; dev < 100; dev++) {
                    deviceID = "dev" + (String.format("%02d", dev));
                    nune = leeini.retrieveset(deviceID, getApplicationContext());
                    if (nune==null||nune.length()==0) {
                        break;
                    }
                    ii = nune.substring(0, 1);
                    if (ii.equals("X")) {
                        off = nune.substring(1, 2);
                        if (off.compareTo("3") < 0) {
                            nune = nune.substring(2);
                            tmpId = nune.substring(0, nune.indexOf("|@"));
                            tmpAux1 = nune.substring(nune.indexOf("|@") + 2);
                            imagen = Integer.parseInt(tmpAux1.substring(0, tmpAux1.indexOf("|@")));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            name = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String nCli = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            apodo = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String tipoUI = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            img = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String color = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            String grupo = tmpAux1.substring(0, tmpAux1.indexOf("|@"));
                            tmpAux1 = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            if (tmpAux1.indexOf("|@") > -1) {
                                status = tmpAux1.substring(tmpAux1.indexOf("|@") + 2);
                            } else
                                status = "0";
                            // Built as in edit mode, except that on and fav start false, so a new
                            // scene begins with no device selected.
                            if (nCli != null && nCli.length() == 14) {
                                tmpPersInfo = new PersInfo(
                                        name,
                                        apodo,
                                        Integer.parseInt(tipoUI),
                                        nCli,
                                        imagen,
                                        GlobalVariables.imgOff,
                                        false,
                                        false,
                                        tmpId,
                                        "#FFFFFF", deviceID, 2, "", 0, 0, Integer.parseInt(status), ""
                                );
                            } else
                                tmpPersInfo = new PersInfo(
                                        name,
                                        apodo,
                                        Integer.parseInt(tipoUI),
                                        "",
                                        imagen,
                                        GlobalVariables.imgOff,
                                        false,
                                        false,
                                        tmpId,
                                        "#FFFFFF", deviceID, 2, "", 0, 0, Integer.parseInt(status), ""
                                );
                            _perInfoList.add(tmpPersInfo);
                        }
                    }
                }
                xAdapter = new cusesce(this, _perInfoList);
                lv.setAdapter(xAdapter);
            }
        } catch (Exception ex) {
            // Only the exception text is logged; the screen stays up in whatever state setup
            // reached.
            Log.i(TAG, "onCreate ERROR:" + ex.toString());
        }
    }
}
