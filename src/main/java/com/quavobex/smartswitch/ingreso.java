/*
 * Login screen that either skips straight to mBase for a remembered session or posts an email and
 * password to a remote login endpoint. On start it cancels all of this app's scheduled jobs. A
 * remembered session (flag "ingGuarda" equal to "1" and a non-empty saved devID) rebuilds the
 * "ESC" value, reschedules UpdateJob and leaves. Otherwise the login button checks the fields and
 * runs procesarAsync in the background, which treats any first reply line other than "NO" as the
 * device id, stores it with the remember flag, schedules the job and opens mBase. Any exception
 * during setup sends the user to noInternet.
 */
package com.quavobex.smartswitch;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ingreso extends AppCompatActivity {
    private static final String TAG = "ingreso";

    /**
     * pswL and txtEmail are also read by procesarAsync off the main thread.
     */
    EditText pswL = null;
    EditText txtEmail = null;
    String tmpDevId = null;
    /**
     * Remember flag, "1" or "0" once resolved; "1" makes the next start skip the login form.
     */
    String guardado = "";
    Button btnLogin = null;
    /**
     * Application context kept statically so the login listener can reach the input method
     * service.
     */
    private static Context context;

    /**
     * Schedules UpdateJob with job id 0, so a new call replaces any pending job with that id. On
     * newer platforms the 1000 ms period is raised to the minimum periodic interval. setPersisted
     * keeps the job across reboots, which the platform allows only with the boot-completed
     * permission; any exception thrown here is only logged.
     */
    public static void scheduleJob(Context context) {
        try {
            Log.i(TAG, "scheduleJob");
            ComponentName serviceComponent = new ComponentName(context, UpdateJob.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPeriodic(1000);
            builder.setPersisted(true);
            // setRequiresBatteryNotLow exists only from API 26, hence the check for levels above
            // N_MR1 (25).
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                builder.setRequiresBatteryNotLow(true);
            }

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * Back is ignored on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ingreso);
        context = this.getApplicationContext();

        try {
            /*********************** PRIMERO MATAMOS LOS PROCESOS DE ENVIO E INTENTOS DE ENVIO ***************/
            JobScheduler tm = (JobScheduler) this.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Jobs stay cancelled until scheduleJob runs again, either for a remembered session
            // below or after a successful login.
            tm.cancelAll();

            String xDev = leeini.retrieveset("devID", getBaseContext());
            guardado = leeini.retrieveset("ingGuarda", getBaseContext());

            TextView btnOlvido = findViewById(R.id.btnRecu);
            btnOlvido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both links replace this screen rather than stacking on top of it.
                    Intent cc = new Intent(ingreso.this.getApplicationContext(), cclave.class);
                    startActivity(cc);
                    ingreso.this.finish();
                }
            });

            TextView btnRegistro = findViewById(R.id.btnCrear);
            btnRegistro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent cc = new Intent(ingreso.this.getApplicationContext(), ccuenta.class);
                    startActivity(cc);
                    ingreso.this.finish();
                }
            });

            pswL = findViewById(R.id.pswL);
            final ImageButton pSL = findViewById(R.id.pSL1);
            pSL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Visible text (HideReturns) switches to masked with the shps icon; any other
                    // state switches to visible with shph. Each branch then puts the cursor back
                    // at the end of the text.
                    if (pswL.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                        pswL.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        pSL.setBackgroundResource(R.drawable.shps);
                        int pos = pswL.length();
                        Editable etext = pswL.getText();
                        Selection.setSelection(etext, pos);
                    } else {
                        pswL.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        pSL.setBackgroundResource(R.drawable.shph);
                        int pos = pswL.length();
                        Editable etext = pswL.getText();
                        Selection.setSelection(etext, pos);
                    }
                }
            });


            ImageView btnAbout = findViewById(R.id.btnAyuda);
            btnAbout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.help);

                    Button btnSal = dialog.findViewById(R.id.btnHSal);
                    btnSal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    WebView wvText = dialog.findViewById(R.id.wvText);
                    WebSettings webSettings = wvText.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setBuiltInZoomControls(false);
                    webSettings.setLoadWithOverviewMode(false);
                    webSettings.setUseWideViewPort(false);
                    webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                    wvText.loadUrl("file:///android_asset/help.htm#ingreso");

                    dialog.setCancelable(true);
                    dialog.show();

                }
            });


            leeini.retrieveset("ingUsu", getBaseContext());
            leeini.retrieveset("ingPws", getBaseContext());

            txtEmail = findViewById(R.id.txtEmail);

            btnLogin = findViewById(R.id.btnLogin);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // btntrd marks the request as running; procesarAsync restores btntr when it
                    // ends.
                    btnLogin.setBackgroundResource(R.drawable.btntrd);

                    // Hides the keyboard and moves focus off the fields before validating.
                    InputMethodManager imm = (InputMethodManager) ingreso.context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    btnLogin.requestFocus();

                    if (txtEmail.getText().length() < 5) {
                        Toast mensaje = Toast.makeText(ingreso.this.getBaseContext(), "Debe ingresar una direccion de email", Toast.LENGTH_SHORT);
                        mensaje.setGravity(Gravity.CENTER, 0, 0);
                        mensaje.show();
                        return;
                    }
                    if (pswL.getText().length() < 1) {
                        Toast mensaje = Toast.makeText(ingreso.this.getBaseContext(), "Debe ingresar una clave", Toast.LENGTH_SHORT);
                        mensaje.setGravity(Gravity.CENTER, 0, 0);
                        mensaje.show();
                        return;
                    }
                    // The network call runs off the main thread, where the platform rejects
                    // network access.
                    new ingreso.procesarAsync().execute(new Void[0]);

                }
            });


            // A missing flag defaults to not remembered.
            if (guardado == null || guardado.length() == 0) {
                guardado = "0";
            }
            if (guardado.equals("1")) {
                // A remembered session also needs a saved devID; with an empty one the login form
                // stays shown.
                if (xDev == null || xDev.length() == 0) {
                    xDev = "";
                }
                if (xDev.length() > 0) {
                    // ESC is rebuilt from the stored id in the same format used after a fresh
                    // login.
                    leeini.saveset("ESC", "cvONOFF/" + leeini.retrieveset("devID", getApplicationContext()) + "/+/est", getApplicationContext());
                    scheduleJob(getApplicationContext());

                    startActivity(new Intent(getApplicationContext(), mBase.class));
                    finish();
                }
            }
        } catch (Exception e) {
            startActivity(new Intent(this, noInternet.class));
            finish();
        }
    }

    public class procesarAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {

                tmpDevId = "";

                URL sourceUrl = null;

                sourceUrl = new URL("https://www.api-host.example/utils/ssLoguin.aspx");
                HttpURLConnection myConnection = (HttpURLConnection) sourceUrl.openConnection();
                myConnection.setRequestMethod("POST");
                myConnection.setDoOutput(true);
                myConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Each value is URL-encoded as UTF-8, so a password like a&b=c is sent as
                // a%26b%3Dc and cannot split the form fields.
                myConnection.getOutputStream().write(("email="
                        + URLEncoder.encode(txtEmail.getText().toString(), "UTF-8")
                        + "&clave=" + URLEncoder.encode(pswL.getText().toString(), "UTF-8")).getBytes("UTF-8"));
                // Only the first line of the reply is read. getInputStream throws for HTTP error
                // statuses, which the catch below reports.
                BufferedReader reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                String xOut = reader.readLine();

                myConnection.disconnect();

                // UI changes are posted to the main thread because this method runs in the
                // background.
                ingreso.this.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        btnLogin.setBackgroundResource(R.drawable.btntr);
                    }
                }));

                // Any non-null first line other than NO counts as success and is stored as the
                // device id; for example, a reply ABC makes the ESC value cvONOFF/ABC/+/est.
                if (xOut != null && !xOut.equals("NO")) {
                    final CheckBox chk = findViewById(R.id.chkData);
                    // The checkbox decides whether the next start of this screen skips the login.
                    if (chk.isChecked()) {
                        guardado = "1";
                    } else {
                        guardado = "0";
                    }

                    leeini.saveset("devID", xOut, getApplicationContext());
                    leeini.saveset("ingGuarda", guardado, getApplicationContext());
                    leeini.saveset("ESC", "cvONOFF/" + xOut + "/+/est", getApplicationContext());
                    // Reschedules the job cancelled in onCreate before moving on to mBase.
                    scheduleJob(getApplicationContext());
                    Intent intent = new Intent(ingreso.this.getApplicationContext(), mBase.class);
                    startActivity(intent);
                    ingreso.this.finish();

                } else {
                    // A NO or empty reply only shows a message; the button was already restored
                    // above.
                    ingreso.this.runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            Toast mensaje = Toast.makeText(ingreso.this.getBaseContext(), "Tu email o clave son incorrectas.", Toast.LENGTH_SHORT);
                            mensaje.setGravity(Gravity.CENTER, 0, 0);
                            mensaje.show();
                        }
                    }));
                    return null;
                }
            } catch (Exception e) {
                // Network, encoding or stream failures restore the button and show a generic
                // error.
                ingreso.this.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        btnLogin.setBackgroundResource(R.drawable.btntr);
                        Toast mensaje = Toast.makeText(ingreso.this.getBaseContext(), "Error al intentar ingresar", Toast.LENGTH_SHORT);
                        mensaje.setGravity(Gravity.CENTER, 0, 0);
                        mensaje.show();
                    }
                }));
                return null;
            }
            return null;
        }


    }



}
