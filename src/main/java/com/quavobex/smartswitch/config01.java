/*
 * First Wi-Fi step of setup: shows the network the phone is connected to, takes its password with
 * a show/hide toggle, saves it as PSSW and opens config02. testWifi runs once on create and again
 * on each Refresh; it stores the network name as SSID and enables Continue only when a real name
 * is found. The left arrow and home both return to mBase, and Back is ignored.
 */
package com.quavobex.smartswitch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class config01 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config01);

        final Button btnContinuar = findViewById(R.id.btnContinuar);
        final Button btnRefresh = findViewById(R.id.btnRefre);
        final ImageView btnLeft = findViewById(R.id.aLeft);
        final ImageView btnHelp = findViewById(R.id.btnAyuda);
        final ImageView btnHome = findViewById(R.id.btnHome);
        ImageButton pS1 = findViewById(R.id.pS1);
        final EditText pss1 = findViewById(R.id.pss1);

        pS1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The toggle compares the input type with the exact masked-text value. On a match
                // it switches to a visible password with the shph icon; otherwise it masks the
                // field and shows shps, so any other starting type becomes masked on the first
                // tap.
                if (pss1.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ) {
                    pss1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    pS1.setBackgroundResource(R.drawable.shph);
                } else {
                    pss1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pS1.setBackgroundResource(R.drawable.shps);

                };
            }
        } );

        btnContinuar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                // The password is saved as typed; a blank field is saved as an empty string, for
                // networks without a password.
                leeini.saveset("PSSW", pss1.getText().toString(), getBaseContext());

                Intent intent = new Intent( v.getContext(), config02.class);

                startActivity(intent);
                finish();
            }

        } );

        btnHelp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                final Dialog dialog = new Dialog( v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help );


                final Button btnHSal = dialog.findViewById(R.id.btnHSal);
                btnHSal.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                WebView wv=dialog.findViewById(R.id.wvText);

                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);

                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setUseWideViewPort(false);
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                wv.loadUrl("file:///android_asset/help.htm#altadis");

                dialog.setCancelable(true);
                dialog.show();

            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent( v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        } );


        btnLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent( v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }

        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Refresh only re-reads the current connection; it does not start a Wi-Fi scan.
                testWifi(getBaseContext());
            }

        });


        testWifi(getBaseContext());

    }
    /**
     * Reads the SSID from WifiManager and maps these results to "Desconocido": the literal "0x",
     * an empty name, or any name containing "unknow" after its first character, such as "<unknown
     * ssid>". An unknown network disables Continue, greys it out and asks the user to connect and
     * refresh. A known name is saved as SSID exactly as returned, including quotes when the
     * platform adds them, and Continue is enabled.
     */
    public void testWifi (Context context) {
        TextView txtWifi = findViewById(R.id.txtWIFI);
        Button btnContinuar = findViewById(R.id.btnContinuar);
        WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
        String nomRed = "Desconocido" ;
        if (myWifiInfo != null) {
            nomRed = myWifiInfo.getSSID();
            if (nomRed.equals("0x")) {
                nomRed="Desconocido";
            }
            if ((nomRed == null) || (nomRed.length() == 0)) {
                nomRed = "Desconocido";
            }
            if (nomRed.indexOf("unknow") > 0) {
                nomRed="Desconocido";
            }
        }
        if (nomRed.equals("Desconocido")) {
            btnContinuar.setEnabled(false);
            btnContinuar.setBackgroundResource(R.drawable.btntr1);
            btnContinuar.setTextColor(Color.parseColor("#C0C0C0"));
            txtWifi.setText("No estas esta conectado a ninguna red WIFI.\nConectá tu celular a la red que vas a usar y presiona REFRESCAR.");

        } else {
            leeini.saveset("SSID", nomRed, context);

            btnContinuar.setEnabled(true);
            btnContinuar.setBackgroundResource(R.drawable.btntr);
            btnContinuar.setTextColor(Color.parseColor("#000000"));

            // The name is placed inside HTML and rendered through Html.fromHtml, so it shows in
            // bold and the newline characters collapse into spaces.
            txtWifi.setText(Html.fromHtml("La red a la que estas conectado es :\n <b>" + nomRed + "</b>. \n Si queres usarla ingresa la clave (o dejala en blanco si no usa clave) y presiona Continuar, sino conectá a otra Wifi el celular y presiona Refrescar."));


        }

    }

    /**
     * Empty, so the Back key does nothing on this step.
     */
    @Override
    public void onBackPressed() {
    }

}
