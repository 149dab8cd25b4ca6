/*
 * Screen with a continue button and a left-arrow image, both of which open mBase and close this
 * screen.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class yahay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yahay);
        setContentView(R.layout.alta);
        Button btnContinuar = findViewById(R.id.btnContinuar);
        ImageView aLeft = findViewById(R.id.aLeft);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent
                        = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing back from mBase
                // does not return here.
                finish();
            }
        });

        // The arrow gives the same navigation as the continue button.
        aLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent
                        = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
