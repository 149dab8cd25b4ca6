/*
 * Gets the device location, stores its latitude and longitude under LAT and LON, then opens
 * config01 and closes. Missing location permissions are requested at creation, and the Play
 * Services location client connects in onStart and onResume and disconnects in onPause and onStop.
 * A fix can come from the last known location on connect, from the continue button, from onResume,
 * or from a location update, and the first one found moves on. Without permission, the button
 * sends the user to inicio instead.
 */
package com.quavobex.smartswitch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class ubicacion extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Together with UPDATE_INTERVAL, asks for updates every 5000 ms, that is every 5 seconds.
     */
    private static final long FASTEST_INTERVAL = 5000;

    /**
     * Request code that onRequestPermissionsResult checks for.
     */
    private static final int ALL_PERMISSIONS_RESULT = 1011;
    private static final long UPDATE_INTERVAL = 5000;

    private GoogleApiClient  googleApiClient;
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final  int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Last fix read by onConnected or the button; onResume uses it when Play Services are
     * unavailable.
     */
    private Location location;
    private LocationRequest locationRequest;

    /**
     * Location permissions not yet granted when onCreate ran; rebuilt only there.
     */
    private ArrayList<String> permissionsToRequest;
    /**
     * Refilled on each permission result with those still not granted.
     */
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    private String TAG = "ubi1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ubicacion);

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Below API 23 every permission counts as granted, so the list is empty and nothing is
        // requested.
        permissionsToRequest = permissionsToRequest(permissions);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (permissionsToRequest.size() > 0) {
                requestPermissions(permissionsToRequest.toArray(
                        new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
            }
        }

        // Built here but only connected in onStart and onResume.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        Button iCont = findViewById(R.id.btnContinuar);
        iCont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Without either location permission it starts inicio and goes no further.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Intent fs = new Intent(getApplicationContext(), inicio.class);
                    startActivity(fs);
                    finish();
                    return;
                }

                // Can be null when no fix is known yet.
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    leeini.saveset("LAT", String.valueOf(latitude), getApplicationContext());
                    leeini.saveset("LON", String.valueOf(longitude), getApplicationContext());
                    Intent fs = new Intent(getApplicationContext(), config01.class);
                    startActivity(fs);
                    finish();
                } else {
                    // A mode other than high accuracy, including -1 when it cannot be read, opens
                    // the location settings; otherwise the user is asked to wait while updates
                    // arrive.
                    if (getLocationMode(getApplicationContext()) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        Toast.makeText(getApplicationContext(), "Cambia a continuación la configuración para permitir acceso a la ubicación usando alta precisión.",
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    } else {
                        Toast.makeText(getApplicationContext(), "Aguardá mientras obtenemos tu ubicación.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Keeps the order of wanted; for example, with only coarse location granted it returns the
     * fine location permission alone.
     */
    private ArrayList<String> permissionsToRequest(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wanted) {
                if (!hasPermission(perm)) {
                    result.add(perm);
                }
        }
        return result;
    }

    /**
     * Runtime permissions begin at API 23, so below it this is always true.
     */
    private boolean hasPermission(String permission) {
            return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disconnects the client; a resume without onStart connects it again.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        // Checked on each resume; when Play Services are unavailable a stored fix is still saved
        // and used.
        if (!checkPlayServices() && location != null) {
            // Reached when Play Services are unavailable and a fix was already obtained.
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            leeini.saveset("LAT", String.valueOf(latitude), getApplicationContext());
            leeini.saveset("LON", String.valueOf(longitude), getApplicationContext());
            Intent fs = new Intent(getApplicationContext(), config01.class);
            startActivity(fs);
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Updates are removed and the client disconnected so no callbacks arrive while the
        // activity is paused.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // After onPause has already disconnected, isConnected is false and this does nothing.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    /**
     * True only for SUCCESS; a user-resolvable error shows the Play Services dialog, and any other
     * error closes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(code)) {
                api.getErrorDialog(this, code, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Not yet allowed: onRequestPermissionsResult connects again once it is.
            googleApiClient.disconnect();
            return;
        }
        // Updates are requested below even when a fix was found here; onPause and onStop remove
        // them as the activity leaves.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            leeini.saveset("LAT", String.valueOf(latitude), getApplicationContext());
            leeini.saveset("LON", String.valueOf(longitude), getApplicationContext());
            Intent fs = new Intent(getApplicationContext(), config01.class);
            startActivity(fs);
            finish();
        }
        startLocationUpdates();
    }

    /**
     * Returns the system location mode setting, or -1 if it cannot be read.
     */
    public int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Requests high-accuracy updates at 5-second intervals, and shows the text of any exception
     * from setting them up on the UI thread.
     */
    private void startLocationUpdates() {
        try {
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(UPDATE_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);

            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Only a warning is shown; the request below is still made, and the catch reports
                // any exception from it.
                Toast.makeText(this, "Necesitas habilitar los permisos para obtener tu ubicacion!", Toast.LENGTH_SHORT).show();
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (Exception e) {
            String texto = e.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The first update with a location stores it and moves on to config01.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            leeini.saveset("LAT", String.valueOf(latitude), getApplicationContext());
            leeini.saveset("LON", String.valueOf(longitude), getApplicationContext());
            Intent fs = new Intent(getApplicationContext(), config01.class);
            startActivity(fs);
            finish();
        }
    }

    /**
     * Rechecks each permission asked for in onCreate instead of reading grantResults. When all are
     * granted the client connects; otherwise they are asked for again only if a rationale should
     * be shown for the first rejected one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {

            case ALL_PERMISSIONS_RESULT:
                permissionsRejected.clear();
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    }
                }

                if (permissionsRejected.size() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                                requestPermissions(permissionsRejected.toArray(
                                        new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                            }
                        }
                }else{
                    if (googleApiClient != null) {
                        googleApiClient.connect();
                    }
                }
                break;
        }
    }
}
