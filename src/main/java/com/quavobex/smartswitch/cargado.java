/*
 * Displays a message handed over by the sharing screen, then sends the user back to mBase. Both
 * the button and the back key start mBase and finish this activity, so it does not stay on the
 * stack.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the result of sharing a device: comparte passes the message in the extra "texto". The
 * button, like back, returns to mBase.
 */
public class cargado extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), mBase.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cargado);
        TextView txtTexto = findViewById(R.id.txtTexto);
        Button btnVolver = findViewById(R.id.btnVolver);

        Bundle bundle = getIntent().getExtras();
        // With no extras, or no "texto" extra, the text already in the layout stays as it is.
        if (bundle != null && bundle.getString("texto") != null) {
            txtTexto.setText(bundle.getString("texto"));
        }

        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
