/*
 * List adapter for PersInfo rows, each with a name, an image, a favourite checkbox and an on
 * switch. Rows of type 0 and 2 share the cusesce layout. Type 0 also colours the row from bgC,
 * while type 2 tags the image with a remote/cvId path. Toggling either control writes straight
 * back to the PersInfo item, so the list holds the user's choices.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class cusesce extends BaseAdapter {
	List<PersInfo> _perInfoList = null;
	Activity _Context = null;
	String _devID = null;
	String xNombre = "";
	public cusesce(Activity context, List<PersInfo> perInfoList) {
		_Context = context;
		_perInfoList = perInfoList;
	}
	@Override
	public int getCount() {
		return _perInfoList.size();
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

		PersInfo listrow = _perInfoList.get(position);
			View rowView = convertView;
			// Only types 0 and 2 are handled; for any other value rowView stays as convertView,
			// which may be null, and is returned untouched.
			int tipo =  listrow.tipo;
		switch (tipo) {
			case 0:

				rowView = convertView;
				if (rowView == null || !(rowView instanceof LinearLayout)) {
					LayoutInflater mInflater = _Context.getLayoutInflater();
					rowView = mInflater.inflate(R.layout.cusesce, parent, false);
				}
				TextView textView = rowView.findViewById(R.id.textName);
				ImageView imagen = rowView.findViewById(R.id.IMG1);

				CheckBox checkBox = rowView.findViewById(R.id.checkBox);
				// A recycled row's listeners belong to its previous item: dropped before this
				// item's state is set, and attached for this item below.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(listrow.fav);

				Switch swON = rowView.findViewById(R.id.swON);
				swON.setOnCheckedChangeListener(null);
				swON.setChecked(listrow.press);

				RelativeLayout fondo = rowView.findViewById(R.id.RL1);
				// bgC must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise it
				// throws, and nothing here catches it.
				fondo.setBackgroundColor(Color.parseColor(listrow.bgC));

				textView.setText(listrow.getname(), TextView.BufferType.NORMAL);

				// Drawable names are "i" plus imageID; getIdentifier gives 0 when none exists.
				String nombreImg = "i" + listrow.imageID;
				int id = _Context.getResources().getIdentifier(nombreImg, "drawable", _Context.getPackageName());
				imagen.setImageResource(id);


				// Attached only after setChecked above, so restoring the row's state does not fire
				// these and overwrite the item.
				swON.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						listrow.setpress(b);
					}
				});

				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						listrow.setfav(b);
					}
				});



				break;

			case 2:
				rowView = convertView;
				if(rowView == null || !(rowView instanceof LinearLayout) ) {
					LayoutInflater mInflater = _Context.getLayoutInflater();
					rowView = mInflater.inflate(R.layout.cusesce, parent, false);
				}
				TextView textV = rowView.findViewById(R.id.textName);
                ImageView imagenV = rowView.findViewById(R.id.IMG1);

				CheckBox checkBoxV = rowView.findViewById(R.id.checkBox);
				checkBoxV.setOnCheckedChangeListener(null);
				checkBoxV.setChecked(listrow.fav);

				Switch swONV = rowView.findViewById(R.id.swON);
				swONV.setOnCheckedChangeListener(null);
				swONV.setChecked(listrow.press);

				// An empty or missing remote falls back to the stored "devID", so remote "D7" with
				// cvId 12 tags the image "D7/12".
				String remoto = listrow.getremoto();
				if (remoto == null) remoto = "";
				if (remoto.length() == 0) remoto = leeini.retrieveset("devID",_Context);

				imagenV.setTag(remoto + "/" + listrow.getcvId());
				textV.setText(listrow.getname(), TextView.BufferType.NORMAL);




				String nombreImgV = "i" + listrow.imageID;
				int idV = _Context.getResources().getIdentifier(nombreImgV, "drawable", _Context.getPackageName());
				imagenV.setImageResource(idV);

				// Same write-back as type 0: each toggle updates only this row's item.
				swONV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						listrow.setpress(b);
					}
				});

				checkBoxV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						listrow.setfav(b);
					}
				});

				break;
			}
		return rowView;
	}

	private void borrar(String xBorrar) {
		int n=0;

		for (n = 0; n < 100; n++) {
			if (leeini.retrieveset("dev" + String.format("%02d", n), _Context).indexOf(xBorrar) > -1) {
				break;
			}
		}

		if (n<100) {
			leeini.saveset("dev" + String.format("%02d", n), "", _Context);

			for (int a=n+1; a<100; a++) {
				String linea = leeini.retrieveset("dev" + String.format("%02d", a), _Context);
				if (linea == null) return;
				if (linea.length() == 0) return;
				if (linea.substring(0, 1).equals("X"))
					leeini.saveset("dev" + String.format("%02d", a - 1), linea, _Context);
			}
		}

	}



	/**
	 * Replaces the list reference and asks the view to redraw; the old list is not modified.
	 */
	public void updateResults(List<PersInfo> results) {
		_perInfoList = results;
		//Triggers the list update
		notifyDataSetChanged();
	}






}
