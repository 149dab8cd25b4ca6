/*
 * Shows a setup screen whose buttons go forward to config03, back to config01 or home to mBase,
 * and each of them finishes this activity so it does not stay underneath the next screen. A help
 * icon opens a dialog with no title bar that loads a bundled HTML help page at a fixed anchor in a
 * WebView. On creation it also asks for fine location permission if that is not yet granted, so
 * that the Wi-Fi scan on the next screen can run. The answer is not acted on here.
 */
package com.quavobex.smartswitch;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class config02 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below. Before that they return null
        // and the setOnClickListener calls would fail.
        setContentView(R.layout.config02);

        Button buttonCont = findViewById(R.id.btnContinuar);
        ImageView buttonLeft = findViewById(R.id.aLeft);
        ImageView buttonAyuda = findViewById(R.id.btnAyuda);
        ImageView buttonHome = findViewById(R.id.btnHome);

        buttonCont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), config03.class);
                startActivity(intent);
                // finish() right after startActivity removes this screen, so the user never comes
                // back to it through the back stack.
                finish();
            }
        });

        buttonLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), config01.class);
                startActivity(intent);
                finish();
            }
        });

        buttonHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });


        buttonAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // custom dialog
                final Dialog dialog = new Dialog(v.getContext());
                // Window features have to be requested before setContentView adds content to the
                // dialog, so this order cannot be swapped.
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
                wv.getSettings().setBuiltInZoomControls(false);
                // JavaScript is enabled for the help page, and scripts may open windows without a
                // user gesture.
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                // The part after # scrolls the shared help page to one section; config03 and
                // config05 load the same anchor.
                wv.loadUrl("file:///android_asset/help.htm#altadis");

                // With cancelable set, the back key closes the dialog as well as the exit button
                // does.
                dialog.setCancelable(true);
                dialog.show();

            }
        });

        // request access fine location for wifi scan
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The screen does not wait for the user's answer; config03 checks the permission again
            // before it scans.
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
    /**
     * Because super is not called, pressing back does nothing here.
     */
    @Override
    public void onBackPressed(){
        // Prevent user goes back to initial setup steps
    }
}
