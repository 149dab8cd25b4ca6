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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen for a cycle timer: the switch stays on for the on time, then off for the off time, over
 * and over. It is saved with type "13": the date and time it was made (five hex pairs), then four
 * hex bytes off-hour (top bit set: enabled), off-minute, on-hour, on-minute, then "00000" and the
 * name padded to 20 characters at 25 to 44, where baseTimer reads it.
 */
public class cargaciclo extends AppCompatActivity {

    /**
     * Back saves nothing. It returns to the timer list and finishes this editor.
     */
    @Override
    public void onBackPressed() {
        Intent next = new Intent(this.getApplicationContext(), baseTimer.class);
        startActivity(next);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cargaciclo);

        // The tabs swap to the other editors. finish() keeps only one editor screen open.
        LinearLayout tabEvento = findViewById(R.id.tabEvento);
        tabEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaUnico.class);
                startActivity(myIntent);
                finish();
            }
        });
        LinearLayout tabTimer = findViewById(R.id.tabTimer);
        tabTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaUtimer.class);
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
        LinearLayout tabAcc = findViewById(R.id.tabAcc);
        tabAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaAcc.class);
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
        txtNombre.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // The pickers show two-digit values: hours and minutes the switch stays on, and hours and
        // minutes it stays off.
        NumberPicker.Formatter dosDigitos = new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            @NonNull
            @Override
            public String format(int value) {
                // Two-digit padding, so a value of 5 shows as 05.
                return String.format("%02d", value);
            }
        };
        NumberPicker npHoraOn = findViewById(R.id.txtHoraOn);
        npHoraOn.setFormatter(dosDigitos);
        NumberPicker npMinOn = findViewById(R.id.txtMinOn);
        npMinOn.setFormatter(dosDigitos);
        NumberPicker npHoraOff = findViewById(R.id.txtHoraOff);
        npHoraOff.setFormatter(dosDigitos);
        NumberPicker npMinOff = findViewById(R.id.txtMinOff);
        npMinOff.setFormatter(dosDigitos);

        btnGrabar.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is refused before the record is built, so no timer is saved
                // without a name.
                if (txtNombre.getText() == null || txtNombre.getText().length() == 0) {
                    Toast toast = Toast.makeText(getBaseContext(), "Tenes que darle un nombre.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                String sRet1 = "13";
                // The cycle starts now: yy, MM, dd, HH and mm as hex pairs.
                Calendar calendar = Calendar.getInstance();
                // The year has four digits here, and substring(2, 4) keeps the last two so the
                // year fits in one hex pair.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String sFecha = simpleDateFormat.format(calendar.getTime());
                // Each pair is decimal text turned into two hex digits, so an hour of "14" becomes
                // "0E".
                sRet1 += strTOhex(sFecha.substring(2, 4));
                sRet1 += strTOhex(sFecha.substring(4, 6));
                sRet1 += strTOhex(sFecha.substring(6, 8));
                sRet1 += strTOhex(sFecha.substring(8, 10));
                sRet1 += strTOhex(sFecha.substring(10, 12));
                // Off time first, with the top bit of the hour as the enabled flag (custTimer
                // strips it to show the hour), then the on time.
                sRet1 += strTOhex(String.format("%02d", npHoraOff.getValue() + 0x80));
                // A minute of 45 becomes "2D".
                sRet1 += strTOhex(String.format("%02d", npMinOff.getValue()));
                sRet1 += strTOhex(String.format("%02d", npHoraOn.getValue()));
                sRet1 += strTOhex(String.format("%02d", npMinOn.getValue()));
                // Filler up to 25, then the name in exactly 20 characters.
                sRet1 += "00000";
                // A 3-letter name gets 17 trailing spaces, and a 25-letter one loses its last 5
                // characters.
                String sNombre = String.format("%-20s", txtNombre.getText());
                sRet1 += sNombre.substring(0, 20);
                // The record is 45 characters when every hex step gives two digits: 2 for the
                // type, 10 for the date, 8 for the times, 5 of filler and 20 for the name.
                graba(sRet1);
            }
        });
    }

    /**
     * Looks for the first empty slot among tmr00 to tmr29, as baseTimer allows 30 timers, and
     * stores the slot number plus the record under "ttTimer" for grabaTimer.
     */
    private void graba(String sDatos) {
        String sClave;
        Boolean bRet = false;
        int i;
        // The lowest key with an empty value wins, so a gap lower down is reused before any higher
        // slot.
        for (i = 0; i < 30; i++) {
            sClave = "tmr" + String.format("%02d", i);
            String sLeido = leeini.retrieveset(sClave, this.getApplicationContext());
            if (sLeido.length() == 0) {
                sClave = "ttTimer";
                // The slot goes in front as two digits, so slot 3 is stored as "03" followed by
                // the record.
                leeini.saveset(sClave, String.format("%02d", i) + sDatos, this.getApplicationContext());
                bRet = true;
                break;
            }
        }
        if (bRet) {
            //Grabar
            Intent myIntent = new Intent(this.getApplicationContext(), grabaTimer.class);
            startActivity(myIntent);
            finish();
        } else {
            Toast toast = Toast.makeText(getBaseContext(), "No hay posiciones libres. Debe borrar un Timer para agregar otro.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Gives two uppercase hex digits for 0 to 255 and an empty string for anything wider.
     */
    private String strTOhex(String sNro) {
        // Convierte un numero decimal a hexadecimal con formato xx
        String sRet = "";
        // Callers pass only digit strings. A negative value gives eight digits from toHexString,
        // so it also returns "".
        sRet = Integer.toHexString(Integer.parseInt(sNro));
        switch (sRet.length()) {
            case 0:
                sRet = "00";
                break;
            case 1:
                sRet = "0" + sRet.toUpperCase();
                break;
            case 2:
                sRet = sRet.toUpperCase();
                break;
            default:
                sRet = "";
        }
        return sRet;
    }
}
