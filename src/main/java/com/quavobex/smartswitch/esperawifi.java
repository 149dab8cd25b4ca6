/*
 * Wait screen that animates a spinner and listens for Wi-Fi network state changes until the phone
 * connects to a network whose SSID does not contain the DISP setting, then opens config07. One
 * receiver instance, made in the constructor, is registered in onCreate and unregistered on back,
 * on such a connection or in onDestroy. Each unregister is wrapped in a try because the receiver
 * may already be gone. Back returns to mBase.
 */
package com.quavobex.smartswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class esperawifi extends AppCompatActivity {
	BroadcastReceiver wfreceiverZ;
	private static final String TAG = "esperawifi";
	int netId = 0;
	int count = 0;
	public esperawifi() {
		wfreceiverZ = new WiFiReceiverZ();

	}

	@Override
	public void onBackPressed() {
		try {
			unregisterReceiver(wfreceiverZ);
		} catch (Exception e) { }

		Intent intent = new Intent(getApplicationContext(), mBase.class);
		startActivity(intent);
		finish();
	}

	@Override

	protected void onCreate(Bundle savedInstanceState) {

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		count = 0;
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.esperawifi);

		ImageView mCenter = findViewById(R.id.mCenter6);
		AnimationDrawable mCenterAnimation = (AnimationDrawable) mCenter.getDrawable();
		mCenterAnimation.start();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wfreceiverZ, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Already unregistered when the screen was left by back or a matching connection.
			unregisterReceiver(wfreceiverZ);
		} catch (Exception e) { }
	}


/************************   WiFiReceiverZ   ************************/

	public class WiFiReceiverZ extends BroadcastReceiver {

		/**
		 * Joins pairs as URL-encoded name=value separated by &, so (a, "1 2") and (b, x) give
		 * a=1+2&b=x; an empty list gives an empty string.
		 */
		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (NameValuePair pair : params) {
				if (first) first = false;
				else result.append("&");

				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}

			return result.toString();
		}


		@Override
		public void onReceive(Context c, Intent intent) {

			// The event's NetworkInfo decides the path; states that are not connected are ignored
			// and the screen keeps waiting.
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			String xID = leeini.retrieveset("DISP", getApplicationContext());

			Log.i(TAG, "EVENTO");
			if (info.isConnected()) {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String ssID = wifiInfo.getSSID();
				Log.i(TAG, "CONECTADO");
				Log.i(TAG, ssID);
				// contains rather than equals, so quotes WifiManager may put around the SSID do
				// not matter; a network whose name contains the DISP value keeps the screen
				// waiting.
				if (!ssID.contains(xID)) {
					try {
						unregisterReceiver(wfreceiverZ);
					} catch (Exception e) { }
					Intent inicio = new Intent(getApplicationContext(), config07.class);
					startActivity(inicio);
					finish();
				}
			}
		}
	}
}
