/*
 * Switches the phone onto the Wi-Fi network whose SSID is stored under DISP, sends the saved
 * settings to that network's gateway over HTTP, and picks the next screen from the result.
 * onCreate starts procesarAsync, which stops AWSService, drops the current Wi-Fi and joins the
 * device network. On Android 10 and later it does this through a network request; on older
 * versions it uses a WifiConfiguration and WiFiReceiver. Both paths end by running procesarPost,
 * which reads the leeini settings, calls executePost with retries, and on an OK reply stores the
 * device in the first free devNN slot. The netId, tP and DISP settings and the count field carry
 * state between these steps, and onCreate zeroes count before any upload runs.
 */
package com.quavobex.smartswitch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class config06 extends AppCompatActivity {

    private static final String TAG = "config06" ;
    /**
     * Listens for Wi-Fi state changes. It is created once in the constructor and registered only
     * on the pre-Android 10 path, so procesarPost unregisters it inside try blocks.
     */
    BroadcastReceiver wfreceiver ;
    /**
     * Id returned by addNetwork on the older path. It is saved under netId so procesarPost can
     * remove that network afterwards.
     */
    int netId;
    /**
     * Number of retries already spent on an empty reply in procesarPost. It lives on the activity,
     * so onCreate resets it to 0.
     */
    int count;

    public config06() {
        netId = 0 ;
        count = 0 ;
        wfreceiver = new WiFiReceiver();
    }

    /**
     * Handles NETWORK_STATE_CHANGED_ACTION broadcasts and starts procesarPost once the phone is
     * connected to an SSID containing the DISP value.
     */
    public class WiFiReceiver extends BroadcastReceiver {
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        @Override
        public void onReceive(Context c, Intent i) {
            NetworkInfo ni = i.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.i(TAG, "EVENTO");
            if (ni.isConnected()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();
                String ssid = wi.getSSID();
                String disp = leeini.retrieveset("DISP", getApplicationContext());
                // getSSID usually returns the name wrapped in double quotes, so a contains check
                // still matches the bare stored name.
                if (ssid.contains(disp)) {
                    procesarPost procpost = new procesarPost();
                    procpost.execute();
                }
            }
        }
    }

    /**
     * Empty body disables the back button, so this screen is left only through the flow below.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // tP=0 means no configuration has succeeded yet. procesarPost sets it to 1 on an OK reply
        // and reads it when the phone lands on another network.
        leeini.saveset("tP", "0", getApplicationContext());
        // Permits every operation on this thread under StrictMode, so disk or network work here
        // raises no policy violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Resets the retry counter so each visit to this screen gets a fresh set of retries.
        count = 0 ;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config06);
        ImageView ima6 = findViewById(R.id.mCenter6);
        // The layout's image must hold an AnimationDrawable or this cast fails. start() runs the
        // waiting animation while the background work proceeds.
        AnimationDrawable ani1 = (AnimationDrawable) ima6.getDrawable();
        ani1.start();
        procesarAsync procas = new procesarAsync();
        procas.execute();
    }
    @SuppressLint("StaticFieldLeak")
    public class procesarAsync extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "Apaga el servicio para configurar dispositivo)");
            Intent servicio = new Intent(getApplicationContext(), AWSService.class);
            stopService(servicio);

            String disp = leeini.retrieveset("DISP", getApplicationContext());
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
            // Drops the current Wi-Fi link, then waits 1.5 seconds before joining the device
            // network.
            wm.disconnect();

            try {
                Thread.sleep(1500);
            }
            catch (Exception ee) {

            }

            // On Android 10 and later the device network is requested through ConnectivityManager
            // with a WifiNetworkSpecifier. Older versions add it through WifiManager and wait for
            // a broadcast.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
                builder.setSsid(disp);
                // The older branch below uses this same fixed passphrase.
                builder.setWpa2Passphrase("ABCD1234");
                WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

                NetworkRequest.Builder builder2 = new NetworkRequest.Builder();
                builder2.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                builder2.setNetworkSpecifier(wifiNetworkSpecifier);
                NetworkRequest networkRequest = builder2.build();

                final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The callback runs later on a system thread, after doInBackground has returned,
                // and onAvailable is what continues the flow.
                cm.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        Log.d(TAG, "requestNetwork onLosing()");
                    }

                    @Override
                    public void onLost(Network network) {
                        Log.d(TAG, "requestNetwork onLost()");
                        // Unbinds the process so later traffic goes back to the default network.
                        cm.bindProcessToNetwork(null);
                    }

                    @Override
                    public void onAvailable(Network network) {
                        Log.d(TAG, "requestNetwork onAvailable()");
                        // Binds all sockets of the process to the device network, so executePost
                        // reaches the device's gateway instead of going over the default route.
                        cm.bindProcessToNetwork(network);
                        // Stores the netId field, which procesarPost reads back as idRed for
                        // removeNetwork.
                        leeini.saveset("netId", Integer.toString(netId), getApplicationContext());
                        // Starts the upload directly, because WiFiReceiver is never registered on
                        // this path.
                        new procesarPost().execute();
                    }


                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        Log.d(TAG, "requestNetwork onCapabilitiesChanged()");
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        Log.d(TAG, "requestNetwork onLinkPropertiesChanged()");
                    }


                });
            }
            else {
                WifiConfiguration conf = new WifiConfiguration();
                // WifiConfiguration expects the SSID and key wrapped in double quotes, so a stored
                // DISP of cv-1A2B is written as that name inside quotes.
                conf.SSID = String.format("\"%s\"", disp);
                conf.preSharedKey = String.format("\"%s\"", "ABCD1234");
                // The returned id is saved under netId so procesarPost can remove this network
                // when it is done.
                netId = wm.addNetwork(conf);
                leeini.saveset("netId", Integer.toString(netId), getApplicationContext());
                wm.enableNetwork(netId, true);
                wm.reconnect();

                // The receiver waits for the connection to come up and then starts procesarPost.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                registerReceiver(wfreceiver, intentFilter);
            }
            return null ;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class procesarPost extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String ssid ;
            boolean conectado ;
            try {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();
                ssid = wi.getSSID();
                String disp = leeini.retrieveset("DISP", getApplicationContext());
                Log.i(TAG, "CONECTADO");
                Log.i(TAG, ssid);
                conectado = false ;
                // Uses the same quoted-SSID match as WiFiReceiver. Any other network sends control
                // to the else branch further down.
                if (ssid.contains(disp)) {
                    conectado = true ;
                }
                if (conectado) {
                try {
                    // unregisterReceiver throws when the receiver was never registered (the
                    // Android 10+ path) or was already removed, hence the empty catch.
                    unregisterReceiver(wfreceiver) ;
                }
                catch (Exception z) {

                }

                int idRed = 0;
                try {
                    String nid, pssw, exte;
                    String inic ;
                    String usoh ;
                    String ssid_tbl;
                    String nomb ;
                    String iconm ;
                    String lati ;
                    String loni ;
                    String devID ;

                    nid = leeini.retrieveset("SSID", getApplicationContext());
                    pssw = leeini.retrieveset("PSSW", getApplicationContext());
                    exte = leeini.retrieveset("EXTE", getApplicationContext());
                    inic = leeini.retrieveset("INIC", getApplicationContext());
                    usoh = leeini.retrieveset("USOH", getApplicationContext());
                    ssid_tbl = leeini.retrieveset("DISP", getApplicationContext());
                    nomb = leeini.retrieveset("NOMB", getApplicationContext());
                    iconm = leeini.retrieveset("ICON", getApplicationContext());
                    leeini.retrieveset("SWEX", getApplicationContext()) ;
                    lati = leeini.retrieveset("LAT", getApplicationContext()) ;
                    loni = leeini.retrieveset("LON", getApplicationContext()) ;
                    devID = leeini.retrieveset("devID",getApplicationContext()) ;
                    // netId is stored as text. A value that does not parse throws
                    // NumberFormatException, which the outer catch turns into an error toast and a
                    // return to config05.
                    idRed = Integer.parseInt(leeini.retrieveset("netId", getApplicationContext())) ;
                    wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    DhcpInfo dhcpinfo = wm.getDhcpInfo();
                    // gateway holds the IPv4 address with the first octet in the lowest byte, so
                    // 0x0104A8C0 is printed as 192.168.4.1.
                    int serverip = dhcpinfo.gateway;
                    String servidor = String.format("%d.%d.%d.%d",
                            (serverip & 0xff),
                            (serverip >> 8 & 0xff),
                            (serverip >> 16 & 0xff),
                            (serverip >> 24 & 0xff));

                    // Normalizes INIC: 0 and 1 pass through, and any other value is sent as 2.
                    switch (inic) {
                        case "0":
                        case "1":
                            break;
                        default:
                            inic = "2";
                            break;
                    }
                    if (usoh.indexOf(" ") > 0) {
                        usoh.substring(usoh.indexOf(" "));
                    }
                    // Strips quotes so the home network name is sent bare.
                    nid = nid.replace("\"", "");
                    // Parameters p1 to p9 are URL-encoded in UTF-8 and joined with &. executePost
                    // appends them to the URL as a query string.
                    String postData = "p1=" + URLEncoder.encode(nomb, "UTF-8")
                            + "&p2=" + URLEncoder.encode(nid, "UTF-8")
                            + "&p3=" + URLEncoder.encode(pssw, "UTF-8")
                            + "&p4=" + URLEncoder.encode(exte, "UTF-8")
                            + "&p5=" + URLEncoder.encode(inic, "UTF-8")
                            + "&p6=" + URLEncoder.encode(usoh, "UTF-8")
                            + "&p7=" + URLEncoder.encode(devID, "UTF-8")
                            + "&p8=" + URLEncoder.encode(lati, "UTF-8")
                            + "&p9=" + URLEncoder.encode(loni, "UTF-8");

                    // The device is addressed through the gateway of the network the phone just
                    // joined.
                    String url = "http://" + servidor + "/cfh";

                    String respuesta = "";
                    // Retry while the device gives no answer, up to three extra attempts
                    while (true) {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception ee) {

                        }
                        // executePost maps errors, an empty body and a NO reply all to the empty
                        // string, so each of those triggers a retry.
                        respuesta = executePost(url, postData) ;
                        if (respuesta == null) {
                            respuesta = "" ;
                        }
                        // With count starting at 0 this allows four calls in all, about 2 seconds
                        // apart (1 second here plus 1 at the loop top). After the fourth empty
                        // reply respuesta becomes NO and the failure branch runs.
                        if (respuesta.length() == 0) {
                            if (count < 3) {
                                count++ ;
                                try {
                                    Thread.sleep(1000);
                                }
                                catch (Exception ee) {

                                }
                                continue;
                            }
                            respuesta = "NO";
                        }
                        break;
                    }
                    // Success only requires that OK appears anywhere in the reply.
                    boolean bien = respuesta.contains("OK");
                    if (bien) {
                        // tP=1 records success, so a later event on another network routes to
                        // config07 instead of config05.
                        leeini.saveset("tP", "1", getApplicationContext());
                        try {
                            // Removes the temporary device network. Failures are ignored, as on
                            // every exit path below.
                            wm.removeNetwork(idRed);
                            wm.saveConfiguration();
                        } catch (Exception z) {
                        }
                        String tmpdev ;
                        // The device is stored under its renamed SSID, e.g. ESP_1A2B becomes
                        // cv-1A2B.
                        ssid_tbl = ssid_tbl.replace("ESP_", "cv-") ;
                        leeini.saveset("DISP", ssid_tbl, getApplicationContext());
                        // Device record with fields separated by |@ and prefixed by X0. The
                        // leading X is what marks a slot as taken in the scan below.
                        tmpdev = "X0" + ssid_tbl + "|@" + iconm + "|@" + nomb + "|@|@|@3|@2|@" + usoh + "|@0|@0|@0" ;
                        // Scans dev00 to dev99 and writes the record into the first slot whose
                        // value does not start with X, treating missing or empty slots as free.
                        // Setting xx to 101 ends the scan. If all 100 slots start with X, nothing
                        // is saved.
                        for (int xx = 0; xx < 100; xx++) {
                            String tdev ;
                            tdev = "dev" + String.format("%02d", xx);
                            String dev = leeini.retrieveset(tdev, getApplicationContext());
                            if (dev == null) {
                                dev = "L";
                            } else if (dev.length() == 0) {
                                dev = "L";
                            }
                            if (!dev.substring(0, 1).equals("X")) {
                                leeini.saveset(tdev, tmpdev, getApplicationContext());
                                xx = 101;
                            }
                        }
                        Intent intent = new Intent(getApplicationContext(), esperawifi.class);
                        startActivity(intent);
                        finish();
                        return null ;
                    }
                    else {
                        try {
                            wm.removeNetwork(idRed);
                            wm.saveConfiguration();
                        }
                        catch (Exception z) {
                        }
                        // Shows the failing reply, e.g. Error:NO once the retries ran out. The
                        // toast is posted to the UI thread because this code runs in the
                        // background.
                        final String aviso = "Error:" + respuesta;
                        runOnUiThread(() -> {
                        Toast toast = Toast.makeText(getBaseContext(), aviso, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        });
                        Intent intent = new Intent(getApplicationContext(), config05.class);
                        startActivity(intent);
                        finish();
                        return null ;
                    }
                }
                catch (IOException z) {
                    // Reached on an IOException inside this block, such as the
                    // UnsupportedEncodingException that URLEncoder.encode declares. executePost
                    // catches its own errors.
                    try {
                        wm.removeNetwork(idRed);
                        wm.saveConfiguration();
                    }
                    catch (Exception ee) {
                    }
                    Intent intent = new Intent(getApplicationContext(), noInternet.class);
                    startActivity(intent);
                    finish();
                    return null ;
                }
                }
                else {
                    // The phone is on another network: stop listening and route by tP. It goes
                    // back to config05 if nothing has succeeded, otherwise on to config07.
                    try {
                        unregisterReceiver(wfreceiver) ;
                    }
                    catch (Exception z) {

                    }
                    String t_p = leeini.retrieveset("tP", getApplicationContext()) ;
                    if (t_p.contains("0")) {
                        Intent intent = new Intent(getApplicationContext(), config05.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Intent intent = new Intent(getApplicationContext(), config07.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            catch (Exception ex) {
                // Any other exception shows its text on the UI thread and returns to config05.
                runOnUiThread(() -> {
                Toast toast = Toast.makeText(getBaseContext(), "Error:" + ex, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                });
                Intent intent = new Intent(getApplicationContext(), config05.class);
                startActivity(intent);
                finish() ;
            }
            return null ;
        }
    }

    /**
     * Requests targetURL with urlParameters as the query string and returns only the first line of
     * the body. A null line, a NO line and any exception all come back as the empty string, which
     * procesarPost treats as no answer.
     */
    public String executePost(String targetURL, String urlParameters) {
        URL url;
        HttpURLConnection connection = null;
        try {
            // No request method is set, so HttpURLConnection sends a GET with no body.
            url = new URL(targetURL+"?"+urlParameters);
            connection = (HttpURLConnection) url.openConnection();

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = rd.readLine();
            rd.close();
            connection.disconnect();

            if (line == null) {
                line = "" ;
            }
            else if (line.equals("NO")) {
                line = "" ;
            }
            if (connection != null) {
                connection.disconnect();
            }
            return line ;
        } catch (Exception e) {
            e.printStackTrace() ;
            if (connection != null) {
                connection.disconnect();
            }
            return "" ;
        }
    }
}
