/*
 * Turns each PersInfo of a list into an Android list row (group separator, one-button row, scene,
 * or switch, thermostat or dimmer device), picking the layout in getView from tipo and tipod.
 * Device buttons build commands ending in a yyyyMMddHHmmss timestamp and hand them to
 * AWSService.send with the path cvONOFF/<owner>/<cvId>/cmd, owner being item.remoto when set, else
 * _devID. Lock flags, favorite prefixes and scene slots go through leeini under keys such as
 * ZZ<cvId> and devNN, rewritten by procesar, favEsce and borrarEsc. Most confirmed edits then
 * restart mBase and finish the Activity; favorite and group toggles instead call updateResults and
 * mBase.rearmar.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sdsmdg.harjot.crollerTest.Croller;
import com.sdsmdg.harjot.crollerTest.OnCrollerChangeListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class customListAdapter extends BaseAdapter {

    /**
     * The rows being shown, indexed by position in getView. The same reference is handed to
     * mBase.rearmar by the separator and favorite handlers, and updateResults replaces it, so
     * whatever list is stored here is what getCount and the next getView calls read.
     */
    List<PersInfo> _perInfoList = null;

    String xNombre = "";
    /**
     * Kept as an Activity rather than a plain Context because rows are inflated through
     * getLayoutInflater and most navigation handlers end with startActivity followed by finish on
     * this same object.
     */
    Activity _Context = null;
    /**
     * The only channel used for outgoing commands; every send in this adapter goes through it, so
     * it must be non-null before any row button is pressed.
     */
    AWSService _tmpMQTT = null;
    /**
     * Default owner segment of a device path when item.remoto is empty, and also the suffix
     * appended to on/off and dimmer commands, so a null value would put the text "null" into both.
     */
    String _devID = null;
    private static final String TAG = "customListAdapter";

    /**
     * Stores the four references as given, with no copying, so the caller and this adapter share
     * one list object until updateResults swaps it.
     */
    public customListAdapter(Activity context, List<PersInfo> list,
                             AWSService tmpMQTT, String devID) {

        _Context = context;

        _perInfoList = list;

        _tmpMQTT = tmpMQTT;

        _devID = devID;

    }

    /**
     * Returns the position itself, boxed as an Integer, not the PersInfo at that position; code
     * that needs the item has to index _perInfoList instead.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * Row ids are simply the positions, so they change whenever the list is rebuilt or reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Size of whichever list updateResults last stored, so a swapped list changes the row
        // count at the next notifyDataSetChanged.
        return _perInfoList.size();
    }


    // override getView method of BaseAdapter class         //
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // Starts from the recycled view; each branch below either reuses it or replaces it with a
        // freshly inflated layout before looking up child views.
        View rowView = convertView;

        final PersInfo item = _perInfoList.get(position);

        Integer tipoAdapter;
        tipoAdapter = 0;



        // Logged once per getView call, so scrolling a long list produces one log line per row
        // drawn.
        Log.i(TAG, "tipoD:" + item.getname() + "," + Integer.toString(item.gettipod()));

        // Items with tipo 0 are routed by tipod: 2 goes to 5, 3 goes to 6 and 4 goes to the dimmer
        // layout (7). 5, 6 and any other tipod are drawn by case 0, which picks its layout from
        // tipod again.
        if (item.tipo == 0) {

            switch (item.gettipod()) {

                case 2:

                    tipoAdapter = 5;

                    break;

                case 3:

                    tipoAdapter = 6;

                    break;

                case 4:

                    tipoAdapter = 7; //DIMMER

                    break;


            }

        } else {


            // A non-zero tipo picks the branch directly: 1 draws a group separator, 2 the cuslno
            // row and 3 a scene; for example tipo 3 skips the tipod routing above and ends in case
            // 3.
            tipoAdapter = item.tipo;

        }

        // After the routing above, the values 5, 6 and 0 share one branch, while 1, 2, 3 and 7
        // each have their own layout and handlers.
        switch (tipoAdapter) {

            case 1: //SEPARADOR

                // A recycled view is reused only when it is a LinearLayout; anything else,
                // including null on first draw, causes cussep to be inflated.
                if (convertView == null || !(convertView instanceof LinearLayout)) {
                    rowView = _Context.getLayoutInflater().inflate(R.layout.cussep, parent, false);
                }

                TextView textNameSep = rowView.findViewById(R.id.textName);
                TextView textAgeSep = rowView.findViewById(R.id.textAge);
                textNameSep.setText(item.getname(), TextView.BufferType.NORMAL);
                // For separators the age field holds a marker text rather than an age, which the
                // click handler below reads as "+" or "-".
                textAgeSep.setText(item.age, TextView.BufferType.NORMAL);


                RelativeLayout cusSep1 = rowView.findViewById(R.id.cusSep1);


                // Clicking the separator flips its marker and asks mBase.rearmar to rebuild the
                // list with the previous marker and this group's cvId. Example: age "+" becomes
                // "-", then rearmar("+", cvId, ...) runs and updateResults refreshes the rows; age
                // "-" goes the other way.
                cusSep1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (item.getage().equals("+")) {
                            item.setage("-");
                            mBase nuevo = new mBase();
                            nuevo.rearmar("+", item.getcvId(), _perInfoList, _Context, _tmpMQTT);
                            updateResults(_perInfoList);

                        } else {
                            if (item.getage().equals("-")) {
                                item.setage("+");
                                mBase nuevo = new mBase();
                                nuevo.rearmar("-", item.getcvId(), _perInfoList, _Context, _tmpMQTT);
                                updateResults(_perInfoList);

                            } else {
                                // Any marker other than "+" or "-" (an empty string, for instance)
                                // changes nothing and only shows a centered toast.
                                Toast toast = Toast.makeText(_Context, "No hay dispositivos en este grupo", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                            }

                        }

                    }

                });


                break;


            case 2: {

                // Branch for tipo 2: a row with one send button, a delete button and a config
                // button that only shows a toast.
                if (convertView == null || !(convertView instanceof LinearLayout)) {
                    rowView = _Context.getLayoutInflater().inflate(R.layout.cuslno, parent, false);
                }

                TextView textNo = rowView.findViewById(R.id.textName);
                ImageView IMGNO = rowView.findViewById(R.id.IMG1);
                ImageButton btnNo = rowView.findViewById(R.id.myButton);
                ImageButton eraseBtn1 = rowView.findViewById(R.id.eraseBtn);
                ImageButton configBtn1 = rowView.findViewById(R.id.configBtn);

                textNo.setText(item.getname(), TextView.BufferType.NORMAL);

                // The icon drawable is looked up by name, "i" plus imageID; imageID 12 looks for
                // drawable i12, and getIdentifier yields 0 when no such drawable exists.
                String nombreimg2 = "i" + item.imageID;
                IMGNO.setImageResource(_Context.getResources().getIdentifier(nombreimg2, "drawable", _Context.getPackageName()));


                btnNo.setTag(position);
                btnNo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The pattern gives 14 digits, year to second, formatted in the device's
                        // default time zone.
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");


                        // The payload is the fixed character "8" followed by those 14 digits, with
                        // no device id appended, unlike the on/off commands further down.
                        String comando = "8" + dateformat.format(new Date());

                        String remResp = "cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd";


                        // Path selection repeated throughout this adapter: a non-empty item.remoto
                        // becomes the owner segment, otherwise _devID does. Example: remoto "" and
                        // _devID "D1" with cvId "C9" send to cvONOFF/D1/C9/cmd.
                        if (item.remoto.length() > 0) {
                            _tmpMQTT.send(remResp, comando);
                        } else {
                            _tmpMQTT.send("cvONOFF/" + _devID + "/" + item.getcvId() + "/cmd", comando);
                        }

                        Toast toast = Toast.makeText(_Context, "Reconectando...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();


                    }

                });


                // Delete asks for confirmation first; only the "Si" button touches stored data.
                eraseBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Borrar");
                        alert.setMessage("Desea borrar el dispositivo?");
                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // The device is removed through leeini.borrardispo and its H<cvId>
                                // entry is overwritten with an empty string before any message is
                                // sent.
                                leeini.borrardispo(_Context, item.getcvId());
                                leeini.saveset("H" + item.getcvId(), "", _Context);
                                dialog.cancel();

                                // Only rows with an owner in item.remoto notify that owner; the
                                // payload is "Q3" followed by the value retrieveset returns for
                                // "devID", not the adapter's _devID field.
                                if (item.remoto.length() > 0) {
                                    String comando = "Q3";
                                    String r1 = leeini.retrieveset("devID", _Context);
                                    comando = comando + r1;
                                    String remResp = "cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd";
                                    _tmpMQTT.send(remResp, comando);

                                }

                                // Restarting mBase and finishing this Activity rebuilds the list
                                // from scratch instead of removing the row in place.
                                Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);

                                _Context.startActivity(nextScreen);
                                _Context.finish();

                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();

                    }

                });


                configBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Toast toast = Toast.makeText(_Context, "Debe estar conectado", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                });


                break;
            }


            // ESCENAS
            case 3:



                // Scene rows: a push button that fires a sequence of commands, plus favorite,
                // delete and config buttons.
                if (convertView == null || !(convertView instanceof LinearLayout)) {
                    rowView = _Context.getLayoutInflater().inflate(R.layout.escena, parent, false);
                }


                TextView textName = rowView.findViewById(R.id.textName);
                TextView textAge = rowView.findViewById(R.id.textAge);
                ImageView IMG1 = rowView.findViewById(R.id.IMG1);
                ImageButton btn = rowView.findViewById(R.id.myButton);
                ImageButton eraseBtn = rowView.findViewById(R.id.eraseBtn);
                ImageButton configBtn = rowView.findViewById(R.id.configBtn);
                ImageButton favoBtn = rowView.findViewById(R.id.favoBtn);
                ImageButton tmrBtn = rowView.findViewById(R.id.tmrBtn);


                RelativeLayout RL1 = rowView.findViewById(R.id.RL1); //con esto se cambio de color el ID =R.id.RL1

                // bgC must be a color string that Color.parseColor accepts, such as "#RRGGBB" or
                // "#AARRGGBB"; any other text throws IllegalArgumentException and aborts getView.
                RL1.setBackgroundColor(Color.parseColor(item.bgC));

                textName.setText(item.getname(), TextView.BufferType.NORMAL);

                // The age text is passed through leeini.procHora before display; the same call is
                // made for device rows.
                String dt = leeini.procHora(item.age);
                textAge.setText(dt, TextView.BufferType.NORMAL);


                // Scene rows always show the drawable named "scene", whatever imageID holds.
                IMG1.setImageResource(_Context.getResources().getIdentifier("scene", "drawable", _Context.getPackageName()));
                //definir el estado del botón
                btn.setBackgroundResource(R.drawable.btn_push);
                if (item.fav)
                {
                    favoBtn.setImageResource(_Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName()));
                } else {
                    favoBtn.setImageResource(_Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName()));
                }


                // The press flag is recomputed from item.btn on every draw, so handlers set up
                // below see the state of the last render.
                if (item.btn == GlobalVariables.imgOff) {
                    item.setpress(false);
                } else {
                    item.setpress(true);
                }


                btn.setTag(position);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The scene's cvId packs several fields separated by "|@". The first two
                        // fields are skipped, then each pass of the loop reads a target and a
                        // command and sends the command with a timestamp to cvONOFF/<target>/cmd.
                        String comando = "0";
                        String resto = item.getcvId();


                        String longc = resto.substring(resto.indexOf("|@")+2);

                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");


                        // Example: cvId "A|@B|@d1/x|@1|@d2/y|@0" leaves resto "d1/x|@1|@d2/y|@0".
                        // Pass one sends "1"+timestamp to cvONOFF/d1/x/cmd and leaves "d2/y|@0";
                        // pass two finds no further separator, sends "0"+timestamp to
                        // cvONOFF/d2/y/cmd, and resto "0" ends the loop.
                        resto=longc.substring(longc.indexOf("|@")+2);
                        try {
                            // cada tramo es destino|@comando
                            do {
                                // The do-while keeps going only while more than four characters
                                // remain, so a short leftover such as a one-character last command
                                // stops it.
                                longc = resto.substring(0,resto.indexOf("|@"));
                                resto=resto.substring(resto.indexOf("|@")+2);
                                comando="";

                                // The test is greater than zero, so a separator at index 0 (an
                                // empty command) is not treated as a split and the whole remainder
                                // becomes the command.
                                if (resto.indexOf("|@") >0) {
                                    comando=resto.substring(0,resto.indexOf("|@"));
                                    resto=resto.substring(resto.indexOf("|@")+2);
                                }
                                else
                                {
                                    comando=resto;


                                }

                                comando = comando+ dateformat.format(new Date());

                                  _tmpMQTT.send("cvONOFF/"+longc+"/cmd", comando);

                            } while (resto.length() >4);
                        }
                         catch ( Exception ex) {
                             // A cvId that does not fit the pattern raises an index exception that
                             // is only logged; commands already sent in earlier passes are not
                             // undone.
                             Log.i(TAG,ex.toString());
                        }


                    }

                });


                tmrBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }

                });


                eraseBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Borrar");
                        alert.setMessage("Desea borrar la escena?");
                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The scene is removed by its intDev key, not its cvId, and the
                                // list is then rebuilt by restarting mBase.
                                borrarEsc(item.getintDev());

                                dialog.cancel();

                                Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);

                                _Context.startActivity(nextScreen);
                                _Context.finish();

                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();


                    }

                });



                configBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bit value 1 of getpermisos allows editing the scene; without it the user
                        // only gets a toast.
                        if ((item.getpermisos()&1)==1) {

                            Intent nextForm = new Intent(_Context.getBaseContext(), basescena.class);
                            Bundle bundle = new Bundle();

                            // basescena receives the scene's intDev under "dispID", the same key
                            // device screens use for a cvId.
                            bundle.putString("dispID", item.getintDev());
                            nextForm.putExtras(bundle);
                            _Context.startActivity(nextForm);
                            _Context.finish();
                        }
                        else
                        {

                            Toast toast = Toast.makeText(_Context, "No tiene permisos para configurar la escena.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }

                    }

                });

                favoBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Favorito");
                        alert.setMessage("Desea cambiar el estado de favorito de esta escena?");
                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // favEsce flips the X3/X4 prefix stored under the scene's intDev
                                // key and updates the star icon right away.
                                favEsce(item.getintDev(), favoBtn);


                                dialog.cancel();

                                // The list is refreshed, then rebuilt into the ESCENAS group when
                                // getfav is true after the toggle, or into FAVORITOS otherwise.
                                mBase nuevo = new mBase();
                                updateResults(_perInfoList);
                                if (item.getfav()) {
                                    nuevo.rearmar("+","ESCENAS", _perInfoList, _Context, _tmpMQTT);
                                } else
                                {
                                    nuevo.rearmar("+","FAVORITOS", _perInfoList, _Context, _tmpMQTT);
                                }

                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();


                    }

                });

                break;
            case 4:


                break;

            case 7: { //DIMMER

                // Dimmer rows: an on/off button, a rotary Croller knob for the level, a round
                // button (btnX) over the knob, and the same lock, timer, favorite, history, config
                // and delete actions as plain devices.
                if (convertView == null || !(convertView instanceof LinearLayout)) {
                    rowView = _Context.getLayoutInflater().inflate(R.layout.cuslistdimmer, parent, false);
                }

                TextView textNameDim = rowView.findViewById(R.id.textName);
                TextView textAgeDim = rowView.findViewById(R.id.textAge);
                ImageView IMGDim = rowView.findViewById(R.id.IMG1);
                ImageButton btnDim = rowView.findViewById(R.id.myButton);
                ImageButton eraseBtnDim = rowView.findViewById(R.id.eraseBtn);
                ImageButton configBtnDim = rowView.findViewById(R.id.configBtn);
                ImageButton histBtnDim = rowView.findViewById(R.id.histBtn);
                ImageButton favoBtnDim = rowView.findViewById(R.id.favoBtn);
                ImageButton lockBtnDim = rowView.findViewById(R.id.lockBtn);
                ImageButton tmrBtnDim = rowView.findViewById(R.id.tmrBtn);
                ImageButton biDim = rowView.findViewById(R.id.bi);
                ImageButton btnX = rowView.findViewById(R.id.myButtonX);
                // The knob moves continuously, with a "." label and a 15-pixel progress stroke;
                // its colors and position are set further down from the stored level.
                Croller crollerDim = rowView.findViewById(R.id.croller);
                crollerDim.setLabel(".");
                crollerDim.setIsContinuous(true);
                crollerDim.setProgressPrimaryStrokeWidth(15);
                // bringToFront raises btnX above its siblings in the parent, so it is drawn over
                // the knob and gets touches first where they overlap.
                btnX.bringToFront();

                crollerDim.setOnCrollerChangeListener(new OnCrollerChangeListener() {
                    @Override
                    public void onProgressChanged(Croller croller, int progress) {
                    }

                    @Override
                    public void onStartTrackingTouch(Croller croller) {
                    }

                    // Only releasing the knob sends anything. The level is stored in the item,
                    // then sent with the current press state kept: press true gives "1", the level
                    // as %2d, the timestamp and _devID. Example: level 45 gives "145" plus 14
                    // digits plus _devID; level 7 gives "1 7..." with a space pad.
                    @Override
                    public void onStopTrackingTouch(Croller croller) {
                        item.setdimmer(crollerDim.getProgress());
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String comando;
                        if (item.getpress()) {
                            comando = "1" + String.format("%2d", item.getdimmer()) + dateformat.format(new Date()) + _devID;
                        } else {
                            comando = "0" + String.format("%2d", item.getdimmer()) + dateformat.format(new Date()) + _devID;
                        }

                        if (item.remoto.length() > 0) {
                            _tmpMQTT.send("cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd", comando);
                        } else {
                            _tmpMQTT.send("cvONOFF/" + _devID + "/" + item.getcvId() + "/cmd", comando);
                        }
                    }
                });

                btnX.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The lock flag for this device is read at click time; a null or empty
                        // value counts as "0", and only "1" blocks the command.
                        String llave22 = leeini.retrieveset("ZZ" + item.getcvId(), _Context);
                        if (llave22 == null || llave22.length() == 0) {
                            llave22 = "0";
                        }

                        if (llave22.compareTo("1") == 0) {

                            Toast toast = Toast.makeText(_Context.getBaseContext(), "Tenés que desbloquear el dispositivo para usarlo.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else {

                            String comando;
                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");

                            // item.btn1 is read when the button is clicked, so it reflects the
                            // value set from the dimmer level during the last render. With btn1 0
                            // the command carries "90" after the state digit; with btn1 1 it
                            // carries " 0", matching the %2d layout the knob uses for levels 90
                            // and 0.
                            if (item.btn1 == 0) {
                                if (item.getpress()) {
                                    comando = "190" + dateformat.format(new Date()) + _devID;
                                } else {
                                    comando = "090" + dateformat.format(new Date()) + _devID;
                                }
                            } else {
                                if (item.getpress()) {
                                    comando = "1 0" + dateformat.format(new Date()) + _devID;
                                } else {
                                    comando = "0 0" + dateformat.format(new Date()) + _devID;
                                }
                            }

                            if (item.remoto.length() > 0) {
                                _tmpMQTT.send("cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd", comando);
                            } else {
                                _tmpMQTT.send("cvONOFF/" + _devID + "/" + item.getcvId() + "/cmd", comando);
                            }
                        }

                    }

                });

                // btn1 records whether the stored level is above zero; for example a level of 30
                // gives 1, a level of 0 gives 0.
                if (item.getdimmer() > 0) {
                    item.btn1 = 1;
                } else {
                    item.btn1 = 0;
                }

                // With a level above zero the knob shows its arc, indicator and the stored level
                // and btnX uses drawable b1c; at zero the arc and indicator are fully transparent,
                // the indicator width is 0, progress is 0 and btnX uses b0c.
                String nombreimgX;
                if (item.btn1 == 1) {
                    crollerDim.setIndicatorWidth(5);
                    crollerDim.setProgressPrimaryColor(Color.parseColor("#FFFF7F27"));
                    crollerDim.setIndicatorColor(Color.parseColor("#FFFF7F27"));
                    if (item.getdimmer() < 1) {
                        item.setdimmer(1);
                    }
                    crollerDim.setProgress(item.dimmer);
                    nombreimgX = "b1c";
                } else {
                    crollerDim.setIndicatorWidth(0);
                    crollerDim.setProgressPrimaryColor(Color.parseColor("#00000000"));
                    crollerDim.setIndicatorColor(Color.parseColor("#00000000"));
                    crollerDim.setProgress(0);
                    nombreimgX = "b0c";
                }
                btnX.setImageResource(_Context.getResources().getIdentifier(nombreimgX, "drawable", _Context.getPackageName()));

                TextView txtTermDim = rowView.findViewById(R.id.txtTerm);

                RelativeLayout RLDim = rowView.findViewById(R.id.RL1); //con esto se cambio de color el ID =R.id.RL1
                RLDim.setBackgroundColor(Color.parseColor(item.bgC));

                textNameDim.setText(item.getname(), TextView.BufferType.NORMAL);

                String dtDim = leeini.procHora(item.age);
                textAgeDim.setText(dtDim, TextView.BufferType.NORMAL);

                String nombreimgDim = "i" + item.imageID;
                IMGDim.setImageResource(_Context.getResources().getIdentifier(nombreimgDim, "drawable", _Context.getPackageName()));

                // The main button drawable is "b" followed by item.btn, so btn 3 shows drawable
                // b3.
                String nombreimgBtnDim = "b" + item.btn;
                btnDim.setImageResource(_Context.getResources().getIdentifier(nombreimgBtnDim, "drawable", _Context.getPackageName()));

                String nombreimgTmrDim = "tmr";
                // A null or empty timer field counts as "0"; "0" shows drawable tmr1 and any other
                // value shows tmr1b.
                String timersDim = item.gettimers();
                if (timersDim == null || timersDim.length() == 0)
                    timersDim = "0";

                if (timersDim.equals("0")) {
                    nombreimgTmrDim = "tmr" + "1";
                } else {
                    nombreimgTmrDim = "tmr" + "1b";
                }

                tmrBtnDim.setImageResource(_Context.getResources().getIdentifier(nombreimgTmrDim, "drawable", _Context.getPackageName()));

                if (item.fav)
                {
                    favoBtnDim.setImageResource(_Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName()));
                } else {
                    favoBtnDim.setImageResource(_Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName()));
                }

                if (item.btn == GlobalVariables.imgOff) {
                    item.setpress(false);
                } else {
                    item.setpress(true);
                }

                btnDim.setTag(position);

                // The lock icon follows the same ZZ<cvId> value the click handlers check: "0" or
                // missing shows lockoff, any other value lockon.
                String llaveBloqDim = "ZZ" + item.getcvId();
                String lineaDim = leeini.retrieveset(llaveBloqDim, _Context);
                if (lineaDim == null || lineaDim.length() == 0) {
                    lineaDim = "0";
                }

                if (lineaDim.compareTo("0") == 0) {
                    lockBtnDim.setImageResource(_Context.getResources().getIdentifier("lockoff", "drawable", _Context.getPackageName()));
                } else {
                    lockBtnDim.setImageResource(_Context.getResources().getIdentifier("lockon", "drawable", _Context.getPackageName()));
                }

                // The dialog text is chosen from the lock value at click time, and the confirm
                // handler reads the value again, so it toggles what is stored at the moment of
                // confirmation. Example: stored "0" becomes "1"; stored "1", or any value other
                // than "0", becomes "0".
                lockBtnDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Bloqueo");

                        String llaveBloq = "ZZ" + item.getcvId();
                        String linea5 = leeini.retrieveset(llaveBloq, _Context);

                        if (linea5 == null || linea5.length() == 0) {
                            linea5 = "0";
                        }

                        if (linea5.compareTo("0") == 0) {
                            alert.setMessage("Desea bloquear este dispositivo?");
                        } else {
                            alert.setMessage("Desea desbloquear este dispositivo?");
                        }

                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String llaveBloq = "ZZ" + item.getcvId();

                                String linea5 = leeini.retrieveset(llaveBloq, _Context);

                                if (linea5 == null || linea5.length() == 0) {
                                    linea5 = "0";
                                }

                                if (linea5.compareTo("0") == 0) {
                                    leeini.saveset(llaveBloq, "1", _Context);
                                } else {
                                    leeini.saveset(llaveBloq, "0", _Context);
                                }

                                dialog.cancel();

                                // Restarting mBase redraws every row, which is how the new lock
                                // icon appears.
                                Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);

                                _Context.startActivity(nextScreen);
                                _Context.finish();
                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();
                    }

                });

                // Opens the cusdialog2 action dialog with a transparent window background; its
                // lock and favorite buttons reproduce the row's own lock and favorite actions, and
                // each closes the dialog before showing its confirmation.
                biDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Dialog dialog = new Dialog(v.getContext());
                        dialog.setContentView(R.layout.cusdialog2);
                        dialog.setTitle("Acción");
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        Button btnD = dialog.findViewById(R.id.btnDispo);

                        String llaveBloq = "ZZ" + item.getcvId();
                        String linea5 = leeini.retrieveset(llaveBloq, _Context);

                        if (linea5 == null || linea5.length() == 0) {
                            linea5 = "0";
                        }

                        if (linea5.compareTo("0") == 0) {
                            // The dialog's lock button shows lockoffx or lockonx using the same
                            // "0"-or-missing test as the row icon.
                            btnD.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.lockoffx), null, null, null);
                        } else {
                            btnD.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.lockonx), null, null, null);
                        }

                        btnD.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                AlertDialog.Builder alert = new AlertDialog.Builder(_Context);

                                String llaveBloq = "ZZ" + item.getcvId();
                                String linea5 = leeini.retrieveset(llaveBloq, _Context);

                                if (linea5 == null || linea5.length() == 0) {
                                    linea5 = "0";
                                }

                                if (linea5.compareTo("0") == 0) {
                                    alert.setMessage("Desea bloquear este dispositivo?");
                                } else {
                                    alert.setMessage("Desea desbloquear este dispositivo?");
                                }

                                alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String llaveBloq = "ZZ" + item.getcvId();

                                        String linea5 = leeini.retrieveset(llaveBloq, _Context);

                                        if (linea5 == null || linea5.length() == 0) {
                                            linea5 = "0";
                                        }

                                        if (linea5.compareTo("0") == 0) {
                                            leeini.saveset(llaveBloq, "1", _Context);
                                        } else {
                                            leeini.saveset(llaveBloq, "0", _Context);
                                        }

                                        dialog.cancel();

                                        Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);

                                        _Context.startActivity(nextScreen);
                                        _Context.finish();
                                    }
                                });

                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();

                                    }
                                });
                                AlertDialog alertDialog = alert.create();

                                alertDialog.show();

                            }
                        });

                        Button btnEscena = dialog.findViewById(R.id.btnEscena);

                        if (item.fav) {
                            btnEscena.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.star1x), null, null, null);
                        } else {
                            btnEscena.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.starx), null, null, null);
                        }

                        btnEscena.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                                alert.setTitle("Favorito");
                                alert.setMessage("Desea cambiar el estado de favorito de este dispositivo?");

                                alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // procesar receives the row's favorite button so the new
                                        // star drawable lands on the row, not on the dialog, which
                                        // has already been dismissed.
                                        procesar(item.getcvId(), favoBtnDim);

                                        dialog.cancel();

                                        mBase nuevo = new mBase();
                                        updateResults(_perInfoList);
                                        if (item.getfav()) {
                                            nuevo.rearmar("+","TODOS", _perInfoList, _Context, _tmpMQTT);
                                        } else
                                        {
                                            nuevo.rearmar("+","FAVORITOS", _perInfoList, _Context, _tmpMQTT);
                                        }

                                    }
                                });

                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();

                                    }
                                });
                                AlertDialog alertDialog = alert.create();

                                alertDialog.show();

                            }
                        });

                        Button btnCancelar = dialog.findViewById(R.id.btnCancelar);

                        btnCancelar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                            }

                        });

                        dialog.show();

                    }

                });

                // The dimmer's on/off button sends the opposite of the current press state with
                // the stored level: press true sends "0", level, timestamp and _devID, press false
                // sends "1". It does not consult the lock flag, unlike btnX and the plain device
                // button.
                btnDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String comando;
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");

                        if (item.getpress()) {
                            comando = "0" + String.format("%2d", item.getdimmer()) + dateformat.format(new Date()) + _devID;

                            if (item.remoto.length() > 0) {
                                _tmpMQTT.send("cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd", comando);
                            } else {
                                _tmpMQTT.send("cvONOFF/" + _devID + "/" + item.getcvId() + "/cmd", comando);
                            }
                        } else {
                            comando = "1" + String.format("%2d", item.getdimmer()) + dateformat.format(new Date()) + _devID;

                            if (item.remoto.length() > 0) {
                                _tmpMQTT.send("cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd", comando);
                            } else {
                                _tmpMQTT.send("cvONOFF/" + _devID + "/" + item.getcvId() + "/cmd", comando);
                            }
                        }

                    }

                });

                tmrBtnDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Bit value 2 of getpermisos allows timer editing. The owner and cvId are
                        // stored under "xTmr" and "UltimoT" is cleared before baseTimer starts.
                        if ((item.getpermisos()&2)==2) {

                            String remoto = item.getremoto();
                            if (remoto == null||remoto.length()==0)
                            {remoto=_devID+"/";}
                            else
                            {remoto=remoto+"/";}
                            // Example: remoto empty, _devID "D1" and cvId "C9" store "D1/C9";
                            // remoto "R5" stores "R5/C9".
                            leeini.saveset("xTmr",remoto+item.getcvId(), _Context);

                            leeini.saveset("UltimoT", "", _Context.getBaseContext());

                            Intent nextScreen = new Intent(_Context.getBaseContext(), baseTimer.class);

                            _Context.startActivity(nextScreen);
                            _Context.finish();
                        }
                        else
                        {

                            Toast toast = Toast.makeText(_Context.getBaseContext(), "No tiene permisos para configurar Timers.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }

                    }

                });

                eraseBtnDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Borrar");
                        alert.setMessage("Desea borrar el dispositivo?");
                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Same delete sequence as the other device rows: remove, clear
                                // H<cvId>, notify a remote owner with "Q3" plus the stored devID,
                                // then restart mBase.
                                leeini.borrardispo(_Context, item.getcvId());
                                leeini.saveset("H" + item.getcvId(), "", _Context);
                                dialog.cancel();
                                if (item.remoto.length() > 0) {
                                    String comando = "Q3";
                                    String r1 = leeini.retrieveset("devID", _Context);
                                    comando = comando + r1;
                                    String remResp = "cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd";
                                    _tmpMQTT.send(remResp, comando);

                                }

                                Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);

                                _Context.startActivity(nextScreen);
                                _Context.finish();

                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();

                    }

                });

                configBtnDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Configuration opens only for devices with no remote owner; a non-empty
                        // getremoto shows a toast instead, and config08 gets the cvId under
                        // "dispID".
                        String remoto = item.getremoto();
                        if (remoto == null || remoto.length() ==0) {
                            Bundle bundle = new Bundle();

                            Intent nextScreen = new Intent(_Context.getBaseContext(), config08.class);
                            bundle.putString("dispID", item.getcvId());
                            nextScreen.putExtras(bundle);
                            _Context.startActivity(nextScreen);
                            _Context.finish();
                        }
                        else
                        {

                            Toast toast = Toast.makeText(_Context, "No tiene permisos para configurar el dispositivo.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }
                    }

                });

                histBtnDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // History follows the same rule: only devices without a remote owner open
                        // the history screen, which receives the cvId under "dispID".
                        String remoto = item.getremoto();
                        if (remoto == null || remoto.length() ==0) {
                            Bundle bundle = new Bundle();   // parametros para la proxima activity

                            Intent nextScreen = new Intent(_Context.getBaseContext(), history.class);
                            bundle.putString("dispID", item.getcvId());
                            nextScreen.putExtras(bundle);
                            _Context.startActivity(nextScreen);
                            _Context.finish();
                        }
                        else {
                            Toast toast = Toast.makeText(_Context, "Solo el propietario puede acceder al historial.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    }

                });

                favoBtnDim.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Favorito");
                        alert.setMessage("Desea cambiar el estado de favorito de este dispositivo?");
                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                procesar(item.getcvId(), favoBtnDim);

                                dialog.cancel();

                                mBase nuevo = new mBase();
                                updateResults(_perInfoList);
                                if (item.getfav()) {
                                    nuevo.rearmar("+","TODOS", _perInfoList, _Context, _tmpMQTT);
                                } else
                                {
                                    nuevo.rearmar("+","FAVORITOS", _perInfoList, _Context, _tmpMQTT);
                                }

                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();

                    }

                });

                break;
            }

            case 5:
            case 6:
            case 0:

                // This branch serves tipoAdapter 5, 6 and 0, so tipod 2 and 3 (which were routed
                // to 5 and 6) end up in the default layout here.
                Log.i(TAG, "tipoD1:" + item.getname() + "," + Integer.toString(item.gettipod()));
                // Unlike the other branches, this one inflates a new view on every call and never
                // reuses convertView. Example: tipod 1 inflates custerm, 5 and 6 cuslistcon, 7
                // cuslistdimmer, anything else custlistitem.
                switch (item.gettipod()) {

                    case 1: //termostato

                        rowView = _Context.getLayoutInflater().inflate(R.layout.custerm, parent, false);
                        break;

                    case 5:

                        rowView = _Context.getLayoutInflater().inflate(R.layout.cuslistcon, parent, false);
                        break;

                    case 6:

                        rowView = _Context.getLayoutInflater().inflate(R.layout.cuslistcon, parent, false);
                        break;

                    case 7:


                        rowView = _Context.getLayoutInflater().inflate(R.layout.cuslistdimmer, parent, false);
                        break;


                    default:
                        rowView = _Context.getLayoutInflater().inflate(R.layout.custlistitem, parent, false);


                }


                TextView textName1 = rowView.findViewById(R.id.textName);
                TextView textAge1 = rowView.findViewById(R.id.textAge);
                ImageView IMG11 = rowView.findViewById(R.id.IMG1);
                ImageButton btn1 = rowView.findViewById(R.id.myButton);
                ImageButton eraseBtn1 = rowView.findViewById(R.id.eraseBtn);
                ImageButton configBtn1 = rowView.findViewById(R.id.configBtn);
                ImageButton histBtn1 = rowView.findViewById(R.id.histBtn);
                ImageButton lockBtn1 = rowView.findViewById(R.id.lockBtn);
                ImageButton favoBtn1 = rowView.findViewById(R.id.favoBtn);
                ImageButton tmrBtn1 = rowView.findViewById(R.id.tmrBtn);
                ImageButton bi1 = rowView.findViewById(R.id.bi);


                // Only tipoD 1 rows show a temperature. A live value from gettemperatura wins;
                // otherwise the value retrieveset returns for <cvId>TT is used, and with neither
                // only "ºC" is shown.
                if (item.tipoD == 1) {
                    TextView txtTmp = rowView.findViewById(R.id.txtTerm);
                    if (item.gettemperatura() != null) {
                        // The value must parse as a float or getView throws. It is rounded to one
                        // decimal with the default locale, so "21.36" shows as 21.4ºC, or 21,4ºC
                        // where the comma is the decimal mark.
                        txtTmp.setText(String.format("%.1f", Float.parseFloat(item.gettemperatura())) + "ºC");
                    } else {
                        String mTmp = leeini.retrieveset(item.getcvId() + "TT", _Context);
                        if (mTmp != null && mTmp.length() != 0) {
                            txtTmp.setText(String.format("%.1f", Float.parseFloat(mTmp)) + "ºC");
                        } else {
                            txtTmp.setText("ºC");
                        }
                    }
                }

                RelativeLayout RL11 = rowView.findViewById(R.id.RL1); //con esto se cambio de color el ID =R.id.RL1
                RL11.setBackgroundColor(Color.parseColor(item.bgC));


                textName1.setText(item.getname(), TextView.BufferType.NORMAL);

                String dt2 = leeini.procHora(item.age);
                textAge1.setText(dt2, TextView.BufferType.NORMAL);


                // tipod 6 always shows drawable i20; every other tipod uses "i" plus imageID, as
                // in the one-button row.
                if (item.gettipod() == 6) {
                    IMG11.setImageResource(_Context.getResources().getIdentifier("i20", "drawable", _Context.getPackageName()));
                } else {
                    String nombreimg = "i" + item.imageID;
                    IMG11.setImageResource(_Context.getResources().getIdentifier(nombreimg, "drawable", _Context.getPackageName()));
                }

                //definir el estado del botón

                String nombreimg1 = "b" + item.btn;

                btn1.setImageResource(_Context.getResources().getIdentifier(nombreimg1, "drawable", _Context.getPackageName()));


                String nombreimg2 = "tmr";
                String timers = item.gettimers();
                if (timers == null || timers.length() == 0)
                    timers = "0";

                if (timers.equals("0")) {
                    nombreimg2 = "tmr" + "1";
                } else {
                    nombreimg2 = "tmr" + "1b";
                }

                tmrBtn1.setImageResource(_Context.getResources().getIdentifier(nombreimg2, "drawable", _Context.getPackageName()));


                if (item.fav)
                {
                    favoBtn1.setImageResource(_Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName()));
                } else {
                    favoBtn1.setImageResource(_Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName()));
                }

                if (item.btn == GlobalVariables.imgOff) {
                    item.setpress(false);
                } else {
                    item.setpress(true);
                }

                // The position tag lets code holding only the view find the row it belongs to.
                btn1.setTag(position);


                // Same lock lookup as in the dimmer row: a missing or empty ZZ<cvId> value counts
                // as "0" and selects the lockoff drawable.
                String llaveBloq = "ZZ" + item.getcvId(); // Bloqueo
                String linea5 = leeini.retrieveset(llaveBloq, _Context);
                if (linea5 == null || linea5.length() == 0) {
                    linea5 = "0";
                }


                if (linea5.compareTo("0") == 0) {
                    lockBtn1.setImageResource(_Context.getResources().getIdentifier("lockoff", "drawable", _Context.getPackageName()));
                } else {
                    lockBtn1.setImageResource(_Context.getResources().getIdentifier("lockon", "drawable", _Context.getPackageName()));
                }


                tmrBtn1.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] location1 = new int[2];

                        btn1.getLocationOnScreen(location1);


                        // Se obtiene las coordenadas x e y del view mediante la función getlocationOnScreen.
                        int btnX = location1[0];
                        int btnY = location1[1];
                        int[] location2 = new int[2];

                        tmrBtn1.getLocationOnScreen(location2);


                        // Se obtiene las coordenadas x e y del view mediante la función getlocationOnScreen.
                        int tmrX = location2[0];
                        int tmrY = location2[1];


                    }


                });


                lockBtn1.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] location2 = new int[2];

                        lockBtn1.getLocationOnScreen(location2);


                        // Se obtiene las coordenadas x e y del view mediante la función getlocationOnScreen.
                        int fBtn = location2[0];
                        int fBtn2 = location2[1];
                        int[] location3 = new int[2];

                        tmrBtn1.getLocationOnScreen(location3);


                        // Se obtiene las coordenadas x e y del view mediante la función getlocationOnScreen.
                        int tmrX = location3[0];
                        int tmrY = location3[1];

                        // When the timer button reaches into the lock button's horizontal space,
                        // the lock button is removed from layout, the bi button appears, and the
                        // favorite button turns invisible while keeping its space, so lock and
                        // favorite are then reached through the bi dialog.
                        if (!isViewOverlapping(tmrBtn1, lockBtn1)) {

                        } else {
                            lockBtn1.setVisibility(View.GONE);
                            bi1.setVisibility(View.VISIBLE);
                            favoBtn1.setVisibility(View.INVISIBLE);
                            // Las vistas se superponen entre sí en algún lugar.
                        }

                    }


                });


                // Same action dialog as the dimmer row's bi button, acting on this row's favoBtn1
                // and the ZZ<cvId> lock value.
                bi1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Dialog dialog = new Dialog(v.getContext());
                        dialog.setContentView(R.layout.cusdialog2);
                        dialog.setTitle("Acción");
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                        Button btnD = dialog.findViewById(R.id.btnDispo);


                        String llaveBloq = "ZZ" + item.getcvId(); // Bloqueo
                        String linea5 = leeini.retrieveset(llaveBloq, _Context);

                        if (linea5 == null || linea5.length() == 0) {
                            linea5 = "0";
                        }


                        if (linea5.compareTo("0") == 0) {

                            btnD.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.lockoffx), null, null, null);
                        } else {
                            btnD.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.lockonx), null, null, null);
                        }


                        btnD.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                AlertDialog.Builder alert = new AlertDialog.Builder(_Context);


                                String llaveBloq = "ZZ" + item.getcvId(); // Bloqueo
                                String linea5 = leeini.retrieveset(llaveBloq, _Context);

                                if (linea5 == null || linea5.length() == 0) {
                                    linea5 = "0";
                                }


                                if (linea5.compareTo("0") == 0) {
                                    alert.setMessage("Desea bloquear este dispositivo?");
                                } else {
                                    alert.setMessage("Desea desbloquear este dispositivo?");
                                }


                                alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The stored value is read again at confirmation, so the
                                        // toggle is based on what is stored now, not on what was
                                        // shown when the dialog opened.
                                        String llaveBloq = "ZZ" + item.getcvId(); // Bloqueo


                                        String linea5 = leeini.retrieveset(llaveBloq, _Context);

                                        if (linea5 == null || linea5.length() == 0) {
                                            linea5 = "0";
                                        }


                                        if (linea5.compareTo("0") == 0) {
                                            leeini.saveset(llaveBloq, "1", _Context);
                                        } else {
                                            leeini.saveset(llaveBloq, "0", _Context);

                                        }


                                        dialog.cancel();

                                        Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);

                                        _Context.startActivity(nextScreen);
                                        _Context.finish();
                                    }
                                });

                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();


                                    }
                                });
                                AlertDialog alertDialog = alert.create();

                                alertDialog.show();

                            }
                        });


                        Button btnEscena = dialog.findViewById(R.id.btnEscena);

                        if (item.fav) {
                            btnEscena.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.star1x), null, null, null);
                        } else {
                            btnEscena.setCompoundDrawablesWithIntrinsicBounds(_Context.getResources().getDrawable(R.drawable.starx), null, null, null);
                        }


                        btnEscena.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                                alert.setTitle("Favorito");
                                alert.setMessage("Desea cambiar el estado de favorito de este dispositivo?");

                                alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                        // The star update targets favoBtn1 even though that button
                                        // may be invisible after the overlap check.
                                        procesar(item.getcvId(), favoBtn1);


                                        dialog.cancel();

                                        mBase nuevo = new mBase();
                                        updateResults(_perInfoList);
                                        if (item.getfav()) {
                                            nuevo.rearmar("+","TODOS", _perInfoList, _Context, _tmpMQTT);
                                        } else
                                        {
                                            nuevo.rearmar("+","FAVORITOS", _perInfoList, _Context, _tmpMQTT);
                                        }


                                    }
                                });

                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();

                                    }
                                });
                                AlertDialog alertDialog = alert.create();

                                alertDialog.show();

                            }
                        });

                        Button btnCancelar = dialog.findViewById(R.id.btnCancelar);

                        btnCancelar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                            }


                        });

                        dialog.show();


                    }

                });


                // A stored lock of "1" blocks sending. Otherwise the command is the opposite of
                // the press state: press true sends "0", the timestamp and _devID, press false
                // sends "1". Unlike the dimmer command, no level is included.
                btn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String llave2 = "ZZ" + item.getcvId();

                        String bloqueo = leeini.retrieveset(llave2, _Context);

                        String comando = "0";
                        if (bloqueo == null || bloqueo.length() == 0) {

                            bloqueo = "0";
                        }

                        if (bloqueo.compareTo("1") == 0) {

                            Toast toast = Toast.makeText(_Context.getBaseContext(), "Tenés que desbloquear el dispositivo para usarlo.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else {

                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");


                            if (item.getpress()) {
                                comando = "0" + dateformat.format(new Date()) + _devID;
                                // remResp is built before the remoto check; when remoto is empty
                                // the path with _devID is used instead.
                                String remResp = "cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd";

                                if (item.remoto.length() > 0) {
                                    _tmpMQTT.send(remResp, comando);
                                } else {
                                    _tmpMQTT.send("cvONOFF/" + _devID + "/" + item.getcvId() + "/cmd", comando);
                                }
                            } else {
                                comando = "1" + dateformat.format(new Date()) + _devID;
                                String remResp = "cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd";

                                if (item.remoto.length() > 0) {
                                    _tmpMQTT.send(remResp, comando);
                                } else {
                                    _tmpMQTT.send("cvONOFF/" + _devID + "/" + item.getcvId() + "/cmd", comando);
                                }


                            }

                        }


                    }

                });


                tmrBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same timer gate as the dimmer row, but this branch also stores the row's
                        // tipod under "tipoD" alongside "xTmr".
                        if ((item.getpermisos()&2)==2) {

                            String remoto = item.getremoto();
                            if (remoto == null||remoto.length()==0)
                            {remoto=_devID+"/";}
                            else
                            {remoto=remoto+"/";}
                            leeini.saveset("xTmr",remoto+item.getcvId(), _Context);
                            leeini.saveset("tipoD",Integer.toString(item.gettipod()), _Context);

                            leeini.saveset("UltimoT", "", _Context.getBaseContext());

                            Intent nextScreen = new Intent(_Context.getBaseContext(), baseTimer.class);

                            _Context.startActivity(nextScreen);
                            _Context.finish();
                        }
                        else
                        {

                            Toast toast = Toast.makeText(_Context.getBaseContext(), "No tiene permisos para configurar Timers.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }

                    }


                });


                eraseBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Borrar");
                        alert.setMessage("Desea borrar el dispositivo?");
                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Same delete sequence as the other device rows, ending with a
                                // full rebuild through mBase.
                                leeini.borrardispo(_Context, item.getcvId());
                                leeini.saveset("H" + item.getcvId(), "", _Context);
                                dialog.cancel();
                                if (item.remoto.length() > 0) {
                                    String comando = "Q3";
                                    String r1 = leeini.retrieveset("devID", _Context);
                                    comando = comando + r1;
                                    String remResp = "cvONOFF/" + item.remoto + "/" + item.getcvId() + "/cmd";
                                    _tmpMQTT.send(remResp, comando);

                                }

                                Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);


                                _Context.startActivity(nextScreen);
                                _Context.finish();

                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();


                    }

                });

                configBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Configuration is only for local devices; config08 receives the cvId
                        // under "dispID".
                        String remoto = item.getremoto();
                        if (remoto == null || remoto.length() ==0) {
                            Bundle bundle = new Bundle();

                            Intent nextScreen = new Intent(_Context.getBaseContext(), config08.class);
                            // Send data to next screen
                            bundle.putString("dispID", item.getcvId());
                            nextScreen.putExtras(bundle);
                            _Context.startActivity(nextScreen);
                            _Context.finish();
                        }
                        else
                        {

                            Toast toast = Toast.makeText(_Context, "No tiene permisos para configurar el dispositivo.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();


                        }
                    }

                });

                histBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // History opens only when getremoto is null or empty; shared devices get a
                        // toast instead.
                        String remoto = item.getremoto();
                        if (remoto == null || remoto.length() ==0) {
                            Bundle bundle = new Bundle();   // parametros para la proxima activity

                            Intent nextScreen = new Intent(_Context.getBaseContext(), history.class);
                            // Send data to next screen
                            bundle.putString("dispID", item.getcvId());
                            nextScreen.putExtras(bundle);
                            _Context.startActivity(nextScreen);
                            _Context.finish();
                        }
                        else {
                            Toast toast = Toast.makeText(_Context, "Solo el propietario puede acceder al historial.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    }

                });


                lockBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Bloqueo");


                        // The dialog message is chosen from the lock value at click time, and the
                        // confirm handler toggles the value it reads again.
                        String llaveBloq = "ZZ" + item.getcvId(); // Bloqueo
                        String linea5 = leeini.retrieveset(llaveBloq, _Context);

                        if (linea5 == null || linea5.length() == 0) {
                            linea5 = "0";
                        }


                        if (linea5.compareTo("0") == 0) {
                            alert.setMessage("Desea bloquear este dispositivo?");
                        } else {
                            alert.setMessage("Desea desbloquear este dispositivo?");
                        }


                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String llaveBloq = "ZZ" + item.getcvId(); // Bloqueo


                                String linea5 = leeini.retrieveset(llaveBloq, _Context);

                                if (linea5 == null || linea5.length() == 0) {
                                    linea5 = "0";
                                }


                                if (linea5.compareTo("0") == 0) {
                                    leeini.saveset(llaveBloq, "1", _Context);
                                } else {
                                    leeini.saveset(llaveBloq, "0", _Context);

                                }


                                dialog.cancel();

                                Intent nextScreen = new Intent(_Context.getBaseContext(), mBase.class);

                                _Context.startActivity(nextScreen);
                                _Context.finish();
                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();
                    }

                });


                favoBtn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(_Context);
                        alert.setTitle("Favorito");
                        alert.setMessage("Desea cambiar el estado de favorito de este dispositivo?");
                        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // procesar finds the devNN slot containing this cvId, flips its
                                // favorite prefix and sets the star drawable before the list is
                                // refreshed and rebuilt.
                                procesar(item.getcvId(), favoBtn1);


                                dialog.cancel();

                                mBase nuevo = new mBase();
                                updateResults(_perInfoList);
                                if (item.getfav()) {
                                    nuevo.rearmar("+","TODOS", _perInfoList, _Context, _tmpMQTT);
                                } else
                                {
                                    nuevo.rearmar("+","FAVORITOS", _perInfoList, _Context, _tmpMQTT);
                                }

                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });
                        AlertDialog alertDialog = alert.create();

                        alertDialog.show();


                    }

                });

                break;


        }

        return rowView;

    }

    /**
     * Deletes the scene stored in slot devNN, where NN is taken from characters 3 and 4 of
     * elemento, then moves later scene entries back into the freed slots. Any exception, such as
     * elemento shorter than five characters or not numeric there, is swallowed and leaves the
     * stored slots as they were at that point.
     */
    private void borrarEsc(String elemento) {


        try {
            String prefijo;
            Integer tmp1;
            tmp1 = -1;
           // Example: "dev07" gives "07", so slot 7 is the one cleared.
           String textoPosic=elemento.substring(3, 5);


            // A parsed value of -1 or lower leaves tmp1 at -1, so nothing is deleted; for example
            // "-1" in those two characters parses to -1 and fails the test.
            if (Integer.parseInt(textoPosic)>-1) {
                tmp1=Integer.parseInt(textoPosic);
            }

            if (tmp1 > -1) {

                 // Slot keys are "dev" plus a two-digit number, so slot 7 is dev07 and the loop
                 // below stops at dev99.
                 leeini.saveset("dev"+String.format("%02d", tmp1), "", _Context);
                int libre = tmp1;
                tmp1++;
                // corre hacia atrás las entradas siguientes
                for (int i=tmp1; i < 100; i++) {

                    String llave2 = "dev"+String.format("%02d", i);

                    String entrada = leeini.retrieveset(llave2, _Context);
                    // The shift stops at the first empty slot or at dev99. Only entries starting
                    // with "X" are moved, each into the last slot left empty.
                    if (entrada == null || entrada.length() == 0)
                    {
                        break;
                    }
                    else
                    {
                       prefijo=entrada.substring(0,1);
                       if (prefijo.equals("X"))
                       {
                           leeini.saveset("dev"+String.format("%02d", libre), entrada, _Context);
                           leeini.saveset("dev"+String.format("%02d", i), "", _Context);
                           libre = i;

                       }

                    }

                }
            }


        } catch(Exception ex){
        }



    }

    /**
     * Swaps in the new list and tells the list view to re-query getCount and getView, so each
     * visible row is redrawn from the new data.
     */
    public void updateResults(List<PersInfo> results) {
        _perInfoList = results;

        notifyDataSetChanged();
    }


    /**
     * Toggles a scene's favorite prefix in the value stored under key and sets the star drawable
     * to match. Example: "X3..." becomes "X4..." with drawable star; any other prefix becomes
     * "X3..." with drawable star1. The value must be non-null and at least two characters long, or
     * substring throws.
     */
    private void favEsce(String key,ImageButton favoBtn) {
        String entrada = leeini.retrieveset(key, _Context);

        String nuevoValor;

        if (entrada.substring(0,2).equals("X3")) {
            nuevoValor = "X4" + entrada.substring(2);
            favoBtn.setImageResource(_Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName()));

        } else {

            nuevoValor = "X3" + entrada.substring(2);
            favoBtn.setImageResource(_Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName()));

        }

        leeini.saveset(key, nuevoValor, _Context);


    }

    /**
     * The density is cast to int before multiplying, so a density of 2.75 and a margin of 10 give
     * 20, not 27.
     */
    private int marginInDp(int margin,Context ctx)
    {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) density * margin;
    }




    /**
     * Scans slots dev00 to dev99 for the first entry that starts with "X" and contains mac
     * anywhere in its text, flips its favorite prefix, sets the star drawable on favoBtn and saves
     * the new value. When no slot matches, nothing is written and the icon is left unchanged.
     */
    private void procesar(String mac,ImageButton favoBtn) {

        int  InlCont;
        InlCont = 0;

        while (InlCont < 100) {
            String llave5 = "dev" + String.format("%02d", InlCont);
            String entrada = leeini.retrieveset(llave5, _Context);
            // Missing or empty slots are read as "111", so they never match the "X" prefix and are
            // skipped.
            if (entrada == null || !(entrada instanceof String) || entrada.length() == 0) {
                entrada = "111";
            }

            if (entrada.substring(0, 1).equals("X")) {
                if (entrada.indexOf(mac) > -1)
                {
                    int vr=-1;

                    // The second character of the prefix selects the toggle: X0 and X1 swap with
                    // each other, as do X3 and X4.
                    switch (entrada.substring(0, 2)) {
                        case "X0":
                            vr = 0;
                            break;
                        case "X1":
                            vr = 1;
                            break;
                        case "X3":
                            vr = 2;
                            break;
                        case "X4":
                            vr = 3;
                            break;

                    }

                    String nuevoValor;
                    int IMGIDx;
                    // alterna el prefijo de favorito
                    switch (vr) {
                        // Example: "X0abc" becomes "X1abc" with drawable star1, "X1abc" becomes
                        // "X0abc" with star; "X3abc" becomes "X4abc" with star, and "X4abc"
                        // becomes "X3abc" with star1.
                        case 0:

                            nuevoValor = "X1" + entrada.substring(2);
                            IMGIDx = _Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName());

                            break;
                        case 1:

                            nuevoValor = "X0" + entrada.substring(2);
                            IMGIDx = _Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName());

                            break;

                        case 2:
                            nuevoValor = "X4" + entrada.substring(2);
                            IMGIDx = _Context.getResources().getIdentifier("star", "drawable", _Context.getPackageName());

                            break;

                        case 3:

                            nuevoValor = "X3" + entrada.substring(2);
                            IMGIDx = _Context.getResources().getIdentifier("star1", "drawable", _Context.getPackageName());

                            break;

                        // Any other prefix after "X", such as "X2", keeps the entry as it was and
                        // passes resource id 0 to setImageResource.
                        default:
                            nuevoValor=entrada;
                            IMGIDx=0;
                    }

                    favoBtn.setImageResource(IMGIDx);
                    leeini.saveset(llave5, nuevoValor, _Context);

                    // Returns after the first matching slot, so at most one entry is changed per
                    // call.
                    return;

                }


            }

            InlCont = InlCont + 1;

        }
    }

    /**
     * Checks only the horizontal axis: the views count as overlapping when the right edge of
     * firstView, its screen x plus its width, reaches the screen x of secondView's left edge.
     * Example: firstView at x 100 with width 60 ends at 160, so a secondView at x 150 gives true.
     */
    private boolean isViewOverlapping(View firstView, View secondView) {
        final int[] location = new int[2];
        // The measure call does not change getWidth, which still reports the width from the last
        // layout pass.
        firstView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int[] location2 = new int[2];
        firstView.getLocationOnScreen(location);
        secondView.getLocationOnScreen(location2);
        final int rightViewPosition = location[0] + firstView.getWidth();
        final int upperViewLocation = location2[0];
        // Either value being exactly 0, as with views not placed on screen yet, makes the result
        // false.
        return rightViewPosition >= upperViewLocation && rightViewPosition != 0 && upperViewLocation != 0;

    }


}
