/*
 * List adapter that turns each botonObj into a row showing its name and a drawable picked by name.
 * A recycled view is reused when it is a LinearLayout; otherwise the cusboton layout is inflated.
 * saveTitlePref is a static helper that stores one text per widget ID in its own
 * shared-preferences file.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class cusboton extends BaseAdapter {
	List<botonObj> _perBoton = null;
	Activity _Context = null;
	int _mAppWidgetId =0;

	private static final String PREFS_NAME = "com.quavobex.smartswitch.boton";
	private static final String PREF_PREFIX_KEY = "sswdgt_";
	public cusboton(Activity context, List<botonObj> perBoton, int widgID) {
		_Context = context;
		_perBoton = perBoton;
		_mAppWidgetId = widgID;
	}
	@Override
	public int getCount() {
		return _perBoton.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself, not the botonObj; callers needing the object must index the
		// list they passed in.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}



	/**
	 * Writes under "sswdgt_" plus the widget ID, so widget 7 uses "sswdgt_7"; apply() saves
	 * asynchronously and replaces any earlier text for that ID.
	 */
	static void  saveTitlePref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		prefs.apply();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		botonObj listrow = _perBoton.get(position);
		View rowView = convertView;
		try {

			if(rowView == null || !(rowView instanceof LinearLayout) ) {
				LayoutInflater mInflater = _Context.getLayoutInflater();
				rowView = mInflater.inflate(R.layout.cusboton, parent, false);
			}

			TextView listFecha = rowView.findViewById(R.id.txtFecha);
			listFecha.setText(listrow.getname(), TextView.BufferType.NORMAL);

			ImageView imagen = rowView.findViewById(R.id.IMG);

			// The image is looked up as the drawable "i" followed by img, so img 3 gives "i3";
			// getIdentifier returns 0 when no such drawable exists.
			String nombreImg = "i" + listrow.img;
			int idImg = _Context.getResources().getIdentifier(nombreImg, "drawable", _Context.getPackageName());
			imagen.setImageResource(idImg);

		}catch (Exception e) {

		}
		// Any failure while filling the row is ignored and the view is still returned, possibly
		// half filled.
		return rowView;
	}


}
