/*
 * Adapts a list of timerObj into rows of the custtimer layout, each showing a name, a time and a
 * description built from the timer's type string and its command or data strings. A row's erase
 * button and enable switch publish a short command through the shared AWSService to
 * cvONOFF/<id>/cmd, where the id is the xTmr setting. They then relaunch baseTimer and finish the
 * host activity, so the list is rebuilt from fresh data. updateResults swaps the backing list and
 * makes the adapter redraw.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class custTimer extends BaseAdapter {

    List<timerObj> _perTimer = null;
    Activity _Context = null;
    String _devID = null;
    String xNombre = "";
    AWSService _tmpMQTT = null;


    public custTimer(Activity activity, List<timerObj> lstPer, AWSService tmpMQTT) {
        _Context = activity;
        _perTimer = lstPer;
        _tmpMQTT = tmpMQTT;
    }



    @Override
    public int getCount() {
        return _perTimer.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        final timerObj item = _perTimer.get(position);

        try {
            // A recycled view is reused only if it is a LinearLayout; otherwise a new row is
            // inflated without attaching it to parent, since the list view attaches it itself.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                LayoutInflater li = _Context.getLayoutInflater();
                rowView = li.inflate(R.layout.custtimer, parent, false);
            }


            TextView hora = rowView.findViewById(R.id.hora);
            TextView txtFecha = rowView.findViewById(R.id.txtFecha);

            TextView textDEV = rowView.findViewById(R.id.textDEV);
            TextView textName = rowView.findViewById(R.id.textName);

            // The target device id comes from the xTmr setting, so every row in the list addresses
            // the same device.
            final String dispID = leeini.retrieveset("xTmr", _Context);

            ImageButton eraseBtn = rowView.findViewById(R.id.eraseBtn);

            eraseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The list position is the slot number, written as two decimal digits, so
                    // position 3 gives the command A03.
                    String cmd = "A" + String.format("%02d", position);
                    // The screen is relaunched only when the send reports success; otherwise the
                    // list stays as it is.
                    if (_tmpMQTT.send("cvONOFF/" + dispID + "/cmd", cmd) == true) {
                        Intent inicio = new Intent(_Context.getBaseContext(), baseTimer.class);
                        _Context.startActivity(inicio);
                        _Context.finish();
                    }
                }

            });

            Switch swON = rowView.findViewById(R.id.swON);
            // Set with no listener (a recycled row's belongs to another timer), so that filling the
            // row does not fire a command.
            swON.setOnCheckedChangeListener(null);
            swON.setChecked(item.gethabilitado());
            swON.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    baseTimer cls = new baseTimer();

                    if (isChecked == true) {
                        // Enabling sends a command only when the first type character is not
                        // already 1; the second character, the timer kind, is kept.
                        if (item.gettipo().compareTo("1" + item.gettipo().substring(1, 2)) != 0) {
                            // The kind plus 0x10 is written as two decimal digits: position 3 with
                            // type 02 gives 2 + 16 = 18 and the command N0318.
                            String cmd = "N" + String.format("%02d", position) + String.format("%02d", Integer.parseInt(item.gettipo().substring(1, 2)) + 0x10);

                            _tmpMQTT.send("cvONOFF/" + dispID + "/cmd", cmd);
                        }

                    } else {
                        // Disabling likewise skips the send when the first character is already 0
                        // and rewrites the kind with a leading 0: position 3 with type 12 gives
                        // N0302.
                        if (item.gettipo().compareTo("0" + item.gettipo().substring(1, 2)) != 0) {
                            String cmd = "N" + String.format("%02d", position) + "0" + item.gettipo().substring(1, 2);

                            _tmpMQTT.send("cvONOFF/" + dispID + "/cmd", cmd);
                        }
                    }

                    // Reached whether or not a command was sent, so any toggle reloads the timer
                    // screen.
                    Intent inicio = new Intent(_Context.getBaseContext(), baseTimer.class);
                    _Context.startActivity(inicio);
                    _Context.finish();
                }
            });

            textName.setText(item.getname(), TextView.BufferType.NORMAL);
            hora.setText(item.gethora(), TextView.BufferType.NORMAL);

            String datos = "";
            String string = "";
            Integer i = 0;

            // The second type character selects how the row is described; for any kind other than
            // 1 to 5 this method sets no description or date.
            switch (item.gettipo().substring(1, 2)) {
                case "1":
                    // The command is read as hex; a value above 1 is a weekly event whose lowest
                    // bit picks the switch-on text, so 0x3F (63, odd) shows the switch-on wording.
                    if (Integer.parseInt(item.getcomando(), 16) > 1) {

                        if ((Integer.parseInt(item.getcomando(), 16) & 1) == 1) {
                            textDEV.setText("[Evento] Encender dias indicados");
                        } else {
                            textDEV.setText("[Evento] Apagar dias indicados");
                        }

                    } else {
                        // A one-shot event, with a command of 0 or 1, shows its date, and here the
                        // command is parsed as decimal.
                        txtFecha.setText(item.getfecha(), TextView.BufferType.NORMAL);

                        if (Integer.parseInt(item.getcomando()) == 1) {
                            textDEV.setText("[Evento] Encender");
                        } else {
                            textDEV.setText("[Evento] Apagar");
                        }
                    }
                    break;

                case "2":
                    txtFecha.setText(item.getfecha(), TextView.BufferType.NORMAL);
                    if (Integer.parseInt(item.getcomando()) == 1)
                        textDEV.setText("[Timer] Encender");
                    else
                        textDEV.setText("[Timer] Apagar");
                    break;

                case "3":
                    datos = item.getcadena();
                    // Characters 12 to 19 of the cadena string hold four two-digit hex fields: off
                    // hour, off minute, on hour, on minute.
                    datos = datos.substring(12, 20);

                    Integer apagaH = Integer.parseInt(datos.substring(0, 2), 16);
                    // The off hour's top bit is cleared before display, so 8A1E071E shows On 07:30
                    // Off 10:30.
                    if (apagaH > 0x7F) {
                        apagaH = apagaH - 0x80;
                    }

                    Integer apagaM = Integer.parseInt(datos.substring(2, 4), 16);
                    Integer prendeH = Integer.parseInt(datos.substring(4, 6), 16);
                    Integer prendeM = Integer.parseInt(datos.substring(6, 8), 16);

                    String fcPrende = "";
                    String fcApaga = "";

                    fcPrende = "[Ciclo] On " + String.format("%02d", prendeH) + ":" + String.format("%02d", prendeM);
                    fcApaga = "Off " + String.format("%02d", apagaH) + ":" + String.format("%02d", apagaM);

                    String xDescrp = fcPrende + " " + fcApaga;
                    if (Integer.parseInt(item.getcomando(), 16) == 1)
                        textDEV.setText(xDescrp);
                    else
                        textDEV.setText(xDescrp);
                    break;

                case "4":
                    datos = item.getdatos();

                    // The data string is read in fixed two-character fields: 2-3 equal to 00 means
                    // after, 6-7 other than 00 means sunset, and 8-9 read as decimal 1 means
                    // switch on.
                    if (datos.substring(2, 4).equals("00"))
                        string = "min despues del ";
                    else
                        string = "min antes del ";

                    if (!datos.substring(6, 8).equals("00"))
                        string += "atardecer";
                    else
                        string += "amanecer";

                    txtFecha.setText(string);

                    if ((Integer.parseInt(datos.substring(8, 10))) == 1)
                        textDEV.setText("encender los " + dias(item.getcomando()));
                    else
                        textDEV.setText("apagar los " + dias(item.getcomando()));
                    break;

                case "5":
                    datos = item.getdatos();

                    // Characters 12-13 pick one of four thermometer texts; any other pair sets no
                    // description.
                    String stipo = datos.substring(12, 14);
                    switch (stipo) {
                        case "00":
                            textDEV.setText("[Term\u00f3metro] apagar a menos de");
                            break;

                        case "01":
                            textDEV.setText("[Term\u00f3metro] apagar a mas de");
                            break;

                        case "10":
                            textDEV.setText("[Term\u00f3metro] encender a menos de");
                            break;

                        case "11":
                            textDEV.setText("[Term\u00f3metro] encender a mas de");
                            break;
                    }

                    txtFecha.setText("");
                    // Characters 16-17 hold the threshold in hex and are shown in the time field,
                    // so 1A displays 26.
                    i = Integer.parseInt(datos.substring(16, 18), 16);
                    hora.setText(String.valueOf(i), TextView.BufferType.NORMAL);
                    break;
            }
        }
        catch(Exception e){

        }

        // A parse or substring failure stops the filling part way, and the row is still returned
        // as far as it got.
        return rowView;

    }


    //Dias de la semana ocurrencia
    private String dias(String comando) {
        // Bits 1 to 7 of the hex command map in order to the letters D L M M J V S and a clear bit
        // leaves a space, so the result is always seven characters; bit 0 is not read. Command 3E
        // (62) gives DLMMJ followed by two spaces.
        int band = Integer.parseInt(comando, 16);
        String sDias = "";

        if ((band & 2) == 2) sDias = sDias + "D";
        else sDias = sDias + " ";

        if ((band & 4) == 4) sDias = sDias + "L";
        else sDias = sDias + " ";

        if ((band & 8) == 8) sDias = sDias + "M";
        else sDias = sDias + " ";

        if ((band & 16) == 16) sDias = sDias + "M";
        else sDias = sDias + " ";

        if ((band & 32) == 32) sDias = sDias + "J";
        else sDias = sDias + " ";

        if ((band & 64) == 64) sDias = sDias + "V";
        else sDias = sDias + " ";

        if ((band & 128) == 128) sDias = sDias + "S";
        else sDias = sDias + " ";

        return sDias;
    }

    //Permite despliegue
    public void updateResults(List<timerObj> arg) {
        // Replaces the backing list by reference and asks attached views to redraw from it.
        _perTimer = arg;
        notifyDataSetChanged();
    }

    /**
     * Scans settings dev00 to dev99 for the first value that starts with X and contains xDev,
     * turns X1 into X0 with the star image or anything else into X1 with star1, saves it and
     * stops; nothing changes when no entry matches. A missing value becomes 111, which never
     * starts with X, so that key is skipped.
     */
    private void procesar(String xDev, ImageButton model) {
        String _value;
        String _dato;
        for (int i = 0; i < 100; i++) {
            String xKey = "dev" + String.format("%02d", i);
            _dato = leeini.retrieveset(xKey, _Context);
            if (_dato == null || !(_dato instanceof String)) {
                _dato = "111";
            }
            if (_dato.substring(0, 1).equals("X") && _dato.indexOf(xDev) > -1) {
                if (_dato.substring(0, 2).equals("X1")) {
                    _value = "X0" + _dato.substring(2);
                    model.setImageResource(_Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName()));
                } else {
                    _value = "X1" + _dato.substring(2);
                    model.setImageResource(_Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName()));
                }
                leeini.saveset(xKey, _value, _Context);
                break;
            }
        }
    }



}
