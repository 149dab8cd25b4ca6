/*
 * Probes the Wi-Fi subnet and records which stored devices answer from which address.
 * doInBackground sets EXPIP to "1" and asks every host address on the phone's /24 for /exist. For
 * each non-empty reply it saves that address as ipNN on every matching devNN record, then clears
 * EXPIP. onPostExecute clears EXPIP again and restarts mBase as a fresh task.
 */
package com.quavobex.smartswitch;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkSniffTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "NetworkSniffTask";

    private Context mContext;

    /**
     * Both fields hold the same Context; system services are read through mContext, settings
     * through mContextRef.
     */
    private WeakReference<Context> mContextRef;

    public NetworkSniffTask(Context context) {
        mContext = context;
        mContextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            Context context = mContextRef.get();
            leeini.saveset("EXPIP","",context);
            Intent i = new Intent(context, mBase.class);
            // NEW_TASK allows the start from a non-Activity context; with CLEAR_TASK, any
            // activities already in that task are finished first.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);

        }catch(Exception e){
            Log.i(TAG,e.toString());
        }
    }
    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "Let's sniff the network");
        Context context = mContextRef.get();
        try {
            leeini.saveset("EXPIP","1",mContextRef.get());

            if(context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                String ipString = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

                Log.i(TAG, "activeNetwork: " + activeNetwork);
                Log.i(TAG, "ipString: " + ipString);

                // Prefix of the local subnet, probed host by host below
                String prefix = ipString.substring(0, ipString.lastIndexOf(".") + 1);
                Log.i(TAG, "prefix: " + prefix);

                for (int i = 1; i < 255; i++) {
                    try {
                        String testIp = prefix + i;
                        Log.i(TAG, "Envia");

                        URL url = new URL("http://" + testIp + "/exist");
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setConnectTimeout(250); //set timeout to 250 ms
                        con.setReadTimeout(1000); //a host that never answers does not hold the scan

                        BufferedReader in1 = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        // Only the first line of the reply is compared.
                        String inputLine = in1.readLine();
                        con.disconnect();

                        if (inputLine == null) {
                            inputLine = "";
                        }

                        Log.i(TAG, inputLine);
                        String dsp;

                        if (inputLine.compareTo("") != 0) {
                            // Checks dev00 up to dev99 and stops at the first missing or empty
                            // slot, so records after a gap are never compared.
                            for (int ii = 0; ii < 100; ii++) {
                                dsp = ("dev" + String.format("%02d", ii));
                                String rec = leeini.retrieveset(dsp, context);
                                String dip = ("ip" + String.format("%02d", ii));
                                if (rec == null || rec.length()==0) {
                                    break;
                                }
                                // Matches when the record, from index 2 on, starts with the reply:
                                // record "xxAB12" matches reply "AB12". Every matching record gets
                                // the ipNN with its own two digits set to this host.
                                if (rec.startsWith(inputLine, 2)) {
                                    Log.i(TAG, testIp + " " + dip);
                                    leeini.saveset(dip, testIp, context);
                                }
                            }
                        }
                    }catch (Exception e2) {
                        Log.i(TAG,e2.toString());
                    }
                }
            }
        } catch ( Throwable t) {
            Log.e(TAG, "Well that's not good.", t);
        }
        Log.i(TAG, "End");
        leeini.saveset("EXPIP","",mContextRef.get());
        return null;
    }


}
