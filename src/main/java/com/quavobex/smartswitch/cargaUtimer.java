/*
 * Activity for a timer set relative to now. The day, hour and minute pickers are added to the
 * current time, and the resulting moment is encoded as hex bytes after a "12" prefix, followed by
 * an on/off flag and the padded name. When the name is present, graba stores the record with the
 * first free slot number found among "tmr00" to "tmr99" and opens grabaTimer. Tabs switch to
 * cargaciclo, cargaUnico or cargaSol, while Cancel and Back return to baseTimer; each route
 * finishes this activity.
 */
package com.quavobex.smartswitch;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class cargaUtimer extends AppCompatActivity {

    /**
     * Back opens baseTimer and finishes this activity, the same route Cancel takes.
     */
    @Override
    public void onBackPressed() {
        Intent next = new Intent(this.getApplicationContext(), baseTimer.class);
        startActivity(next);
        finish();
    }
    /**
     * Hides the soft keyboard for the window holding the given view.
     */
    void cerrarT(View v) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Uso el datepicker, cargo el screen del XML
        setContentView(R.layout.cargautimer);
        // Each tab opens another entry screen and finishes this one, discarding unsaved input.
        LinearLayout tabCiclo = findViewById(R.id.tabCiclo);
        tabCiclo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaciclo.class);
                startActivity(myIntent);
                finish();
            }
        });
        LinearLayout tabEvento = findViewById(R.id.tabEvento);
        tabEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaUnico.class);
                startActivity(myIntent);
                finish();
            }
        });
        LinearLayout tabSol = findViewById(R.id.tabSol);
        tabSol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaSol.class);
                startActivity(myIntent);
                finish();
            }
        });
        Button btnGrabar = findViewById(R.id.btnGrabar);
        Button btnCancelar = findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(v -> {
            Intent next = new Intent(v.getContext(), baseTimer.class);
            startActivity(next);
            finish();
        });
        TextView txtNombre = findViewById(R.id.txtNombre);
        // Hides the keyboard when the name field loses focus.
        txtNombre.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // All three pickers show their values padded to two digits, so 5 appears as "05".
        NumberPicker npDia = findViewById(R.id.txtDia);
        npDia.setFormatter(new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            @NonNull
            @Override
            public String format(int value) {
                return String.format("%02d",value);
            }
        });
        NumberPicker npHora = findViewById(R.id.txtHora);
        npHora.setFormatter(new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            @NonNull
            @Override
            public String format(int value) {
                return String.format("%02d",value);
            }
        });
        NumberPicker npMin = findViewById(R.id.txtMin);
        npMin.setFormatter(new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            @NonNull
            @Override
            public String format(int value) {
                return String.format("%02d",value);
            }
        });
        btnGrabar.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioGroup rg1 = findViewById(R.id.rG1);
                RadioButton rdEncendio = findViewById(R.id.rdEncendio);
                // Relative timers use record type "12"; the date-based screen writes "11".
                String sRet1 = "12";
                int dias, hs, mins;
                dias = npDia.getValue();
                hs = npHora.getValue();
                mins = npMin.getValue();
                // Calendar.add carries overflow into larger fields, so the sum crosses day, month
                // and year boundaries: 2025-03-05 23:50 plus 0 days, 0 hours and 20 minutes gives
                // 2025-03-06 00:10.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, dias);
                calendar.add(Calendar.HOUR, hs);
                calendar.add(Calendar.MINUTE, mins);
                // Create a DateFormat and format the time!
                String pattern = "yyyyMMddHHmmss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                String sFecha = simpleDateFormat.format(calendar.getTime());
                // Formateo en hex
                sRet1 += strTOhex(sFecha.substring(2, 4));
                sRet1 += strTOhex(sFecha.substring(4, 6));
                sRet1 += strTOhex(sFecha.substring(6, 8));
                sRet1 += strTOhex(sFecha.toString().substring(8, 10));
                sRet1 += strTOhex(sFecha.toString().substring(10, 12));
                // The flags byte is "01" when rdEncendio is checked, else "00", followed by three
                // zero bytes and the name padded to at least 25 characters; no weekday bits are
                // used.
                if (rg1.getCheckedRadioButtonId() == rdEncendio.getId())
                    sRet1 += "01000000"+ String.format("%-25s", txtNombre.getText());
                else
                    sRet1 += "00000000" + String.format("%-25s", txtNombre.getText());
                // The record is built before this check but is only saved when the name is
                // non-empty.
                if (txtNombre.getText() == null || txtNombre.getText().length() == 0) {
                    Toast toast = Toast.makeText(getBaseContext(), "Tenes que darle un nombre.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    graba(sRet1);
                }
            }
        });
    }
    /**
     * Scans "tmr00" to "tmr99" through leeini.retrieveset and takes the first key whose value has
     * length zero. It saves the two-digit slot number plus the record under "ttTimer", then opens
     * grabaTimer and finishes. If all 100 slots are taken, nothing is saved and a toast asks to
     * delete a timer.
     */
    private void graba(String sDatos) {
        String sClave;
        Boolean bRet = false;
        int i;
        for (i = 0; i <100;i++) {
            sClave = "tmr" + String.format("%02d", i);
            String sLeido = leeini.retrieveset(sClave, this.getApplicationContext());
            if (sLeido.length()==0) {
                sClave = "ttTimer";
                leeini.saveset(sClave, String.format("%02d", i) + sDatos, this.getApplicationContext());
                bRet = true;
                break;
            }
        }
        if (bRet) {
            //Grabar
            Intent myIntent = new Intent(this.getApplicationContext(), grabaTimer.class);
            startActivity(myIntent);finish();
        } else {
            Toast toast = Toast.makeText(getBaseContext(), "No hay posiciones libres. Debe borrar un Timer para agregar otro.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
    /**
     * Returns the decimal string's value as two uppercase hex digits: "31" gives "1F", "6" gives
     * "06". Values outside 0–255 produce more digits and return an empty string.
     */
    private String strTOhex(String sNro) {
        // Convierte un numero decimal a hexadecimal con formato xx
        String sRet = "";
        sRet =  Integer.toHexString(Integer.parseInt(sNro));
        switch (sRet.length()) {
            case 0:
                sRet= "00";
                break;
            case 1:
                sRet= "0" + sRet.toUpperCase();
                break;
            case 2:
                sRet= sRet.toUpperCase();
                break;
            default:
                sRet= "";
        }
        return sRet ;
    }
}
