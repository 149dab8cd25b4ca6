/*
 * List adapter for the people a device is shared with: each row shows an email, plus "P" while the
 * share is not accepted. Its delete button asks for confirmation and then runs procesarAsync with
 * the row's ID. That task asks the remote service to remove the share and sends a "Q3" command. It
 * then clears the matching NH slot in leeini storage and reopens basecompa for the same device,
 * finishing the current activity. Linea comes from the caller and is only handed back to
 * basecompa.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class cuscompa extends BaseAdapter {
	List<perCompa> _perCompa = null;
	Activity _Context = null;
	String _devID = null;
	String xNombre = "";
	AWSService _tmpMQTT = null;
	String Linea = "";
	/**
	 * Reread from the "xTmr" setting on every getView and read by procesarAsync when it runs, so
	 * the command topic uses the last value read.
	 */
	String dispIDX = "";
	String aBorrarX = "";
	public cuscompa(Activity context, List<perCompa> perCompa, AWSService tmpMQTT, String xlinea) {
		_Context = context;
		_perCompa = perCompa;
		_tmpMQTT = tmpMQTT;
		Linea = xlinea;
	}
	@Override
	public int getCount() {
		return _perCompa.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		perCompa listrow = _perCompa.get(position);
		View rowView = convertView;
		try {

			if(rowView == null || !(rowView instanceof LinearLayout) ) {
				LayoutInflater mInflater = _Context.getLayoutInflater();
				rowView = mInflater.inflate(R.layout.cuscompa, parent, false);
			}

			TextView textDEV = rowView.findViewById(R.id.textDEV);
			TextView textA = rowView.findViewById(R.id.textA);

			dispIDX = leeini.retrieveset("xTmr",_Context);

			aBorrarX = listrow.getID();
			ImageButton eliminar = rowView.findViewById(R.id.eraseBtn);

			eliminar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The ID comes from this row's own item when the button is pressed, not from
					// aBorrarX, which later rows overwrite.
					final String item = listrow.getID();

					AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
					builder.setTitle("Borrar");
					String mensaje = "Deseas no compartir mas este dispositivo con esta persona?";
					builder.setMessage(mensaje);

					builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The network work runs in the task; the No button only closes the
							// dialog.
							new procesarAsync().execute(item);
							// User clicked Yes button

						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();

							// User cancelled the dialog
						}
					});

					AlertDialog dialog = builder.create();

					dialog.show();


				}

			});
			textDEV.setText(listrow.getEmail(), TextView.BufferType.NORMAL);

			String aceptado = listrow.getAceptado();
			// Any aceptado containing "1" counts as accepted and clears the mark; anything else,
			// including an empty string, shows "P".
			if (aceptado.contains("1")) {
				textA.setText("");
			} else {
				textA.setText("P");
			}

		}catch (Exception e) {

		}
		return rowView;
	}

	public void updateResults(List<perCompa> results) {
		_perCompa = results;
		//Triggers the list update
		notifyDataSetChanged();
	}

	public class procesarAsync extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... datos) {
			try {

				HttpURLConnection con = null;
				String texto = "";
				String datos1 = datos[0];

				// Takes the text after the first "/", so "u1/D7" gives "D7"; with no "/" indexOf
				// is -1, so the whole ID is used.
				String devREM = datos1.substring(datos1.indexOf("/")+1);
				texto = "https://" + "www" + ".devicehub.example" + "/utils/ssaddShare.aspx?" + "datos=" + devREM +
						"&email=" + datos1 + "&borra=1";

				URL url = new URL(texto);
				con = (HttpURLConnection) url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

				// Only the first response line is read and its content is not checked; the removal
				// counts as done once the request returns.
				in.readLine();
				con.disconnect();

				// A failed send shows a toast and returns before any local slot is cleared or the
				// screen is reopened.
				if (!_tmpMQTT.send("cvONOFF/" + dispIDX + "/cmd", "Q3"+datos1)) {
					_Context.runOnUiThread(
							new Thread(new Runnable() {
								public void run() {
									Toast toast = Toast.makeText(_Context, "Error al enviar el mensaje.", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							})
					);
					return null;
				}

				int mp=0;
				// Clears the first matching NH00..NH99 slot; empty slots, such as one cleared by an
				// earlier removal, are skipped.
				for (mp=0; mp<100; mp++) {
					String linea = leeini.retrieveset("NH" + String.format("%02d",mp),_Context);
					if (linea == null || linea.length()==0) continue;
					// This is a prefix test: the first slot whose line begins with the full ID is
					// cleared, and any later matches are left.
					if (linea.startsWith(datos1)) {
						leeini.saveset("NH" + String.format("%02d",mp),"",_Context);
						break;
					}

				}
				// The screen is rebuilt from tmpDISPID and Linea so the list reflects the removal.
				Bundle bundle = new Bundle();
				String dispo = leeini.retrieveset("tmpDISPID", _Context);
				bundle.putString("dispID",dispo);
				bundle.putString("linea",Linea);
				Intent actbase = new Intent(_Context, basecompa.class);
				actbase.putExtras(bundle);
				_Context.startActivity(actbase);
				_Context.finish();

			}
			catch (Exception e) {
				// Any exception, such as a network or URL error, gets the same toast, and the
				// steps after the failing one are skipped.
				_Context.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(_Context, "Error al enviar el mensaje.", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}

			return null;
		}
	}

}
