/*
 * Shows the edit screen for one saved device. It finds the first "devNN" setting (00 to 99) whose
 * text contains the "dispID" extra, splits that record into its "|@" fields and loads them into
 * the name box, mode spinners, seconds pickers and icon grid. Icon taps and the mode spinner write
 * the chosen index to the shared "ICON" setting. The save button reads that setting back when it
 * builds a "|:" command string, stores it as "CMD" and opens config09. If no record matches, or
 * the record does not start with "X", the screen opens noInternet instead.
 */
package com.quavobex.smartswitch;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class config08 extends AppCompatActivity {
    /**
     * Log tag for the exception that AplicaSeleccion catches.
     */
    private static final String TAG = "config08";
    /**
     * Back starts mBase and finishes this screen, the same as the home and left-arrow buttons.
     */
    @Override
    public void onBackPressed(){
        startActivity(new Intent(getApplicationContext(), mBase.class));
        finish();
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config08);

        Bundle extras = getIntent().getExtras();
        String DispID="";
        String linea="";
        int dev=-1;
        String strDev="";

        if (extras != null) {
            DispID = extras.getString("dispID");
        }
        // Scans the slots dev00 to dev99 and stops at the first whose text contains the id. On a
        // match, dev keeps that slot number and linea keeps its text; for example, a hit in the
        // fourth slot leaves dev 3 and strDev "dev03".
        for (dev = 0; dev < 100; dev++) {
            strDev="dev"+String.format("%02d", dev);
            linea= leeini.retrieveset(strDev,getApplicationContext());
            if (linea.contains(DispID)) break;
        }
        // The loop only reaches 100 when no slot matched, so -1 marks "not found" for the share
        // button and for the check further down.
        if (dev==100) dev=-1;
        // Final copies so the anonymous click listeners below can capture them. lineaF is the text
        // of the last slot read, which is the matching record whenever devF is not -1.
        final String dispIDF=DispID;
        final String lineaF=linea;
        final int devF=dev;
        @SuppressLint({"NewApi", "LocalSuppress"}) ImageView imgaleft=findViewById(R.id.aLeft);
        @SuppressLint({"NewApi", "LocalSuppress"}) ImageView imgaAyuda=findViewById(R.id.btnAyuda);
        @SuppressLint({"NewApi", "LocalSuppress"}) ImageView imgaHome=findViewById(R.id.btnHome);
        @SuppressLint({"NewApi", "LocalSuppress"}) ImageView imgaAShare=findViewById(R.id.btnShare);
        @SuppressLint({"NewApi", "LocalSuppress"}) ImageButton imgLuna=findViewById(R.id.btnLuna);

        // The moon button hands the device id and its raw record to the luna screen.
        imgLuna.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("dispID",dispIDF);
                b.putString("linea",lineaF);
                Intent intent = new Intent(v.getContext(), luna.class);
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }
        });

        imgaAShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                // Sharing needs a found record; without one it only shows a centred toast and
                // stays on this screen.
                if (devF>-1) {
                    b.putString("dispID", dispIDF);
                    b.putString("linea", lineaF);
                    Intent intent = new Intent(v.getContext(), basecompa.class);
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
                else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error al compartir: ", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        imgaAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Builds a title-less help dialog that loads the bundled help page at its
                // device-configuration anchor; its own button or a back press closes it.
                final Dialog dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                dialog.findViewById(R.id.btnHSal).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                WebView wv = dialog.findViewById(R.id.wvText);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                wv.loadUrl("file:///android_asset/help.htm#configurardis");
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        imgaHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent (view.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });

        imgaleft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent (view.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });

        // The header listeners are already attached, but the code returns here before any record
        // fields are parsed.
        if (devF<0){
            Intent intent = new Intent (getApplicationContext(), noInternet.class);
            startActivity(intent);
            finish();
            return;
        }
        strDev="dev"+String.format("%02d",devF);
        linea= leeini.retrieveset(strDev,getApplicationContext());
        // An empty or null record is replaced by "111", which does not start with "X", so it falls
        // through to the noInternet branch at the end.
        if (linea==null || linea.length()==0) linea="111";
        // Only records that start with "X" are editable. The first two characters are a prefix and
        // are dropped. The rest is a "|@"-separated list read in this order: device id, icon
        // index, name, proxy fields, switch mode, one skipped field, seconds, button, and an
        // optional aux index. A missing separator before the seconds field throws here.
        if (linea.substring(0,1).equals("X")) {
            linea=linea.substring(2);
            final String DispID1 = linea.substring(0, linea.indexOf("|@"));
            linea=linea.substring (linea.indexOf("|@")+ 2);
            Integer Indice=Integer.parseInt(linea.substring(0, linea.indexOf("|@")));
            final String Resto = linea.substring(linea.indexOf("|@") + 2);
            final String Nombre = Resto.substring(0, Resto.indexOf("|@"));
            final String Proxy = Resto.substring(Resto.indexOf("|@") + 2);
            // unused field; fails if its separator is missing
            Proxy.substring(0, Proxy.indexOf("|@"));
            String ProxyPuerto = Proxy.substring(Proxy.indexOf("|@") + 2);
            ProxyPuerto=ProxyPuerto.substring(ProxyPuerto.indexOf("|@") + 2);
            // unused field; fails if its separator is missing
            ProxyPuerto.substring(0, ProxyPuerto.indexOf("|@"));
            final String strStatus = ProxyPuerto.substring(ProxyPuerto.indexOf("|@") + 2);
            final String Interruptor = strStatus.substring(0, strStatus.indexOf("|@"));

            final String DaStatus1 = strStatus .substring(strStatus .indexOf("|@")+ 2);
            // unused field; fails if its separator is missing
            DaStatus1.substring(0, DaStatus1.indexOf("|@"));
            final String Status2 = DaStatus1.substring(DaStatus1.indexOf("|@")+ 2);
            final String seg = Status2.substring(0, Status2.indexOf("|@"));
            final String aux = Status2.substring(Status2.indexOf("|@")+ 2);
            String Boton="0";
            String IndiceAux="0";
            // The tail after the seconds field is either "button" or "button|@aux". For example,
            // "2|@1" gives Boton "2" and IndiceAux "1", while a bare "2" gives Boton "2" and
            // leaves IndiceAux at "0".
            if (aux.indexOf("|@")>-1) {
                Boton = aux.substring(0, aux.indexOf("|@"));
                IndiceAux=aux.substring(aux.indexOf("|@") + 2);
            }
            else Boton = aux;

            Button btnCan=findViewById(R.id.btnCancelar);
            btnCan.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    Intent intent = new Intent (view.getContext(), mBase.class);
                    startActivity(intent);
                    finish();
                }
            });
            NumberPicker txtSeg1 = findViewById(R.id.txtSeg);
            NumberPicker txtSeg2 = findViewById(R.id.txtSegD);
            // Seconds are stored as "whole.decimal", so "3.5" puts 3 in the first picker and 5 in
            // the second. An empty value, a value with no dot such as "0", or one with a dot in
            // first place falls back to 1 and 0.
            if (seg.length()>0){
                if (seg.indexOf(".")>0) {
                    txtSeg1.setValue(Integer.parseInt(seg.substring(0, seg.indexOf("."))));
                    txtSeg2.setValue(Integer.parseInt(seg.substring(seg.indexOf(".")+1)));
                }
                else {
                    txtSeg1.setValue(1);
                    txtSeg2.setValue(0);
                }
            }
            else {
                txtSeg1.setValue(1);
                txtSeg2.setValue(0);
            }
            // Each spinner's position is the code written into the command, so the order of every
            // list below must match the codes the record and config09 use.
            final Spinner spTipo = findViewById(R.id.spTipo);
            List<String> list = new ArrayList<String>();
            list.add("Interruptor");
            list.add("Pulsador");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, list);
            spTipo.setAdapter(dataAdapter);

            final Spinner spInicio = findViewById(R.id.spInicio);
            List<String> listInicio = new ArrayList<String>();
            listInicio.add("Apagado");
            listInicio.add("Encendido");
            listInicio.add("Último estado");
            ArrayAdapter<String> dataAdapterIni = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, listInicio);
            spInicio.setAdapter(dataAdapterIni);

            final Spinner spTipoF = findViewById(R.id.spTipoF);
            List<String> listTipoF = new ArrayList<String>();
            listTipoF.add("Normal Abierto");
            listTipoF.add("Normal Cerrado");
            ArrayAdapter<String> dataAdapterTF = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, listTipoF);
            spTipoF.setAdapter(dataAdapterTF);

            final Spinner spBoton = findViewById(R.id.spBoton);
            List<String> listBoton = new ArrayList<String>();
            listBoton.add("Sin Uso");
            listBoton.add("Pulsador");
            listBoton.add("Interruptor");
            ArrayAdapter<String> dataAdapterB = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, listBoton);
            spBoton.setAdapter(dataAdapterB);

            final Spinner spAux = findViewById(R.id.spAux);
            List<String> listAux = new ArrayList<String>();
            listAux.add("Ninguno");
            listAux.add("Termómetro");
            listAux.add("Term & Higrómetro");
            listAux.add("Hig. suelo");
            ArrayAdapter<String> dataAdapterAux = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, listAux);
            spAux.setAdapter(dataAdapterAux);
            // The name box starts with the stored name, and its text goes into the command
            // unchanged when saving.
            final EditText txtNombre = findViewById(R.id.pss1);
            txtNombre.setText(Nombre);
            // Hides the soft keyboard once the name box loses focus.
            txtNombre.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        InputMethodManager imm =  (InputMethodManager) getApplicationContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });

            Button btnGrabar = findViewById(R.id.btnGrabar);
            btnGrabar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String cmd="";
                    // Reads the icon index at click time. Icon taps and the mode spinner listener
                    // keep this setting current.
                    String strIcono=leeini.retrieveset("ICON", getApplicationContext());
                    // The aux code is just the spinner position: 0 for none up to 3.
                    String strAux=Integer.toString(spAux.getSelectedItemPosition());

                    // Whole hours of the zone's raw offset (which excludes daylight saving), with
                    // integer division truncating toward zero. For example, -18000000 ms gives
                    // "-5" and 19800000 ms gives "5".
                    String tzHours = String.format("%d", (TimeZone.getDefault().getRawOffset()/(1000*60*60)));
                    // Builds eight "|:"-separated fields: aux, mode, tz hours, seconds, button,
                    // icon, name, device id. The device id comes last because the reader takes the
                    // rest of the string for it.
                    if (spTipo.getSelectedItemPosition()==0){
                        // Switch mode sends the start-state position (0 to 2) as the mode and a
                        // fixed "0" for seconds.
                        cmd=(strAux+"|:"+ Integer.toString(spInicio.getSelectedItemPosition())+"|:"+tzHours+"|:"+"0");
                        cmd=cmd+"|:"+Integer.toString(spBoton.getSelectedItemPosition());
                        cmd=cmd+"|:"+strIcono;
                        cmd=cmd+"|:"+txtNombre.getText();
                        cmd=cmd+"|:"+DispID1;
                    }
                    else{
                        // Push-button mode sends the contact type plus 5 and the two pickers
                        // joined by a dot. For example, "Normal Cerrado" with 2 and 5 gives mode
                        // "6" and seconds "2.5".
                        cmd=(strAux+"|:"+ Integer.toString(spTipoF.getSelectedItemPosition()+5)+"|:"+tzHours+"|:"+String.format("%d.%d",txtSeg1.getValue(),txtSeg2.getValue()));
                        cmd=cmd+"|:"+Integer.toString(spBoton.getSelectedItemPosition());
                        cmd=cmd+"|:"+strIcono;
                        cmd=cmd+"|:"+txtNombre.getText();
                        cmd=cmd+"|:"+DispID1;
                    }
                    // config09 reads this "CMD" setting as soon as it has bound its service, so
                    // the command must be saved before that screen starts.
                    leeini.saveset("CMD",cmd,getApplicationContext());
                    Intent intent = new Intent (v.getContext(), config09.class);
                    startActivity(intent);
                    finish();
                }
            });

            // Only records with seconds other than "0" take this path. auxT maps mode codes of 5
            // and up back down by 5, so "6" becomes "1".
            if (!seg.equals("0")) {
                String auxT=Integer.parseInt(Interruptor) > 4 ? Integer.toString(Integer.parseInt(Interruptor) -5): Interruptor;
                AplicaSeleccion l = new AplicaSeleccion();
                // The task's UI update is posted to the main thread while onCreate is still
                // running there. It therefore runs after onCreate returns, and its spInicio,
                // spBoton and spAux choices replace the ones set at the end of this method.
                l.execute(new String[]{seg, Boton, auxT, IndiceAux});

            }

            // On a mode change it clears the border on every icon i0 to i9 that exists. Switch
            // mode then shows ll1 and picks the stored icon if it is below 6, otherwise i0.
            // Push-button mode shows ll2 and picks the stored icon if it is above 5, otherwise i6.
            // Either way the picked index is written to ICON.
            AdapterView.OnItemSelectedListener itemSelectedListenerTipo = new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    LinearLayout ll1=findViewById(R.id.ll1);
                    LinearLayout ll2=findViewById(R.id.ll2);
                    for (int i=0;i<=9;i++) {
                        int res = getRes1("i" +Integer.toString(i) , R.id.class);
                        if (res>0) {
                            ImageView imgDumm = findViewById(res);
                            imgDumm.setBackgroundResource(R.drawable.imgbrdr0);
                        }
                    }
                    if (pos==0){
                        ll1.setVisibility(View.VISIBLE);
                        ll2.setVisibility(View.GONE);
                        if (Indice<6){
                            int res=getRes1("i"+Integer.toString(Indice), R.id.class);
                            if (res>0) {
                                ImageView imgDumm = findViewById(res);
                                imgDumm.setBackgroundResource(R.drawable.imgbrdr);
                                leeini.saveset("ICON", Integer.toString(Indice), getApplicationContext());
                            }
                        }
                        else {
                            int res=getRes1("i0", R.id.class);
                            ImageView imgDumm = findViewById(res);
                            imgDumm.setBackgroundResource(R.drawable.imgbrdr);
                            leeini.saveset("ICON", "0", getApplicationContext());
                        }
                    }
                    else {
                        ll1.setVisibility(View.GONE);
                        ll2.setVisibility(View.VISIBLE);
                        if (Indice>5){
                            int res=getRes1("i"+Integer.toString(Indice), R.id.class);
                            if (res>0) {
                                ImageView imgDumm = findViewById(res);
                                imgDumm.setBackgroundResource(R.drawable.imgbrdr);
                                leeini.saveset("ICON", Integer.toString(Indice), getApplicationContext());
                            }
                        }
                        else {
                            int res=getRes1("i6", R.id.class);
                            ImageView imgDumm = findViewById(res);
                            imgDumm.setBackgroundResource(R.drawable.imgbrdr);
                            leeini.saveset("ICON", "6", getApplicationContext());
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            // The listener is attached before the setSelection calls below, so the mode chosen
            // from the record also goes through it and resets ICON to match.
            spTipo.setOnItemSelectedListener(itemSelectedListenerTipo);

            // Each icon view's tag holds its own index, and a tap passes that index to
            // seleccionaIcono. getRes1 returns 0 for views that do not exist in R.id, and those
            // are skipped.
            for (int i=0;i<=5;i++) {
                int res=getRes1("i"+Integer.toString(i), R.id.class);
                if (res>0) {
                    final ImageView imgDumm = findViewById(res);
                    imgDumm.setTag(Integer.valueOf(i));
                    imgDumm.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int Indice1 = (Integer) imgDumm.getTag();
                            seleccionaIcono(Indice1, imgDumm);
                        }
                    });
                }
            }
            for (int i=5;i<=9;i++) {
                int res=getRes1("i"+Integer.toString(i), R.id.class);
                if (res>0) {
                    final ImageView imgDumm = findViewById(res);
                    imgDumm.setTag(Integer.valueOf(i));
                    imgDumm.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int Indice1 = (Integer) imgDumm.getTag();
                            seleccionaIcono(Indice1, imgDumm);
                        }
                    });
                }
            }
            LinearLayout ll1=findViewById(R.id.ll1);
            LinearLayout ll2=findViewById(R.id.ll2);
            // Mode codes below 5 are switch modes, and the code itself is the start-state
            // position. Codes 5 and up are push-button modes, with the contact type at code minus
            // 5. For example, "6" selects Pulsador and "Normal Cerrado".
            if (Integer.parseInt(Interruptor)<5) {
                spTipo.setSelection(0);
                ll1.setVisibility(View.VISIBLE);
                ll2.setVisibility(View.GONE);
                spInicio.setSelection(Integer.parseInt(Interruptor));
            }
            else{
                spTipo.setSelection(1);
                ll1.setVisibility(View.GONE);
                ll2.setVisibility(View.VISIBLE);
                spTipoF.setSelection(Integer.parseInt(Interruptor)-5);
            }
            // Both values are parsed as plain positions, so a non-numeric field makes parseInt
            // throw here.
            spBoton.setSelection(Integer.parseInt(Boton));
            spAux.setSelection(Integer.parseInt(IndiceAux));

        } else {
            Intent intent = new Intent (getApplicationContext(), noInternet.class);
            startActivity(intent);
            finish();
        }
    }

    private int getIndex(Spinner spinner, String myString)
    {
        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                return i;
            }
        }

        return 0;
    }

    /**
     * Hides the keyboard and clears the border on every icon i0 to i9. It then highlights only the
     * icon for Indice and stores Indice in ICON, so exactly one icon is marked and the saved index
     * matches it.
     */
    void seleccionaIcono(int Indice, ImageView imgDumm) {
        InputMethodManager imm =  (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imgDumm.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        for (int i=0;i<=9;i++) {
            int res = getRes1("i" +Integer.toString(i) , R.id.class);
            if (res>0) {
                ImageView imgDumm1 = findViewById(res);
                imgDumm1.setBackgroundResource(R.drawable.imgbrdr0);
            }
        }
        int res=getRes1("i"+Integer.toString(Indice), R.id.class);
        if (res>0) {
            imgDumm = findViewById(res);
            imgDumm.setBackgroundResource(R.drawable.imgbrdr);
            leeini.saveset("ICON",Integer.toString(Indice),getApplicationContext());
        }
    }
    /**
     * Looks up a static int field by name, such as "i3" in R.id, through reflection. The argument
     * given to getInt is ignored because the field is static. Any failure, for example
     * NoSuchFieldException for a name that does not exist, returns 0, and callers treat 0 as "no
     * such view".
     */
    public static int getRes1(String pVariableName, Class<?> pResourceType) {
        try {
            Field idField = pResourceType.getField(pVariableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Receives seg, Boton, auxT and IndiceAux in that order, and its posted runnable reads
     * elements 1 to 3 as spinner positions. The background step does no work itself: it only posts
     * the selection changes to the UI thread and returns null.
     */
    private class AplicaSeleccion extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground (final String ... params) {
            try{
                config08.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Spinner spBoton = findViewById(R.id.spBoton);
                        spBoton.setSelection(Integer.parseInt(params[1]));
                        Spinner spInicio = findViewById(R.id.spInicio);
                        spInicio.setSelection(Integer.parseInt(params[2]));
                        Spinner spAux = findViewById(R.id.spAux);
                        spAux.setSelection(Integer.parseInt(params[3]));
                    }
                });

            }
            catch(Exception e){
                Log.i(TAG, "Error:"+e.toString());
                return null;
            }
            return null;
        }
    }
}
