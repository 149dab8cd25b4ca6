/*
 * Builds a scene record from the stored device list. On creation it reads the devNN settings
 * entries, turns each device record into a PersInfo row shown through a cusesce adapter, and fills
 * the name field from the setting keyed by the "dispID" extra. Saving walks the adapter's rows and
 * joins the name with the image tag and switch state of each checked row into an "X3"-prefixed
 * string. It writes that string into the first devNN slot not holding an "X" record. Save, cancel,
 * the left arrow and the back key each start mBase and finish this activity.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class basescena2 extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back starts mBase and finishes this activity instead of the default back behaviour, the
        // same exit the cancel button and left arrow take.
        Intent myIntent = new Intent(getApplicationContext(), mBase.class);
        startActivity(myIntent);
        finish();
        return;
    }

    /**
     * Adapter over _perInfoList; the save handler reads each row's checkbox, switch and image tag
     * back through it.
     */
    cusesce xAdapter;
    List<PersInfo> _perInfoList = new ArrayList<PersInfo>();
    /**
     * Scratch reference for the record being built in the loading loop; each new PersInfo is added
     * to the list right after it is made.
     */
    PersInfo tmpPersInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stays the empty string when the activity is started without extras.
        String thisSceneToLoad="";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basescena);

        // Defino elementos de vista
        Button CMDStart = findViewById(R.id.btnGrabar);
        Button CMDCancel = findViewById(R.id.btnCancelar);
        ImageView aleft = findViewById(R.id.aLeft);
        final TextView pss1 = findViewById(R.id.pss1);
        ListView lstV1 = findViewById(R.id.lstV1);

        Intent tmpintent = getIntent();
        Bundle extras = tmpintent.getExtras();
        if (extras != null) {
           thisSceneToLoad = extras.getString("dispID");
        }

        // Leemos título
        // The "dispID" extra is used as the settings key whose stored value fills the name field.
        pss1.setText(leeini.retrieveset(thisSceneToLoad,getApplicationContext()));

        // Add a click listener to the button widget.
        CMDStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A blank name stops the save with a centered toast and nothing is written.
                if (pss1.getText().length()==0) {
                    Toast toast = Toast.makeText(getBaseContext(), "Tenes que ingresar un nombre.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Empieza a armar string...
                    String tempZ = "X3|@" + pss1.getText();
                    boolean cychecked = false;
                    // The count comes from the adapter, so every loaded device is visited, not
                    // just the rows on screen.
                    int i, l = lstV1.getAdapter().getCount();
                    for (i = 0; i < l; i++) {
                        // The row as the adapter draws it from its item: the list holds views for the
                        // rows on screen only.
                        ViewGroup vw = (ViewGroup) lstV1.getAdapter().getView(i, null, lstV1);
                        CheckBox cy = vw.findViewById(R.id.checkBox);
                        if (cy.isChecked()) {
                            cychecked = true;
                            Switch chk1 = vw.findViewById(R.id.swON);
                            ImageView tmpTC = vw.findViewById(R.id.IMG1);
                            // The image view's tag identifies the device in the saved record; it
                            // must be non-null for a checked row or toString throws.
                            tempZ = tempZ + "|@" + tmpTC.getTag().toString();
                            if (chk1.isChecked()) {
                                tempZ = tempZ + "|@1";
                            } else {
                                tempZ = tempZ + "|@0";
                            }
                        }
                    }
                    // With no row checked the record is discarded and the user stays on this
                    // screen.
                    if (cychecked) {
                        // Leo otros escenas para establecer nombre disponible...
                        String nName = "";
                        // Unlike the loading loop, this search does not stop at an empty entry:
                        // empty is treated as free by substituting "L". The first slot among
                        // dev00..dev99 whose value does not start with "X" is overwritten. If all
                        // hundred start with "X", nothing is saved and the activity still returns
                        // to mBase.
                        for (int iX = 0; iX != 100; iX++) {
                            nName = "dev" + String.format("%02d", iX);
                            String seLinea = leeini.retrieveset(nName, getApplicationContext());
                            if ((seLinea == null) || (seLinea.length() == 0)) {
                                seLinea = "L";
                            }
                            if (seLinea.substring(0, 1).equals("X") == false) {
                                leeini.saveset(nName, tempZ, getApplicationContext());
                                break;
                            }
                        }
                        // MUEVO A LA PERSISTENCIA...
                        Intent myIntent;
                        myIntent = new Intent(getApplicationContext(), mBase.class);
                        startActivity(myIntent);
                        finish();
                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), "Tenes que seleccionar al menos un dispositivo.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });

        aleft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // MUEVO A LA PERSISTENCIA...
                Intent myIntent;
                myIntent = new Intent(getApplicationContext(), mBase.class);
                startActivity(myIntent);
                finish();
            }
        });

        // Add a click listener to the button widget.
        CMDCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent myIntent;
                myIntent = new Intent(getApplicationContext(), mBase.class);
                startActivity(myIntent);
                finish();
            }
        });

        // Leo disponibles...
        int i;
        String nName = "";
        // Reads dev00..dev99 in order and stops at the first missing or empty entry, so records
        // after a gap are not listed.
        for (i=0;i!=100;i++) {
            nName = "dev"+ String.format("%02d",i);
            String seLinea = leeini.retrieveset(nName,getApplicationContext());
            if ((seLinea==null) || (seLinea.length()==0)) {
                break;
            }
            if (seLinea.substring(0,1).equals("X")) {
                // Only records whose second character sorts before "3" become rows, so the "X3"
                // records this screen's save writes never appear in its own list.
                if (seLinea.substring(1,2).compareTo("3")<0) {
                    String sePart1, sePart2;
                    String tmptxt;
                    // Fields after the two-character prefix are split on "|@": group, image
                    // number, name, serial, remote, permissions, three ignored fields, one
                    // optional field, key.
                    String seLinea2=seLinea.substring(2);
                    // Each field is taken up to the next "|@", and the remainder is kept after
                    // skipping the two separator characters. A record with fewer separators makes
                    // indexOf return -1 and substring throw.
                    sePart1 = seLinea2.substring(0,seLinea2.indexOf("|@"));
                    sePart2 = seLinea2.substring(seLinea2.indexOf("|@")+2);
                    tmptxt = sePart2.substring(0,sePart2.indexOf("|@"));
                    // The image number, and later the permissions and the key, must be decimal
                    // integers or parseInt throws.
                    int myIMG = Integer.parseInt(tmptxt);
                    sePart2 = sePart2.substring(sePart2.indexOf("|@")+2);
                    String nombre = sePart2.substring(0,sePart2.indexOf("|@"));
                    String resto = sePart2.substring(sePart2.indexOf("|@")+2);
                    String mSerialNumber = resto.substring(0,resto.indexOf("|@"));
                    resto = resto.substring(resto.indexOf("|@")+2);
                    String remoto = resto.substring(0,resto.indexOf("|@"));
                    resto = resto.substring(resto.indexOf("|@")+2);
                    String permisos = resto.substring(0,resto.indexOf("|@"));
                    // Saltea tres campos que no se usan
                    resto = resto.substring(resto.indexOf("|@")+2);
                    resto.substring(0,resto.indexOf("|@"));
                    resto = resto.substring(resto.indexOf("|@")+2);
                    resto.substring(0,resto.indexOf("|@"));
                    resto = resto.substring(resto.indexOf("|@")+2);
                    resto.substring(0,resto.indexOf("|@"));
                    resto = resto.substring(resto.indexOf("|@")+2);
                    String mSKey="";
                    // When one more separator follows, the text after it becomes the key. Without
                    // one, the remaining text is ignored and the key defaults to "0".
                    if (resto.indexOf("|@") > -1) {
                        resto.substring(0,resto.indexOf("|@"));
                        mSKey = resto.substring(resto.indexOf("|@")+2);
                    } else {
                        mSKey = "0";
                    }
                    // Only a serial of exactly 14 characters is passed on; any other length is
                    // replaced by an empty serial, with every other argument the same.
                    if (mSerialNumber != null && mSerialNumber.length() == 14) {
                        tmpPersInfo = new PersInfo(nombre,remoto, Integer.parseInt(permisos), mSerialNumber,myIMG,GlobalVariables.imgOff,true, true,
                                sePart1, "#FFFFFF", nName, 2, "", 0, 0, Integer.parseInt(mSKey), "");
                    } else {
                        tmpPersInfo = new PersInfo(nombre,remoto, Integer.parseInt(permisos), "",myIMG,GlobalVariables.imgOff,true, true,
                                sePart1, "#FFFFFF", nName, 2, "", 0, 0, Integer.parseInt(mSKey), "");
                    }
                    _perInfoList.add(tmpPersInfo);
                }
            }
        }
        // The adapter is built once the list is fully loaded; the save handler later reads the
        // rows back through it.
        xAdapter = new cusesce(this,_perInfoList);
        lstV1.setAdapter(xAdapter);
    }
}
