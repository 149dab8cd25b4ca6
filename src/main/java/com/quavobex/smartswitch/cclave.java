/*
 * Asks the password-recovery service to send a new password to the typed email. The click handler
 * hides the keyboard and rejects emails shorter than five characters. It then disables the button
 * and starts procesarAsync, which makes one HTTP GET on a background thread and reads the first
 * reply line. The task re-enables the button through the UI thread before reporting with a toast.
 * Only an "OK" reply moves on to inicio and finishes this screen; any other reply or any exception
 * leaves it open for another try.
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
 * Password recovery. The service answers "OK" when it has sent a new password to the email, or
 * "NO" when the email belongs to no account.
 */
public class cclave extends AppCompatActivity {

    /**
     * Both fields are set in onCreate and later read by procesarAsync from its worker thread.
     */
    EditText txtEmail = null;
    Button btnRecu = null;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), inicio.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cclave);

        txtEmail = findViewById(R.id.txtEmail);
        btnRecu = findViewById(R.id.btnRecu);

        btnRecu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // Only the length is checked, with no format test; whether the email has an
                // account is left to the service.
                if (txtEmail.getText().length() < 5) {
                    Toast mensaje = Toast.makeText(cclave.this.getBaseContext(), "Debe ingresar una direccion de email", Toast.LENGTH_SHORT);
                    mensaje.setGravity(Gravity.CENTER, 0, 0);
                    mensaje.show();
                    return;
                }
                // Disabled so a second tap cannot start another request while one is running;
                // ccRestaurar turns it back on in every path of doInBackground.
                btnRecu.setEnabled(false);
                new cclave.procesarAsync().execute(new Void[0]);
            }
        });
    }

    public class procesarAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The email is URL-encoded as UTF-8, so characters such as + or & reach the
                // service as part of the value.
                URL sourceUrl = new URL("https://www.api-host.example/utils/ssRecuClave.aspx?email="
                        + URLEncoder.encode(txtEmail.getText().toString(), "UTF-8"));
                HttpURLConnection myConnection = (HttpURLConnection) sourceUrl.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                // Only the first line of the body counts; a null from an empty body falls to the
                // else branch like an unknown email.
                String xOut = reader.readLine();

                myConnection.disconnect();

                // Runs before the reply is judged, so the button is usable again whatever the
                // outcome.
                ccRestaurar();

                if (xOut != null && xOut.trim().equals("OK")) {
                    // The toast uses the application context, so it stays on screen after this
                    // activity has finished.
                    cclave.this.runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            Toast mensaje = Toast.makeText(cclave.this.getApplicationContext(), "Te enviamos una nueva clave a tu email.", Toast.LENGTH_LONG);
                            mensaje.setGravity(Gravity.CENTER, 0, 0);
                            mensaje.show();
                        }
                    }));
                    // Only after an "OK" reply is inicio started and this activity finished.
                    Intent intent = new Intent(cclave.this.getApplicationContext(), inicio.class);
                    startActivity(intent);
                    cclave.this.finish();
                } else {
                    cclave.this.runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            Toast mensaje = Toast.makeText(cclave.this.getBaseContext(), "El email no corresponde a un usuario", Toast.LENGTH_SHORT);
                            mensaje.setGravity(Gravity.CENTER, 0, 0);
                            mensaje.show();
                        }
                    }));
                }
            } catch (Exception e) {
                // Any exception also re-enables the button and shows a generic error toast. That
                // includes an encoding or connection failure, or an HTTP error status, which makes
                // getInputStream throw.
                ccRestaurar();
                cclave.this.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        Toast mensaje = Toast.makeText(cclave.this.getBaseContext(), "Error al intentar recuperar la clave", Toast.LENGTH_SHORT);
                        mensaje.setGravity(Gravity.CENTER, 0, 0);
                        mensaje.show();
                    }
                }));
            }
            return null;
        }

        /**
         * The re-enable is posted to the UI thread because doInBackground runs off it, and views
         * may only be changed on the main thread.
         */
        private void ccRestaurar() {
            cclave.this.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    btnRecu.setEnabled(true);
                }
            }));
        }
    }
}
