/*
 * Screen for entering one timer: seven weekday toggle buttons, a name field, a number picker and
 * three radio groups are read when btnGrabar is pressed and packed into a fixed-order hex string.
 * Each weekday button keeps its on/off state in its view tag as the Integer 0 or 1, and its
 * background drawable mirrors that tag. On save, a name and at least one day are required. The
 * save listener builds the record with strTOhex and hands it to graba, which looks for a free slot
 * index before storing the record and moving on to grabaTimer. Every navigation path (tabs,
 * cancel, back, successful save) starts another activity and finishes this one.
 */
package com.quavobex.smartswitch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;


public class cargaSol extends AppCompatActivity {
    /**
     * Hides the soft keyboard for the window holding v. The day toggles call it first, so the
     * keyboard opened by txtNombre closes when the user moves to the day buttons; with
     * HIDE_NOT_ALWAYS the request is ignored if the keyboard was shown with SHOW_FORCED.
     */
    void cerrarT(View v) {
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    @Override
    public void onBackPressed() {
        Intent nuevoform = new Intent(getApplicationContext(), baseTimer.class);
        startActivity(nuevoform);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cargasol);

        final Button btnGrabar = findViewById(R.id.btnGrabar);
        final Button btnCancelar = findViewById(R.id.btnCancelar);

        LinearLayout btnT = findViewById(R.id.tabTimer);
        btnT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab switches to a sibling editor activity and finishes this one, so any
                // input entered here is discarded.
                Intent nuevoform = new Intent(view.getContext(), cargaUtimer.class);
                startActivity(nuevoform);
                finish();
            }
        });

        LinearLayout btnC = findViewById(R.id.tabCiclo);
        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nuevoform = new Intent(view.getContext(), cargaciclo.class);
                startActivity(nuevoform);
                finish();
            }
        });

        LinearLayout btnE = findViewById(R.id.tabEvento);
        btnE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nuevoform = new Intent(view.getContext(), cargaUnico.class);
                startActivity(nuevoform);
                finish();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel behaves like back: it goes to baseTimer without storing anything.
                Intent nuevoform = new Intent(view.getContext(), baseTimer.class);
                startActivity(nuevoform);
                finish();
            }
        });

        final Button btnDom = findViewById(R.id.btnDom);
        btnDom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarT(view);
                // Toggle rule: any non-zero tag becomes 0 with circulo2, and 0 becomes 1 with
                // circulo1, so circulo1 marks a selected day. getTag() is non-null here because
                // the tags are initialised later in onCreate, before any click can be delivered.
                if (Integer.parseInt(btnDom.getTag().toString()) != 0) {
                    btnDom.setTag(0);
                    btnDom.setBackgroundResource(R.drawable.circulo2);
                } else {
                    btnDom.setTag(1);
                    btnDom.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });

        final Button btnLun = findViewById(R.id.btnLun);
        btnLun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarT(view);
                // Same toggle as btnDom; the seven handlers differ only in the button they update.
                if (Integer.parseInt(btnLun.getTag().toString()) != 0) {
                    btnLun.setTag(0);
                    btnLun.setBackgroundResource(R.drawable.circulo2);
                } else {
                    btnLun.setTag(1);
                    btnLun.setBackgroundResource(R.drawable.circulo1);
                }

            }
        });

        final Button btnMar = findViewById(R.id.btnMar);
        btnMar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarT(view);
                if (Integer.parseInt(btnMar.getTag().toString()) != 0) {
                    btnMar.setTag(0);
                    btnMar.setBackgroundResource(R.drawable.circulo2);
                } else {
                    btnMar.setTag(1);
                    btnMar.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });

        final Button btnMie = findViewById(R.id.btnMie);
        btnMie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarT(view);
                if (Integer.parseInt(btnMie.getTag().toString()) != 0) {
                    btnMie.setTag(0);
                    btnMie.setBackgroundResource(R.drawable.circulo2);
                } else {
                    btnMie.setTag(1);
                    btnMie.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });

        final Button btnJue = findViewById(R.id.btnJue);
        btnJue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarT(view);
                if (Integer.parseInt(btnJue.getTag().toString()) != 0) {
                    btnJue.setTag(0);
                    btnJue.setBackgroundResource(R.drawable.circulo2);
                } else {
                    btnJue.setTag(1);
                    btnJue.setBackgroundResource(R.drawable.circulo1);
                }

            }
        });

        final Button btnVie = findViewById(R.id.btnVie);
        btnVie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarT(view);
                if (Integer.parseInt(btnVie.getTag().toString()) != 0) {
                    btnVie.setTag(0);
                    btnVie.setBackgroundResource(R.drawable.circulo2);
                } else {
                    btnVie.setTag(1);
                    btnVie.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });
        final Button btnSab = findViewById(R.id.btnSab);
        btnSab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarT(view);
                if (Integer.parseInt(btnSab.getTag().toString()) != 0) {
                    btnSab.setTag(0);
                    btnSab.setBackgroundResource(R.drawable.circulo2);
                } else {
                    btnSab.setTag(1);
                    btnSab.setBackgroundResource(R.drawable.circulo1);
                }
            }
        });

        // Every day starts unselected. The toggles and the save handler call getTag().toString(),
        // which needs a non-null tag, so each day button must be initialised here.
        btnDom.setBackgroundResource(R.drawable.circulo2);
        btnDom.setTag(0);
        btnLun.setBackgroundResource(R.drawable.circulo2);
        btnLun.setTag(0);
        btnMar.setBackgroundResource(R.drawable.circulo2);
        btnMar.setTag(0);
        btnMie.setBackgroundResource(R.drawable.circulo2);
        btnMie.setTag(0);
        btnJue.setBackgroundResource(R.drawable.circulo2);
        btnJue.setTag(0);
        btnVie.setBackgroundResource(R.drawable.circulo2);
        btnVie.setTag(0);
        btnSab.setBackgroundResource(R.drawable.circulo2);
        btnSab.setTag(0);


        final TextView txtNombre = findViewById(R.id.txtNombre);
        txtNombre.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden only when the field loses focus; gaining focus keeps the
                // system's normal behaviour.
                if (!hasFocus){
                    InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // The picker value is read only at save time and passed to strTOhex, so it must stay
        // between 0 and 255 to yield two hex digits.
        final NumberPicker txtT = findViewById(R.id.txtT);
        btnGrabar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio groups are looked up inside the click handler, so the selections
                // current at save time are used.
                RadioGroup rG = findViewById(R.id.rG1);
                RadioButton rbt;
                rbt = findViewById(R.id.rdEncendio);
                RadioGroup rG2 = findViewById(R.id.rG2);
                RadioButton rbt2;
                rbt2 = findViewById(R.id.rdAmanecer);
                RadioGroup rG3 = findViewById(R.id.rG3);
                RadioButton rbt3;
                rbt3 = findViewById(R.id.rdAntes);
                String registro="";
                // A name is required. A name made only of spaces passes, since only null or zero
                // length is rejected.
                if (txtNombre.getText()==null || txtNombre.getText().length()==0) {
                    Toast toast = Toast.makeText(getBaseContext(), "Tenes que darle un nombre.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else
                {
                    // Joins the seven tags in button order; for example, only btnLun and btnVie on
                    // gives "0100010". It is used only to test that at least one day is on.
                    registro = btnDom.getTag().toString() + btnLun.getTag().toString() + btnMar.getTag().toString() + btnMie.getTag().toString() + btnJue.getTag().toString() + btnVie.getTag().toString() + btnSab.getTag().toString();
                    if (registro.contains("1")) {
                        // Here registro changes from the weekday string to the sunrise/sunset flag.
                        // The day string has already been checked, and the day selection is
                        // rebuilt later as a bit mask from the button tags.
                        if (rG2.getCheckedRadioButtonId() == rbt2.getId()) {
                            registro = "00";
                        } else {
                            registro = "01";
                        }
                        if (rG3.getCheckedRadioButtonId() == rbt3.getId()) {
                            // Record prefix: "14", then "01" or "00" for the rG3 choice, then the
                            // picker value as two hex digits, then the rG2 pair. Example: rdAntes
                            // checked, picker 30 and rdAmanecer checked give "14011E00".
                            registro = "1401" + strTOhex(String.valueOf(txtT.getValue())) + registro;
                        } else {
                            registro = "1400" + strTOhex(String.valueOf(txtT.getValue())) + registro;
                        }
                        // Appends four characters for the rG choice: "0100" when rdEncendio is
                        // checked, otherwise "0000".
                        if (rG.getCheckedRadioButtonId() == rbt.getId()) {
                            registro = registro + "0100";
                        } else {
                            registro = registro + "0000";
                        }
                        // Bit mask of the selected weekdays
                        Integer tag = 0;
                        // btnDom takes bit 1 (value 2) and btnSab bit 7 (value 128). Bit 0 is
                        // never set, and at least one day is on here, so the mask ranges from 2 to
                        // 254.
                        if (btnDom.getTag().toString().contentEquals("1")) {
                            tag = tag + 2;
                        }
                        if (btnLun.getTag().toString().contentEquals("1")) {
                            tag = tag + 4;
                        }
                        if (btnMar.getTag().toString().contentEquals("1")) {
                            tag = tag + 8;
                        }
                        if (btnMie.getTag().toString().contentEquals("1")) {
                            tag = tag + 16;
                        }
                        if (btnJue.getTag().toString().contentEquals("1")) {
                            tag = tag + 32;
                        }
                        if (btnVie.getTag().toString().contentEquals("1")) {
                            tag = tag + 64;
                        }
                        if (btnSab.getTag().toString().contentEquals("1")) {
                            tag = tag + 128;
                        }

                        // %02d writes the mask in decimal and strTOhex parses it back, so the
                        // value survives the round trip. For example, btnLun plus btnVie gives 68,
                        // then "68", then "44"; all seven give 254 and "FE". Six literal zeros
                        // follow.
                        registro += strTOhex(String.format("%02d", tag)) + "000000";
                        // The name is left-aligned and space-padded to at least 25 characters, and
                        // longer names are kept whole. The part before the name is always 20
                        // characters, so records with names of 25 characters or fewer total 45
                        // characters.
                        registro += String.format("%-25s", txtNombre.getText());
                        graba(registro);
                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), "Seleccion\u00e1 al menos al menos un d\u00eda", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * Converts a decimal string to two uppercase hex digits. Values 0 to 15 are zero-padded (5
     * gives "05") and 16 to 255 give two digits (200 gives "C8"). Anything needing more digits,
     * including negatives, which Integer.toHexString renders as eight digits, returns an empty
     * string. Non-numeric input throws NumberFormatException from parseInt.
     */
    private String strTOhex(String sNro){
        String tag;
        tag = Integer.toHexString(Integer.parseInt(sNro));
        int tam = tag.length();
        switch (tam) {
            case 0:
                tag = "00";
                break;
            case 1:
                tag = "0" + tag.toUpperCase();;
                break;
            case 2:
                tag = tag.toUpperCase();
                break;
            default:
                tag = "";
        }
        return tag;
    }
    /**
     * Probes the keys tmr00 through tmr99 with leeini.retrieveset and stops at the first whose
     * value has length zero. The record, prefixed with that two-digit index, is stored under the
     * single key ttTimer, and grabaTimer is started. If all 100 keys hold values, nothing is
     * stored and this screen stays open with a message.
     */
    private void graba(String dato) {
        Intent nuevoform = new Intent(getApplicationContext(), grabaTimer.class);
        boolean encontrado=false;
        int i;
        // Store the timer in the first free slot
        for (i=0;i<100;i++) {
            // %02d keeps both the key and the stored prefix two digits wide; for example, slot 7
            // probes "tmr07" and stores "07" followed by the record.
            if (leeini.retrieveset("tmr" +  String.format("%02d", i), getApplicationContext()).length()==0){
                leeini.saveset("ttTimer", String.format("%02d", i) + dato, getApplicationContext());
                encontrado=true;
                break;
            }
        }
        if (encontrado) {
            startActivity(nuevoform);
            finish();
        }else {
            Toast toast = Toast.makeText(getBaseContext(), "No hay posiciones libres. Debe borrar un Timer para agregar otro.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
