/*
 * Activity that shows the alta layout and offers four ways out, all leading to the inicio
 * activity, plus a help popup. The back key, the home button, the continue button and the
 * left-arrow image each start inicio and then finish this activity, so it does not stay on the
 * back stack. The help button builds a new title-less dialog on every tap, fills it with the help
 * layout and loads a local HTML asset into its WebView at the nuevousuario anchor.
 */
package com.quavobex.smartswitch;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class alta extends AppCompatActivity{
    @Override
    public void onBackPressed(){
        // The default back behaviour is replaced: instead of returning to whatever screen lies
        // below, it explicitly opens inicio and finishes this one.
        Intent intent = new Intent(getApplicationContext(), inicio.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alta);

        Button btnok = findViewById(R.id.btnContinuar);
        ImageView ale = findViewById(R.id.aLeft);
        ImageButton btnhome = findViewById(R.id.btnHome);
        ImageButton btnayuda = findViewById(R.id.btnAyuda);

        btnayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog;
                // A new Dialog is built on each tap and nothing keeps a reference to it, so
                // repeated taps each create and show their own dialog.
                dialog = new Dialog(view.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // The help dialog is sized to the full display in pixels.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                wlp.width = size.x;
                wlp.height = size.y;

                // The width and height changes only take effect once the modified attributes are
                // written back to the window.
                window.setAttributes(wlp);
                Button dialogButton = dialog.findViewById(R.id.btnHSal);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       // cancel() closes the dialog; setCancelable(true) below also lets the back
                       // key close it.
                       dialog.cancel();
                    }
                });
                WebView wv = dialog.findViewById(R.id.wvText);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                // JavaScript is on for the help page, while zoom controls, overview mode and wide
                // viewport are off, so the page is laid out at the WebView's own width.
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setUseWideViewPort(false);
                // The fragment after # opens the bundled help.htm at its nuevousuario anchor
                // rather than at the top.
                wv.loadUrl("file:///android_asset/help.htm#nuevousuario");
                dialog.setCancelable(true);
                dialog.show();

            }
        });

        btnhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button, the continue button and the left-arrow image below repeat the
                // back-key behaviour: open inicio, then finish.
                Intent intent = new Intent(getApplicationContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });

        ale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });


    }
}
