/*
 * Settings screen that loads two on/off preferences and a base device choice from leeini storage,
 * lets the user change them, and writes them back on save. onCreate first restores the checkboxes,
 * then wires the three navigation controls, and then builds the spinner from the stored device
 * slots. devsN and devs are filled together, so a spinner position indexes both. Saving opens
 * espera or mBase depending on the local checkbox. Cancel and the left arrow open mBase without
 * saving.
 */
package com.quavobex.smartswitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class configd extends AppCompatActivity {
	private static final String TAG = "configd";

	/**
	 * Display names for the spinner, kept parallel to devs: entry i of each comes from the same
	 * device line, so a selected position maps back to its ID.
	 */
	ArrayList<String> devsN = new ArrayList<String>();
	ArrayList<String> devs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configd);

		final CheckBox chkNoti = findViewById(R.id.chkNoti);
		final CheckBox chkLocal = findViewById(R.id.chkLocal);

		final TextView txtVersion = findViewById(R.id.txtVERSION);

		// Stored flags use "1" for on; a missing value is turned into "" so it reads as off
		// instead of failing on equals.
		String _chkNoti = leeini.retrieveset("ntf", getApplicationContext());
		if (_chkNoti == null) _chkNoti = "";
		if (_chkNoti.equals("1")) {
			chkNoti.setChecked(true);
		}

		String _chkLocal = leeini.retrieveset("chkLocal", getApplicationContext());
		if (_chkLocal == null) _chkLocal = "";
		if (_chkLocal.equals("1")) {
			chkLocal.setChecked(true);
		}

		Button btnGrabar = findViewById(R.id.btnGrabar);
		Button btnCancelar = findViewById(R.id.btnCancelar);

		ImageView left = findViewById(R.id.aLeft);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), mBase.class);
				startActivity(intent);
				finish();
			}
		});

		// Leaves without writing anything, so the stored settings stay as they were.
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), mBase.class);
				startActivity(intent);
				finish();
			}
		});

		btnGrabar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each flag is always rewritten as "1" or "0", so a later read never meets a
				// missing key for it.
				if (chkNoti.isChecked()) {
					leeini.saveset("ntf", "1", getApplicationContext());
				} else {
					leeini.saveset("ntf", "0", getApplicationContext());
				}

				Intent intent;
				// Checking local mode starts NetworkSniffTask and routes to espera instead of
				// mBase.
				if (chkLocal.isChecked()) {
					new NetworkSniffTask(getApplicationContext()).execute();
					leeini.saveset("chkLocal", "1", getApplicationContext());
					intent = new Intent(getApplicationContext(), espera.class);
				} else {
					leeini.saveset("chkLocal", "0", getApplicationContext());
					intent = new Intent(getApplicationContext(), mBase.class);
				}

				Spinner dispo = findViewById(R.id.spDevs);
				int selidx = dispo.getSelectedItemPosition();
				// Spinner positions match indexes in devs, so selidx picks the ID of the shown
				// name; with no listed devices the base is stored as an empty string.
				if (devs.size()>0) {
					leeini.saveset("baseTempe", devs.get(selidx), getApplicationContext());
				} else {
					leeini.saveset("baseTempe", "", getApplicationContext());
				}

				startActivity(intent);
				finish();
			}
		});

		devsN.clear();
		devs.clear();

		Spinner dispositivos = findViewById(R.id.spDevs);
		// Reads slots dev00 to dev99 in order and stops at the first missing or empty one, so
		// devices stored after a gap are not listed.
		for (int a=0; a<100; a++) {
			String linea = leeini.retrieveset("dev" + String.format("%02d", a), getApplicationContext());
			if (linea == null) break;
			if (linea.length() == 0) break;
			try {
				// Only lines starting with "X" whose type character sorts before "3" are
				// candidates; the ID runs from the third character up to the first "|@".
				if (linea.substring(0, 1).equals("X")) {
					String tipo = linea.substring(1, 2);
					if (tipo.compareTo("3") < 0) {
						String xID = linea.substring(2, linea.indexOf("|@"));
						String _rtx = leeini.getVal(xID, getApplicationContext());

						// fixed-width status record; only the temperature field is used here
						String cTemp = "";
						// The status value is split as one character each for state, mode, type
						// and timers, then ten for temperature, ten for minimum, and the rest as
						// date; a value shorter than 24 characters or with a non-digit in the
						// first three throws and reaches the toast below.
						if (_rtx.length() > 0) {
							int estado = Integer.parseInt(_rtx.substring(0, 1));
							_rtx = _rtx.substring(1);
							int modo = Integer.parseInt(_rtx.substring(0, 1));
							_rtx = _rtx.substring(1);
							int tipoD = Integer.parseInt(_rtx.substring(0, 1));
							_rtx = _rtx.substring(1);
							String timers = _rtx.substring(0, 1);
							_rtx = _rtx.substring(1);
							cTemp = _rtx.substring(0, 10);
							_rtx = _rtx.substring(10);
							String tMinimo = _rtx.substring(0, 10);
							String fecha = _rtx.substring(10);
						}

						// An empty or unparsable temperature becomes 127, which fails the check
						// below, so only devices reporting a numeric temperature under 126.01 are
						// offered.
						float t;
						try {
							t = Float.parseFloat(cTemp.trim());
						} catch (Exception e) {
							t = 127;
						}
						if (t < 126.01) {
							// The name shown is the third "|@"-separated field; the stored ID is
							// the one before the first "|@", after the two leading characters.
							String s = linea.substring(linea.indexOf("|@") + 2);
							s = s.substring(s.indexOf("|@") + 2);
							String nombre = s.substring(0, s.indexOf("|@"));

							// Example: the line "X1AB12|@x|@Kitchen|@..." adds "Kitchen" here and
							// "AB12" to devs.
							devsN.add(nombre);
							devs.add(linea.substring(2, linea.indexOf("|@")));
						}
					}
				}

			} catch(Exception e) {
				// A malformed line only shows a toast; the loop goes on with the next slot.
				Toast msg = Toast.makeText(getBaseContext(),
						"Error:" + e.toString(), Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}
		}

		ArrayAdapter dispAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, devsN);
		dispositivos.setAdapter(dispAdapter);
		// Shows the stored base, so saving without a change keeps it.
		int base = devs.indexOf(leeini.retrieveset("baseTempe", getApplicationContext()));
		if (base >= 0) dispositivos.setSelection(base);
		// If the package lookup fails, the version label is left as the layout set it.
		try {
			String version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			txtVersion.setText("Versi\u00f3n APP: " + version);
		} catch(Exception e) {}

	}
}
