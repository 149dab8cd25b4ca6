/*
 * Collects a display name and an avatar choice, stores them with other settings through
 * leeini.saveset, then opens config06. Views and drawables named "i0" to "i5" (and "b0") are found
 * by name through getRes1, which gives 0 for a missing name, so the loops skip that name. The
 * chosen avatar is kept in the views themselves: each thumbnail's tag holds its Integer index, and
 * IMG1's tag holds the chosen index as a String, read back when Continue is pressed. Typing in
 * pss1 is copied live into textName, and the Back key is ignored.
 */
package com.quavobex.smartswitch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.TimeZone;

public class cfgNombre extends AppCompatActivity {
    /**
     * Looks up a public static int field by name on an R class, such as "i3" on R.id.class; for a
     * static field the argument passed to getInt is ignored. Any failure, for example a name with
     * no field such as "i9", returns 0, which every caller reads as "no such resource".
     */
    public static int getRes1(String pVariableName, Class<?> pClass) {
        try {
            Field fid = pClass.getField(pVariableName);
            return fid.getInt(fid);
        } catch(Exception e) {
            return 0;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cfgnombre);


        ImageView imgDumm = findViewById(getRes1("i0",R.id.class));
        imgDumm.setTag(0);

        // Preselects avatar 0 so IMG1 has a tag before Continue can read it; imgDumm is passed
        // only for its window token.
        seleccionaAvatar(0, imgDumm);

        final EditText pss1 = findViewById(R.id.pss1);

        pss1.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        final TextView txtNom = findViewById(R.id.textName);
                        txtNom.setText(s.toString());
                    }
                }
        );

        final Button btnContinuar = findViewById(R.id.btnContinuar);

        btnContinuar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                EditText txtNombre = findViewById(R.id.pss1);
                ImageView imgAvatar = findViewById(R.id.IMG1);
                //aqui graba los datos y va a la activity siguiente

                leeini.saveset("NOMB", txtNombre.getText().toString(), getApplicationContext());
                // These values are fixed: they are written on every Continue, whatever the user
                // entered.
                leeini.saveset("INIC", "2", getApplicationContext());
                leeini.saveset("EXTE", "0", getApplicationContext());
                // The IMG1 tag is the avatar index as a String, set by seleccionaAvatar (for example "3").
                // It is stored as the ICON setting.
                leeini.saveset("ICON", imgAvatar.getTag().toString(), getApplicationContext());

                leeini.saveset("SWEX","0",getApplicationContext());

                // getOffset returns milliseconds for the current instant, with daylight saving
                // included, so dividing by 3600000.0 gives hours as a double. An offset of
                // -10800000 is stored as "-3.0", and a half-hour zone such as 19800000 is stored
                // as "5.5".
                leeini.saveset("USOH", Double.toString(TimeZone.getDefault().getOffset( new Date().getTime())/3600000.0), getBaseContext());

                Intent intent = new Intent( v.getContext(), config06.class);

                // Finishing after each navigation keeps this screen off the back stack; every
                // button below follows the same pattern.
                startActivity(intent);
                finish();
            }

        } );

        ImageView btnLeft = findViewById(R.id.aLeft);
        ImageView btnHelp = findViewById(R.id.btnAyuda);
        ImageView btnHome = findViewById(R.id.btnHome);


        btnLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent( v.getContext(), config02.class);
                startActivity(intent);
                finish();
            }

        });

        // Opens the bundled help page at its altadis anchor in a WebView with JavaScript allowed;
        // the dialog closes through btnHSal or by being cancelled.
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

        btnHome.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent( v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        } );

        // Covers indexes 0 to 5 inclusive. Each thumbnail that is found gets its Integer index as
        // its tag, and its click handler reads that tag back to know which avatar it stands for.
        for (int i=0; i<=5; i++) {
            int lID = getRes1("i"+Integer.toString(i),R.id.class);
            if (lID > 0) {

                final ImageView imgItem = findViewById(lID);
                imgItem.setTag(i);

                imgItem.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Integer index = (Integer) imgItem.getTag();
                        seleccionaAvatar(index,imgItem);
                    }

                });

            }
        };

    }

    /**
     * Hides the keyboard, resets every thumbnail border to imgbrdr0 and then gives only thumbnail
     * ind the imgbrdr border, so one avatar is highlighted at a time. The preview IMG1 then shows
     * drawable "i"+ind, looked up in R.drawable rather than R.id, and myButton is set to drawable
     * "b0" whatever ind is. After its window token is used, the imgDumm parameter is reused as a
     * working variable.
     */
    void seleccionaAvatar (int ind, ImageView imgDumm) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(imgDumm.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        int lID;
        for (int i=0; i<=5; i++) {
            lID = getRes1("i" + Integer.toString(i), R.id.class);
            if (lID > 0) {
                imgDumm = findViewById(lID);
                imgDumm.setBackgroundResource(R.drawable.imgbrdr0);
            }
        }

        lID = getRes1("i" + Integer.toString(ind), R.id.class);
        if (lID > 0) {
            imgDumm = findViewById(lID);
            imgDumm.setBackgroundResource(R.drawable.imgbrdr);
        }

        imgDumm = findViewById(R.id.IMG1);
        imgDumm.setImageResource(getRes1("i"+Integer.toString(ind),R.drawable.class));
        imgDumm.setTag(Integer.toString(ind));

        ImageButton imgBtn1 = findViewById(R.id.myButton);
        int mResource1 = getRes1("b0",R.drawable.class);
        imgBtn1.setImageResource(mResource1);
    }

    /**
     * Empty, so Back does nothing here; the screen can be left only through its buttons.
     */
    @Override
    public void onBackPressed() {
    }

}
