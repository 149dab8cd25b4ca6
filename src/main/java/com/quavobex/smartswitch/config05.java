/*
 * Screen that config03 opens when the Wi-Fi scan finds no matching SSID or the results cannot be
 * read. Continue opens aceptar and home opens mBase, and each finishes this activity first. The
 * help icon opens the same title-less help dialog as the other setup screens. Pressing back does
 * nothing, so these buttons decide where the user goes next.
 */
package com.quavobex.smartswitch;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class config05 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config05);

        // These ids end in 5 and must exist in the config05 layout. A missing id makes
        // findViewById return null, and the setOnClickListener call below then fails.
        Button buttonCont = findViewById(R.id.btnContinuar5);
        ImageView buttonAyuda = findViewById(R.id.btnAyuda5);
        ImageView buttonHome = findViewById(R.id.btnHome5);

        buttonCont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), aceptar.class);
                startActivity(intent);
                // finish() removes this screen, so returning from aceptar does not show it again.
                finish();
            }
        });

        buttonAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // custom dialog
                final Dialog dialog = new Dialog(v.getContext());
                // This call must come before setContentView, because window features cannot be
                // requested once content is set.
                dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);

                Button dialogButton = dialog.findViewById((R.id.btnHSal));
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel() closes the dialog the same way the back key does when it is
                        // cancelable.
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
                // Loads the bundled help page at the same anchor as config02 and config03, not a
                // section of its own.
                wv.loadUrl("file:///android_asset/help.htm#altadis");

                dialog.setCancelable(true);
                dialog.show();

            }
        });

        buttonHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });

    }
    // Prevent user goes back to initial setup steps
    @Override
    public void onBackPressed(){}
}
