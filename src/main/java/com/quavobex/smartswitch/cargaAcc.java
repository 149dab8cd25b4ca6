/*
 * Form for one kind of timer. It builds a fixed-layout record string from two radio groups, a
 * signed value taken from two number pickers, and a name. The record is placed in the ttTimer
 * setting and grabaTimer is started. The tab strip opens the sibling timer forms. Every tab,
 * cancel and back starts another activity and finishes this one, with cancel and back returning to
 * baseTimer. The value's label follows the tipoD setting. Saving needs a non-empty name and a free
 * slot among tmr00 to tmr29.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;


public class cargaAcc extends AppCompatActivity {

    /**
     * Hides the soft keyboard attached to v's window; the name field's focus listener does the
     * same inline when the field loses focus.
     */
    void cerrarT(View v) {
        final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Back opens baseTimer explicitly rather than returning to the previous screen, since each
     * exit from this form starts its target and finishes itself.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent(getApplicationContext(), baseTimer.class);
        startActivity(myIntent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cargaacc);
        ImageButton btnCalendar = findViewById(R.id.btnCalendar);
        final Button btnGrabar = findViewById(R.id.btnGrabar);
        final Button btnCancelar = findViewById(R.id.btnCancelar);
        LinearLayout l = findViewById(R.id.tabTimer);
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), cargaUtimer.class);
                startActivity(intent);
                finish();
            }
        });
        LinearLayout l2 = findViewById(R.id.tabCiclo);
        l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), cargaciclo.class);
                startActivity(intent);
                finish();
            }
        });
          LinearLayout l4= findViewById(R.id.tabSol);
        l4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), cargaSol.class);
                startActivity(intent);
                finish();
            }
        });
        // Selecting this form's own tab starts a fresh copy and finishes this one, which clears
        // every input.
        LinearLayout l3= findViewById(R.id.tabAcc);
        l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), cargaAcc.class);
                startActivity(intent);
                finish();
            }
        });
        final TextView txtDato = findViewById(R.id.txtDato);
        // Maps tipoD "1" to "4" onto 0 to 3; any other value leaves -1, which matches no label
        // case and keeps the layout's text.
        int _automa=-1;
        switch(leeini.retrieveset("tipoD", getApplicationContext())){
            case "1": _automa=0; break;
            case "2": _automa=1; break;
            case "3": _automa=2; break;
            case "4": _automa=3; break;
        }
        // Types 1 and 2 both show degrees, type 3 shows humidity, and type 4 shows no label.
        switch (_automa) {
            case 0:
            case 1:
                txtDato.setText("Grados");
                break;
            case 2:
                txtDato.setText("Humedad");
                break;
            case 3:
                txtDato.setText("");
                break;

        }


        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), baseTimer.class);
                startActivity(intent);
                finish();
            }
        });
        final TextView txtNombre = findViewById(R.id.txtNombre);
        txtNombre.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        btnGrabar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup icRadioGroup = findViewById(R.id.rG1);
                RadioButton rdEncendio = findViewById(R.id.rdEncendio);
                RadioGroup icRadioGroup2 = findViewById(R.id.rG2);
                RadioButton radioNormal2 = findViewById(R.id.rdMas);
                final NumberPicker _Tentero = findViewById(R.id.txtEntero);
                final NumberPicker _Tdecim = findViewById(R.id.txtDec);
                if (txtNombre.getText() == null || txtNombre.getText().length() == 0) {
                    Toast toast = Toast.makeText(getBaseContext(), "Tenes que darle un nombre.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Record layout: "15", ten zero characters, one flag per radio group, a sign
                    // flag, the integer and decimal parts as two hex digits each, and the name
                    // padded to 25 characters.
                    String _buffer = "15" + "0000000000";
                    // The flag is "1" only when rdEncendio is the checked button, so a group with
                    // nothing checked also gives "0".
                    if (icRadioGroup.getCheckedRadioButtonId() == rdEncendio.getId()) {
                        _buffer += "1";
                    } else {
                        _buffer += "0";
                    }
                    if (icRadioGroup2.getCheckedRadioButtonId() == radioNormal2.getId()) {
                        _buffer += "1";
                    } else {
                        _buffer += "0";
                    }
                    // The sign goes in a separate flag, and strTOhex gets the value without it:
                    // -5 is stored as "01" then "05".
                    if (_Tentero.getValue() < 0) {
                        // Example: both flags on, value -12 with decimal 5, name "Sala" gives
                        // "15000000000011" + "01" + "0C" + "05" + "Sala" plus 21 spaces, 45
                        // characters in all; a name over 25 characters is not cut.
                        _buffer += "01" + strTOhex(String.format("%02d", -_Tentero.getValue())) + strTOhex(String.format("%02d", _Tdecim.getValue())) + String.format("%-25s", txtNombre.getText());
                    } else {
                        _buffer += "00" + strTOhex(String.format("%02d", _Tentero.getValue())) + strTOhex(String.format("%02d", _Tdecim.getValue())) + String.format("%-25s", txtNombre.getText());
                    }
                    graba(_buffer);
                }

            }
        });


    }
    /**
     * Parses a decimal string and returns it as two uppercase hex digits, so "12" gives "0C".
     * Values from 0 to 255 fit; larger ones yield three or more digits and fall through to "". A
     * non-numeric string throws NumberFormatException.
     */
    private String strTOhex(String text) {
        int codigo = Integer.parseInt( text );
        String hexa = Integer.toHexString(codigo);
        switch (hexa.length()) {
            case 0:
                return"00";
            case 1:
                return "0"+hexa.toUpperCase();
            case 2:
                return hexa.toUpperCase();
        }

        return "";
    }
    /**
     * Takes the first key among tmr00 to tmr29 whose stored value is empty as the new timer's
     * number. It prefixes that number to the record, for example "03" + tx, puts the result in
     * ttTimer and starts grabaTimer. The tmrNN key itself is not written here.
     */
    private void graba(String tx){
        Boolean encontro=false;
        for (int i=0;i<30;i++){
            String _tmr=leeini.retrieveset("tmr"+String.format("%02d",i),getApplicationContext());
            if (_tmr.length()==0){
                String _nvotmr=String.format("%02d",i);
                leeini.saveset("ttTimer",_nvotmr+tx,getApplicationContext());
                encontro=true;
                break;
            }
        }
        if (encontro) {
            Intent intent = new Intent(getApplicationContext(), grabaTimer.class);
            startActivity(intent);
            finish();
        } else {
            // With all 30 slots used, the form stays open so the entered values are kept.
            Toast toast = Toast.makeText(getBaseContext(), "No hay posiciones libres. Debe borrar un Timer para agregar otro.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

}
