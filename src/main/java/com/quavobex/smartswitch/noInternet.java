/*
 * Shown when there is no internet. Continue returns to inicio, and the no-network button starts a
 * NetworkSniffTask, stores chkLocal "1" and moves to espera. Back is ignored, and returning to
 * this screen after it was stopped sends the user to inicio.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class noInternet extends AppCompatActivity {

    private static final String TAG="noInternet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nointernet);
        Button aButton = findViewById(R.id.btnContinuar);
        aButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });

        Button aButton2 = findViewById(R.id.btnSinRed);
        aButton2.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                new NetworkSniffTask(getApplicationContext()).execute();

                // The flag is kept only if devID is stored, since saveset drops other keys
                // otherwise.
                leeini.saveset("chkLocal", "1", getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), espera.class);
                startActivity(intent);
                finish();

            }
        });
    }

    /**
     * The empty body blocks the back key, so the user must choose one of the buttons.
     */
    @Override public void onBackPressed() {}

    @Override
    public void onRestart(){
        Log.i(TAG, "onRestart");
        super.onRestart();
        Intent startup = new Intent(getApplicationContext(), inicio.class);
        startActivity(startup);
        finish();
    }
}
