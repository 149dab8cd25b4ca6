/*
 * Registers a new account from an email and password with one HTTP GET to the account service. The
 * click handler hides the keyboard and checks that the email has at least five characters and the
 * password at least one. It then disables the button and runs procesarAsync. That task reads the
 * first reply line on a worker thread and re-enables the button through the UI thread. An empty
 * reply is then treated as an error and "NO" as an email already taken. Anything else counts as
 * success and leads to alta.
 */
package com.quavobex.smartswitch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Creates a new account. The service answers one line: the id of the new account, or "NO" when
 * the email already has one. On success the new-user screen (alta) is shown.
 */
public class ccuenta extends AppCompatActivity {

    /**
     * Set in onCreate; procesarAsync reads their text later from its worker thread.
     */
    EditText txtEmail = null;
    EditText pswL = null;
    Button btnCrear = null;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), inicio.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccuenta);

        txtEmail = findViewById(R.id.txtEmail);
        pswL = findViewById(R.id.pswL);
        btnCrear = findViewById(R.id.btnCrear);

        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // Only the length is checked, so "a@b" is refused but any five characters pass.
                if (txtEmail.getText().length() < 5) {
                    Toast mensaje = Toast.makeText(ccuenta.this.getBaseContext(), "Debe ingresar una direccion de email", Toast.LENGTH_SHORT);
                    mensaje.setGravity(Gravity.CENTER, 0, 0);
                    mensaje.show();
                    return;
                }
                if (pswL.getText().length() < 1) {
                    Toast mensaje = Toast.makeText(ccuenta.this.getBaseContext(), "Debe ingresar una clave", Toast.LENGTH_SHORT);
                    mensaje.setGravity(Gravity.CENTER, 0, 0);
                    mensaje.show();
                    return;
                }
                // One request at a time: the button comes back when the reply has been handled.
                btnCrear.setEnabled(false);
                new ccuenta.procesarAsync().execute(new Void[0]);
            }
        });
    }

    public class procesarAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL sourceUrl = new URL("https://www.api-host.example/utils/ssCrearCuenta.aspx?email="
                        + URLEncoder.encode(txtEmail.getText().toString(), "UTF-8")
                        + "&clave=" + URLEncoder.encode(pswL.getText().toString(), "UTF-8"));
                HttpURLConnection myConnection = (HttpURLConnection) sourceUrl.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                // Only the first line matters: it is either the new account id or "NO".
                String xOut = reader.readLine();

                myConnection.disconnect();

                // Re-enabled before the reply is checked, so the button works again on every path
                // that gets this far. Failures earlier on are handled in the catch block.
                ccuenta.this.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        btnCrear.setEnabled(true);
                    }
                }));

                if (xOut == null || xOut.trim().length() == 0) {
                    // An empty reply is no account id: handled like a failed request.
                    throw new Exception("Respuesta vacia");
                }

                // Any non-empty reply other than "NO" is taken as the new account id; the id
                // itself is not stored here.
                if (!xOut.trim().equals("NO")) {
                    // The account exists now; alta welcomes the new user and leads to inicio,
                    // where the user logs in.
                    Intent intent = new Intent(ccuenta.this.getApplicationContext(), alta.class);
                    startActivity(intent);
                    ccuenta.this.finish();
                } else {
                    // The toast goes through runOnUiThread because this code runs on the
                    // AsyncTask's background thread.
                    ccuenta.this.runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            Toast mensaje = Toast.makeText(ccuenta.this.getBaseContext(), "Ya existe una cuenta con ese email.", Toast.LENGTH_SHORT);
                            mensaje.setGravity(Gravity.CENTER, 0, 0);
                            mensaje.show();
                        }
                    }));
                }
            } catch (Exception e) {
                // Reached on a network or encoding failure, an HTTP error status, or the
                // empty-reply exception. Failures that came before the earlier re-enable never ran
                // it, so the button is turned back on here as well.
                ccuenta.this.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        btnCrear.setEnabled(true);
                        Toast mensaje = Toast.makeText(ccuenta.this.getBaseContext(), "Error al intentar crear la cuenta", Toast.LENGTH_SHORT);
                        mensaje.setGravity(Gravity.CENTER, 0, 0);
                        mensaje.show();
                    }
                }));
            }
            // The result is Void: everything the user sees is posted from doInBackground itself.
            return null;
        }
    }
}
