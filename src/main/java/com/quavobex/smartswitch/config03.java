/*
 * Runs the Wi-Fi scan that looks for a device access point. onCreate starts an animation and then
 * scans at once if fine location is already granted; otherwise it asks for the permission, and
 * onRequestPermissionsResult does the same registration and scan. When results arrive, WifiMonitor
 * takes the first SSID that starts with "cv-" or "ESP_", handles stored entries that mention it,
 * saves it under DISP and opens cfgNombre; with no match or an error it opens config05. The one
 * receiver instance is shared by all these methods: buttons that leave unregister it, and
 * onDestroy tries again and ignores the error if it is already gone.
 */
package com.quavobex.smartswitch;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class config03 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config03);

        ImageView iV =  findViewById(R.id.mCenter);
        // The cast assumes the mCenter image holds an animation-list drawable; any other drawable
        // throws ClassCastException. start() plays the frames while the scan runs.
        AnimationDrawable animacion = (AnimationDrawable) iV.getDrawable();
        animacion.start();

        // request access fine location for wifi scan; the scan starts once the user answers
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // The receiver is registered before startScan so that the results broadcast for this
            // scan cannot arrive unheard.
            registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // startScan returns at once; the results come later as the broadcast that WifiMonitor
            // handles.
            wifiManager.startScan();
        }

        ImageView buttonLeft = findViewById(R.id.aLeft);
        ImageView buttonAyuda = findViewById(R.id.btnAyuda);
        ImageView buttonHome = findViewById(R.id.btnHome);

        buttonLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unregistering first stops a later scan result from opening cfgNombre or config05
                // after the user has left this screen.
                unregisterReceiver(receiver);
                Intent intent = new Intent(v.getContext(), config02.class);
                startActivity(intent);
                finish();
            }
        });

        buttonAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // custom dialog
                final Dialog dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);

                Button dialogButton = dialog.findViewById((R.id.btnHSal));
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                WebView wv;
                wv = dialog.findViewById(R.id.wvText);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                wv.loadUrl("file:///android_asset/help.htm#altadis");

                dialog.setCancelable(true);
                dialog.show();

            }
        });

        buttonHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unregisterReceiver(receiver);
                Intent intent = new Intent(v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Acts on the first results broadcast only. It unregisters itself before doing anything else,
     * so broadcasts from later scans do not repeat the matching and the navigation.
     */
    private class WifiMonitor extends BroadcastReceiver {
        public void onReceive(Context ct, Intent i) {
            unregisterReceiver(receiver);

            try {
                // Waits 1.5 s before reading results, on the main thread that delivers broadcasts
                // for a receiver registered without a handler. An exception only ends the wait
                // early.
                Thread.sleep(1500);
            }
            catch(Exception e) {
            }

            String val = "";
            int in;
            try {
                WifiManager wifiManager = (WifiManager) ct.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.getConnectionInfo().getSSID();

                // Results are checked in list order, and each one is tested for both prefixes
                // before moving on. For example, the results [home, ESP_12, cv-3] give ESP_12,
                // because the loop stops at the first match.
                for (ScanResult scanResult : wifiManager.getScanResults()) {
                    if (scanResult.SSID.startsWith("cv-")) {
                        val =scanResult.SSID;
                        break;
                    }

                    if (scanResult.SSID.startsWith("ESP_")) {
                        val =scanResult.SSID;
                        break;
                    }
                }
            } catch(Exception e) {
                // scan results unavailable: go to the "device not found" screen
                Intent intent = new Intent(getApplicationContext(), config05.class);
                startActivity(intent);
                finish();
                return;
            }

            if (val != "") {
                // Reads the stored entries dev00 up to dev99; the %02d format pads the number, so
                // in = 7 reads "dev07". The loop stops at the first null or empty entry. Every
                // entry whose text contains the SSID leads to a leeini.borrardispo call with that
                // SSID. The test is by substring, so "ESP_1" also matches an entry holding
                // "ESP_12".
                for (in = 0; in < 100; in++) {
                    String linea = leeini.retrieveset("dev" + String.format("%02d", in), getApplicationContext());

                    if (linea == null || linea.length() == 0) {
                        break;
                    }

                    if (linea.contains(val)) {
                        leeini.borrardispo(ct, val);
                    }
                }

                leeini.saveset("DISP", val, ct);

                // cfgNombre is reached only when a matching SSID was found and saved under DISP.
                Intent intent = new Intent(getApplicationContext(), cfgNombre.class);
                startActivity(intent);
                finish();
            }
            else {
                Intent intent = new Intent(getApplicationContext(), config05.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The single receiver instance used by registration, the buttons, WifiMonitor and onDestroy.
     * unregisterReceiver needs this same object to find the registration.
     */
    BroadcastReceiver receiver = new WifiMonitor();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Registers and scans whatever the request code and the grant results are. The outcome is
        // then decided by what getScanResults gives WifiMonitor: results with no match or an
        // exception both lead to config05.
        registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Already unregistered when the scan results came or a button left the screen.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Because super is not called, the back key is ignored while the scan runs.
     */
    @Override
    public void onBackPressed(){
        // Prevent people go back to initial setup steps
    }
}
