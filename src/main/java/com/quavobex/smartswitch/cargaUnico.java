/*
 * Activity for entering a timer tied to a calendar date, either once or repeating on chosen
 * weekdays. On save it checks the name, then either the weekday selection or that the moment is
 * not past. It encodes date, time, on/off choice, weekday bits and name as a hex-byte record
 * starting "11" and passes it to graba. graba stores the record with the first free slot number
 * and opens grabaTimer. Each weekday button keeps its selected state in its view tag; the toggle
 * listeners, the repeat checkbox and the save handler all read or reset those tags.
 */
package com.quavobex.smartswitch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class cargaUnico extends AppCompatActivity {
    /**
     * Parses a decimal string and returns its value as two uppercase hex digits, so each record
     * field is one byte wide: "25" gives "19", "5" gives "05", "14" gives "0E". Values above 255,
     * or negative ones, produce three or more hex digits and fall to the default case, which
     * returns an empty string. Non-numeric input makes parseInt throw NumberFormatException.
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
    /**
     * Hides the soft keyboard for the window holding the given view; each weekday toggle calls it
     * first, so tapping a day closes the keyboard left open by the name field.
     */
    void cerrarT(View v) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Back opens baseTimer and finishes this activity, the same route the Cancel button takes.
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
        //Uso el datepicker, cargo el screen del XML
        setContentView(R.layout.cargaunico);
        ImageButton btnCalendar = findViewById(R.id.btnCalendar);
        Button btnGrabar = findViewById(R.id.btnGrabar);
        Button btnCancelar = findViewById(R.id.btnCancelar);

        // Each tab opens another entry screen and finishes this one, so anything typed here is
        // discarded.
        LinearLayout tabTimer = findViewById(R.id.tabTimer);
        tabTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaUtimer.class);
                startActivity(myIntent);
                finish();
            }
        });
        LinearLayout tabCiclo = findViewById(R.id.tabCiclo);
        tabCiclo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), cargaciclo.class);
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
        TextView txtFecha = findViewById(R.id.txtFecha);
        CheckBox chkRepetir = findViewById(R.id.chkRepetir);
        LinearLayout llUnico= findViewById(R.id.llUnico);
        // Sets the starting visibility of the weekday row from the checkbox's state at inflation;
        // the listener registered below only reacts to later changes.
        if (chkRepetir.isChecked())
            llUnico.setVisibility(View.VISIBLE);
            else
            llUnico.setVisibility(View.GONE);


        btnCancelar.setOnClickListener(v -> {
            Intent next = new Intent(v.getContext(), baseTimer.class);
            startActivity(next);
            finish();
        });
        // Each weekday button keeps its on/off state in its view tag: a nonzero tag flips to 0
        // with circulo2, and 0 flips to 1 with circulo1. The save handler reads these tags, so tag
        // and drawable must always change together.
        Button btnDom = findViewById(R.id.btnDom);
        btnDom.setOnClickListener(v -> {
            cerrarT(v);
            // Parsing the tag's text works whether the tag holds a String or the Integer stored by
            // setTag here.
            if(Integer.parseInt(btnDom.getTag().toString()) != 0) {
                btnDom.setTag(0);
                btnDom.setBackgroundResource(R.drawable.circulo2);
            } else {
                btnDom.setTag(1);
                btnDom.setBackgroundResource(R.drawable.circulo1);
            }
        });
        Button btnLun = findViewById(R.id.btnLun);
        btnLun.setOnClickListener(v -> {
            cerrarT(v);
            if(Integer.parseInt(btnLun.getTag().toString()) != 0) {
                btnLun.setTag(0);
                btnLun.setBackgroundResource(R.drawable.circulo2);
            } else {
                btnLun.setTag(1);
                btnLun.setBackgroundResource(R.drawable.circulo1);
            }
        });
        Button btnMar = findViewById(R.id.btnMar);
        btnMar.setOnClickListener(v -> {
            cerrarT(v);
            if(Integer.parseInt(btnMar.getTag().toString()) != 0) {
                btnMar.setTag(0);
                btnMar.setBackgroundResource(R.drawable.circulo2);
            } else {
                btnMar.setTag(1);
                btnMar.setBackgroundResource(R.drawable.circulo1);
            }
        });
        Button btnMie = findViewById(R.id.btnMie);
        btnMie.setOnClickListener(v -> {
            cerrarT(v);
            if(Integer.parseInt(btnMie.getTag().toString()) != 0) {
                btnMie.setTag(0);
                btnMie.setBackgroundResource(R.drawable.circulo2);
            } else {
                btnMie.setTag(1);
                btnMie.setBackgroundResource(R.drawable.circulo1);
            }
        });
        Button btnJue = findViewById(R.id.btnJue);
        btnJue.setOnClickListener(v -> {
            cerrarT(v);
            if(Integer.parseInt(btnJue.getTag().toString()) != 0) {
                btnJue.setTag(0);
                btnJue.setBackgroundResource(R.drawable.circulo2);
            } else {
                btnJue.setTag(1);
                btnJue.setBackgroundResource(R.drawable.circulo1);
            }
        });
        Button btnVie = findViewById(R.id.btnVie);
        btnVie.setOnClickListener(v -> {
            cerrarT(v);
            if(Integer.parseInt(btnVie.getTag().toString()) != 0) {
                btnVie.setTag(0);
                btnVie.setBackgroundResource(R.drawable.circulo2);
            } else {
                btnVie.setTag(1);
                btnVie.setBackgroundResource(R.drawable.circulo1);
            }
        });
        Button btnSab = findViewById(R.id.btnSab);
        btnSab.setOnClickListener(v -> {
            cerrarT(v);
            if(Integer.parseInt(btnSab.getTag().toString()) != 0) {
                btnSab.setTag(0);
                btnSab.setBackgroundResource(R.drawable.circulo2);
            } else {
                btnSab.setTag(1);
                btnSab.setBackgroundResource(R.drawable.circulo1);
            }
        });
        // Preparar el switch "Repetir"
        chkRepetir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @SuppressLint("UseCompatLoadingForDrawables")
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning repeat on clears all seven day tags to 0, so days must be chosen again. The
            // date text and calendar button become INVISIBLE, keeping their space, and the row
            // appears. Turning it off removes the row with GONE. The date text is still read when
            // a repeating record is built.
            LinearLayout llEve = findViewById(R.id.llUnico);
            if (isChecked) {
                // Activar elementos de repetir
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
                txtFecha.setVisibility(View.INVISIBLE);
                btnCalendar.setVisibility(View.INVISIBLE);
                llEve.setVisibility(View.VISIBLE);
            } else {
                // Ocultar elementos de repetir.
                llEve.setVisibility(View.GONE);
                txtFecha.setVisibility(View.VISIBLE);
                btnCalendar.setVisibility(View.VISIBLE);
            }
        }
    });
        // Preparar el texto fecha en fecha actual..
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. The text is fixed as dd/MM/yyyy, for example
        // "05/03/2025", and the save handler slices it by character position, so this format,
        // datePicker's format and those slices must stay in step.
        int anio = cal.get(Calendar.YEAR);
        int mes = cal.get(Calendar.MONTH) + 1;
        int dia = cal.get(Calendar.DAY_OF_MONTH);
        int hora = cal.get(Calendar.HOUR_OF_DAY);
        int minuto = cal.get(Calendar.MINUTE);
        String fecha = String.format("%02d/%02d/%04d", dia, mes, anio);
        txtFecha.setText(fecha);
        // Preparar picker de horas.
        NumberPicker npHora = findViewById(R.id.txtHora);
        // Shows picker values padded to two digits, so 7 appears as "07"; the minute picker below
        // does the same.
        npHora.setFormatter(new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            @NonNull
            @Override
            public String format(int value) {
                return String.format("%02d",value);
            }
        });
        NumberPicker npMinuto = findViewById(R.id.txtMin);
        npMinuto.setFormatter(new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            @NonNull
            @Override
            public String format(int value) {
                return String.format("%02d",value);
            }
        });
        //Preparar eventos calendarios
        txtFecha.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker();
            }
        });
        // The date text and the calendar button open the same dialog.
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker();
            }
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
        // Evento Grabar
        btnGrabar.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sRet1;
                int nFlags;
                // The current time uses the same fixed-width yyyyMMddHHmmss digit order as sDate,
                // so a plain string comparison orders the two chronologically.
                DateFormat parseFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String sFechaActual = parseFormat.format(new Date());
                RadioGroup rg = findViewById(R.id.rG1);
                RadioButton rdEncendio = findViewById(R.id.rdEncendio);
                // A name is required; without one nothing is saved and only a toast is shown.
                if (txtNombre.getText() == null || txtNombre.getText().length() == 0) {
                    Toast toast = Toast.makeText(getBaseContext(), "Tenes que darle un nombre.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Rebuilds the chosen moment from the dd/MM/yyyy text by position: characters
                    // 6–10 are the year, 3–5 the month, 0–2 the day, then the padded hour and
                    // minute, with seconds fixed at "00". "05/03/2025" at 14:30 gives
                    // "20250305143000".
                    String sDate = txtFecha.getText().toString().substring(6,10) +
                            txtFecha.getText().toString().substring(3,5) +
                            txtFecha.getText().toString().substring(0,2) +
                            String.format("%02d", npHora.getValue()) +
                            String.format("%02d", npMinuto.getValue()) + "00";
                    if (chkRepetir.isChecked()) {
                        // Joins the seven tags from Sunday to Saturday, for example "0100010" for
                        // Monday and Friday; if no "1" appears, no day is selected and saving is
                        // refused.
                        sRet1 = btnDom.getTag().toString()+
                        btnLun.getTag().toString() +
                        btnMar.getTag().toString() +
                        btnMie.getTag().toString() +
                        btnJue.getTag().toString() +
                        btnVie.getTag().toString() +
                        btnSab.getTag().toString();
                        if (!sRet1.contains("1")) {
                            Toast toast = Toast.makeText(getBaseContext(), "Seleccioná al menos al menos un día", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        else {
                            // Grabo.. formatear si hay checked..
                            sRet1 = "11";
                            // After the "11" prefix come the year (characters 8–10, its last two
                            // digits), month, day, hour and minute, each as one hex byte:
                            // 05/03/2025 14:30 gives "11" "19" "03" "05" "0E" "1E".
                            sRet1 += strTOhex(txtFecha.getText().toString().substring(8, 10));
                            sRet1 += strTOhex(txtFecha.getText().toString().substring(3, 5));
                            sRet1 += strTOhex(txtFecha.getText().toString().substring(0, 2));
                            sRet1 += strTOhex(String.format("%02d", npHora.getValue()));
                            sRet1 += strTOhex(String.format("%02d", npMinuto.getValue()));
                            // Builds a bitmask with bit 0 set when rdEncendio is checked and bits
                            // 1–7 for Sunday through Saturday. rdEncendio with Monday and Friday
                            // gives 1+4+64 = 69, written as hex "45"; the maximum, 255, still fits
                            // in two hex digits.
                            nFlags = 0;
                            if (rg.getCheckedRadioButtonId() == rdEncendio.getId()) nFlags += 1;
                            if (btnDom.getTag().toString().contentEquals("1")) nFlags +=2;
                            if (btnLun.getTag().toString().contentEquals("1")) nFlags += 4;
                            if (btnMar.getTag().toString().contentEquals("1")) nFlags += 8;
                            if (btnMie.getTag().toString().contentEquals("1")) nFlags += 16;
                            if (btnJue.getTag().toString().contentEquals("1")) nFlags += 32;
                            if (btnVie.getTag().toString().contentEquals("1")) nFlags += 64;
                            if (btnSab.getTag().toString().contentEquals("1")) nFlags += 128;
                            // "%02d" turns the mask back into the decimal string that strTOhex
                            // parses.
                            sRet1 += strTOhex(String.format("%02d", nFlags));
                            // Three zero bytes follow the flags, so this part is eight characters
                            // like the one-shot branch. The name then comes left-aligned, padded
                            // with spaces to at least 25 characters; longer names are kept whole.
                            sRet1 += "000000";
                            sRet1 += String.format("%-25s", txtNombre.getText());
                            graba(sRet1);
                        }
                    }
                    else
                    {
                        // A one-shot time must not be in the past. Because seconds are fixed at
                        // "00", a time in the current minute is refused once the clock passes
                        // second 0: now "20250305143015" compares greater than chosen
                        // "20250305143000".
                        if (sFechaActual.compareTo(sDate) > 0) {
                            Toast toast = Toast.makeText(getBaseContext(), "No puede ser menor a la hora actual", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            sRet1 = "11";
                            sRet1 += strTOhex(txtFecha.getText().toString().substring(8, 10));
                            sRet1 += strTOhex(txtFecha.getText().toString().substring(3, 5));
                            sRet1 += strTOhex(txtFecha.getText().toString().substring(0, 2));
                            sRet1 += strTOhex(String.format("%02d", npHora.getValue()));
                            sRet1 += strTOhex(String.format("%02d", npMinuto.getValue()));
                            // One-shot flags are "01" when rdEncendio is checked, else "00",
                            // followed by three zero bytes; no weekday bits are set.
                            if (rg.getCheckedRadioButtonId() == rdEncendio.getId()) {
                                sRet1 += "01000000" + String.format("%-25s", txtNombre.getText());
                            } else {
                                sRet1 += "00000000" + String.format("%-25s", txtNombre.getText());
                            }
                            graba(sRet1);
                        }
                    }
                }
            }
        });
    }
    /**
     * Opens a DatePickerDialog preset to today. On selection it writes back dd/MM/yyyy, adding 1
     * to the dialog's zero-based month, which keeps the layout the save handler slices.
     */
    private void datePicker(){
        // Get Current Date
        Calendar cal = Calendar.getInstance();
        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        TextView txtFecha = findViewById(R.id.txtFecha);
                        String sFecha = String.format("%02d/%02d/%04d", dayOfMonth, monthOfYear+ 1, year);
                        txtFecha.setText(sFecha);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }
    /**
     * Scans keys "tmr00" to "tmr29" through leeini.retrieveset and takes the first whose stored
     * value has length zero. It saves that slot number as two digits, followed by the record,
     * under the single key "ttTimer"; a record placed in slot 3 is stored as "03" + record. It
     * does not write the "tmr" key itself.
     */
    private void graba(String sDatos) {
        String sClave;
        Boolean bRet = false;
        int i;
        for (i = 0; i <30;i++) {
            sClave = "tmr" + String.format("%02d", i);
            String sLeido = leeini.retrieveset(sClave, this.getApplicationContext());
            if (sLeido.length()==0) {
                sClave = "ttTimer";
                leeini.saveset(sClave, String.format("%02d", i) + sDatos, this.getApplicationContext());
                bRet = true;
                break;
            }
        }
        // On success control passes to grabaTimer and this screen finishes; if all 30 slots are
        // taken, nothing is saved and a toast asks to delete a timer first.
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
}
