/*
 * Shows the screen reached after a device has been configured and sends the user onward by button.
 * btnOtro7 opens aceptar, while btnVolver7 and the home icon both open mBase, each finishing this
 * activity. The help icon opens a dialog holding a WebView with the bundled help page.
 */
package com.quavobex.smartswitch;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class config07 extends AppCompatActivity {

    /**
     * Empty body disables the back button, so the screen is left only through its buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config07);
        Button btnOtro = findViewById(R.id.btnOtro7);
        Button btnVolver = findViewById(R.id.btnVolver7) ;
        ImageView ayuda = findViewById(R.id.btnAyuda7) ;
        ImageView hom = findViewById(R.id.btnHome7) ;

        // Calling finish() after each startActivity removes this screen from the back stack.
        btnOtro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), aceptar.class);
                startActivity(intent);
                finish();
            }
        });
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish() ;
            }
        });
        ayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog ;
                // A new dialog is built on each tap. It closes through btnHSal or, being
                // cancelable, through back or a tap outside it.
                dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                Button btnHSal = dialog.findViewById(R.id.btnHSal);
                btnHSal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                final WebView wvText1 = dialog.findViewById(R.id.wvText) ;
                wvText1.getSettings().setBuiltInZoomControls(false);
                wvText1.getSettings().setLoadWithOverviewMode(false);
                // JavaScript is enabled for the local help page.
                wvText1.getSettings().setJavaScriptEnabled(true);
                wvText1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wvText1.getSettings().setUseWideViewPort(false);
                wvText1.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                // Loads the bundled help page scrolled to its altadis anchor.
                wvText1.loadUrl("file:///android_asset/help.htm#altadis");
                dialog.setCancelable(true);
                dialog.show();
            }
        });
        hom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish() ;
            }
        });
    }
}
