/*
 * Start screen that clears the saved "EXPIP" value and checks for a connected Wi-Fi or mobile
 * network. After a 700 ms pause it opens ingreso, or it opens noInternet right away when no such
 * network is found. hasPermissions and checkInternetConnection supply the permission and
 * connectivity checks.
 */
package com.quavobex.smartswitch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class inicio extends AppCompatActivity {

    private static final String TAG = "inicio";

    /**
     * Back does nothing while this screen is shown.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inicio);
        boolean hayConexion = checkInternetConnection();
        leeini.saveset("EXPIP","",getApplicationContext());

        if (!hayConexion) {
            startActivity(new Intent(this, noInternet.class));
            finish();
        } else {

            // The no-argument Handler posts to the current thread's looper, so the delayed launch
            // runs on the UI thread.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(inicio.this, ingreso.class);
                    startActivity(intent);
                    inicio.this.finish();
                }
            }, 700);
        }
    }


    /**
     * Returns false at the first permission not granted. Below API 23 (M), or with a null context
     * or array, it returns true without checking, since older platforms grant permissions at
     * install.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public Boolean checkInternetConnection() {

        String[] PERMISSIONS = {
                Manifest.permission.INTERNET
        };
        if (!hasPermissions(this, PERMISSIONS)) {
            // requestPermissions returns before the user answers, so the outcome is not known
            // here.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }

        if (leeini.checkPermission(getApplicationContext(),Manifest.permission.INTERNET)==true) {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();

            boolean mWiFi = false;
            boolean mMOBILE = false;
            // Only WIFI and MOBILE type names count; a connected network of any other type leaves
            // the result false.
            for (NetworkInfo ni : netInfo) {
                if ("WIFI".equals(ni.getTypeName()))
                    if (ni.isConnected())
                        mWiFi = true;
                if ("MOBILE".equals(ni.getTypeName()))
                    if (ni.isConnected())
                        mMOBILE = true;
            }
            return (mWiFi || mMOBILE);
        }
        else
        {
            // Without the permission it opens noInternet itself and returns false.
            startActivity(new Intent(this, noInternet.class));
            finish();
            return false;
        }
    }
}
