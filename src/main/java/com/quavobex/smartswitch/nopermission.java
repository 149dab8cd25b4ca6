/*
 * Shows a screen whose only way on is the inicio screen, opened either by its continue button or
 * whenever the activity comes back into view through onRestart; Back does nothing.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class nopermission extends AppCompatActivity {

    private static final String TAG = "noInternet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nointernet);

        Button iCont = findViewById(R.id.btnContinuar);
        iCont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent fs = new Intent(getApplicationContext(), inicio.class);
                startActivity(fs);
                finish();
            }
        });
    }

    /**
     * Coming back to this screen from the background leaves at once for inicio.
     */
    @Override
    public void onRestart() {
        Log.i(TAG, "onRestart");
        super.onRestart();
        Intent fs = new Intent(getApplicationContext(), inicio.class);
        startActivity(fs);
        finish();
    }

    /**
     * Back is ignored.
     */
    @Override
    public void onBackPressed() {
        //no back
        return;
    }
}
