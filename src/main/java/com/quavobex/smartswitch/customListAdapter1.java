/*
 * Feeds a list view from a list of PersInfo rows, where each row's tipo picks one of five layouts:
 * a switchable device, a group separator, a device shown without a connection, a scene, or a group
 * header. Device and scene rows turn switches on or off by sending HTTP GET requests to an IP
 * looked up in settings read through leeini, on a background EnviaComando task whose reply is
 * ignored. Lock flags, favorite markers and scene entries are kept as strings in those settings.
 * The lock flag sits under "ZZ" plus the device id, and favorites and scenes use numbered "dev"
 * slots whose first two characters carry the favorite state. Deleting, locking and opening other
 * screens start a new activity and finish the current one, so the next screen builds its own list
 * from storage. Favorite and group-collapse changes instead pass the shared list to mBase1.rearmar
 * and redraw it through updateResults.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class customListAdapter1 extends BaseAdapter {

    /**
     * Rows shown by the adapter. getCount and getView read it directly, so it must not be null,
     * and updateResults replaces it.
     */
    List<PersInfo> _perInfoList = null;
    /**
     * Activity used to inflate rows, resolve drawables, read and write settings, show dialogs and
     * start other screens. Several handlers call finish on it.
     */
    Activity _Context = null;
    private static final String TAG = "customListAdapter";
    String _devID=null;
    String xNombre="";

    /**
     * The list is kept by reference, not copied, so later changes to it show up the next time
     * notifyDataSetChanged runs.
     */
    public customListAdapter1(Activity context, List<PersInfo> perInfoList,String dev) {
        _Context = context;
        _perInfoList=perInfoList;
        _devID=dev;
    }

    @Override
    public int getCount() {
        // Throws if the list passed to the constructor or to updateResults was null.
        return _perInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the PersInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so they are not stable when the list is rebuilt or reordered.
        return position;
    }
//--------------------------------------------------------------------------------------
    // IP stored for the first device entry that contains cvID, or "" if none
    private String tIP(String cvID){
        // rt stays -1 unless a slot matches, and -1 makes the method return "".
        int rt=-1;
        int Len=100;
        // Slots are named dev00 to dev99. The scan stops at the first null or empty slot, so
        // entries after a gap are never searched.
        for(int i=0;i<Len;i++)
        {
            String tmp2=leeini.retrieveset("dev" +String.format("%02d", i),_Context);
            if(tmp2 == null) break;
            if(tmp2 instanceof String)
            {
                if(tmp2.length() ==0)  break;
                // The match is a substring test, so the first slot whose text includes cvID
                // anywhere wins.
                if(tmp2.contains(cvID)) { rt=i; break;  }
            }
        }
        String dIP="";
        // The IP sits in the slot with the same two-digit index. For example, a match at dev03
        // reads ip03.
        if(rt >-1) dIP=leeini.retrieveset("ip" + String.format("%02d", rt),_Context);
        return  dIP;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled. Each case reuses convertView only when it is a LinearLayout, and
        // otherwise inflates that case's layout.
        View vi = convertView;
        final PersInfo info = _perInfoList.get(position);
        // tipo 0 is a device, 1 a group separator, 2 a device without a connection, 3 a scene and
        // 4 a group header. Any other value returns convertView unchanged, which may be null.
        switch (info.tipo) {
             case 0:
                if ((vi == null) || (!(vi instanceof LinearLayout)))
                  vi = _Context.getLayoutInflater().inflate(R.layout.custlistitem, parent, false);

                TextView textName = vi.findViewById(R.id.textName);
                TextView textAge = vi.findViewById(R.id.textAge);
                ImageView imgView = vi.findViewById(R.id.IMG1);
                ImageButton imgBTN = vi.findViewById(R.id.myButton);
                ImageButton ebtn = vi.findViewById(R.id.eraseBtn);
                ImageButton cbtn = vi.findViewById(R.id.configBtn);
                ImageButton his = vi.findViewById(R.id.histBtn);
                ImageButton lck = vi.findViewById(R.id.lockBtn);
                ImageButton fav = vi.findViewById(R.id.favoBtn);
                ImageButton tmr = vi.findViewById(R.id.tmrBtn);
                RelativeLayout rl = vi.findViewById(R.id.RL1);
                // Color.parseColor throws IllegalArgumentException when bgC is not a color string
                // it understands, such as "#RRGGBB".
                rl.setBackgroundColor(Color.parseColor(info.bgC));
                textName.setText(info.getname(), TextView.BufferType.NORMAL);
                textAge.setText(leeini.procHora(info.age), TextView.BufferType.NORMAL);
                //-------
                String S = "i" + info.imageID;
                //----------------------------
                // getIdentifier returns 0 when no drawable has this name, and setImageResource(0)
                // leaves the view without an image.
                int resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                imgView.setImageResource(resId);
                // The button drawable name comes from btn, so btn 1 gives "b1". The click handler
                // below switches directly between "b0" and "b1".
                S = "b" + info.btn;
                resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                imgBTN.setImageResource(resId);
                // A null or empty timer string counts as "0" and shows tmr1. Any other value shows
                // tmr1b.
                String ss=info.gettimers(); if( ss == null) ss="0"; if(ss.length()==0) ss="0";
                if( ss.equals("0")) S= "tmr1"; else S= "tmr1b";
                resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                tmr.setImageResource(resId);

                    // A favorite row shows star1, and any other row shows star.
                    if (info.fav) S = "star1";
                    else S = "star";
                    resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                    fav.setImageResource(resId);

                // The pressed state is reset from btn on every bind, and the click handler toggles
                // from this value.
                if (info.btn == GlobalVariables.imgOff) info.setpress(false);
                else info.setpress(true);
                imgBTN.setTag(position);
                //==============
                String Sc = leeini.retrieveset("ZZ" + info.getcvId(),_Context);
                if (Sc == null) Sc = "0";
                if (Sc.length() == 0) Sc = "0";
                if (Sc.compareTo("0") == 0) S = "lockoff";
                else                        S = "lockon";
                resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                lck.setImageResource(resId);
                //=====
                imgBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is read again at click time, so a lock set after this row was
                        // drawn still blocks the switch. Only the exact value "1" blocks it.
                        String Sc = leeini.retrieveset("ZZ" + info.getcvId(),_Context);
                        if (Sc == null) Sc = "0";
                        if (Sc.length() == 0) Sc = "0";
                        if (Sc.compareTo("1") == 0) {
                            Toast toast = Toast.makeText(_Context.getBaseContext(), "Tenés que desbloquear el dispositivo para usarlo.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        else {
                            //-------- L O C A L  L O C A L  L O C A L  L O C A L  L O C A L  L O C A L  L O C A L  L O C A L
                            String miID = leeini.retrieveset("devID", _Context);
                            // If no slot matches, ip is empty and the URL has no host. The request
                            // then fails inside EnviaComando and no message is shown.
                            String ip = tIP(info.getcvId());
                            // The icon and pressed state change before the request is sent and are
                            // not rolled back, so a failed request leaves the row showing the new
                            // state.
                            if (info.getpress()) {
                                Integer imageResource = _Context.getResources().getIdentifier("b0", "drawable", _Context.getPackageName());
                                imgBTN.setImageResource(imageResource);
                                info.setpress(false);
                                // A new EnviaComando is created for each click because an
                                // AsyncTask instance can be executed only once. The local device
                                // id is sent as the origen parameter.
                                new EnviaComando().execute("http://" + ip + "/cmd?state=off&origen="+miID);
                            } else {
                                Integer imageResource = _Context.getResources().getIdentifier("b1", "drawable", _Context.getPackageName());
                                imgBTN.setImageResource(imageResource);
                                info.setpress(true);
                                new EnviaComando().execute("http://" + ip + "/cmd?state=on&origen="+miID);
                            }
                        }                   }
                });
                // Timers are refused on these rows and only a message is shown.
                tmr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast toast = Toast.makeText(_Context.getBaseContext(), "No tenes acceso a los Timers en modo Local.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                // Deleting asks for confirmation first. On "Si" the device is removed through
                // leeini.borrardispo, its history entry under "H" plus cvId is set to an empty
                // string, and mBase1 is started while this activity finishes, so the list is
                // rebuilt from storage.
                ebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
                        builder.setTitle("Borrar");
                        builder.setMessage("Desea borrar el dispositivo?");
                        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                leeini.borrardispo(_Context, info.getcvId());
                                leeini.saveset("H" + info.getcvId(), "", _Context); //BORRA su historia
                                dialog.cancel();
                                Intent intent = new Intent(_Context.getBaseContext(), mBase1.class);
                                _Context.startActivity(intent);
                                _Context.finish();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }
                });
                // Configuration is refused on these rows and only a message is shown.
                cbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast toast = Toast.makeText(_Context.getBaseContext(), "No tenes acceso a la Configuración en modo Local.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                his.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // A non-empty remoto value blocks the history screen with a message.
                            // Null or empty lets it open.
                            String ss=info.getremoto();
                        if (ss != null)
                         {
                           if (ss.length() !=0) {
                                Toast toast = Toast.makeText(_Context, "Solo el propietario puede acceder al historial.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            }
                         }
                        // The history screen receives the device id under the "dispID" extra, and
                        // this activity finishes.
                        Bundle extras = new Bundle();
                        Intent intent = new Intent(_Context.getBaseContext(), history.class);
                        extras.putString("dispID", info.getcvId());
                        intent.putExtras(extras);
                        _Context.startActivity(intent);
                        _Context.finish();
                    }
                });
                lck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog text is chosen from the flag's current value: unlocked offers
                        // to lock, and anything else offers to unlock.
                        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
                        builder.setTitle("Bloqueo");
                        String Sc = leeini.retrieveset("ZZ" + info.getcvId(),_Context);
                        if (Sc == null) Sc = "0";
                        if (Sc.length() == 0) Sc = "0";
                        if (Sc.compareTo("0") == 0)
                            builder.setMessage("Desea bloquear este dispositivo?");
                        else
                          builder.setMessage("Desea desbloquear este dispositivo?");
                        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The flag is read again when the user confirms and is toggled between
                            // "1" and "0". A null or empty flag counts as unlocked, so the first
                            // confirm writes "1". mBase is then started so that the lock icon is
                            // redrawn.
                            String Sc = leeini.retrieveset("ZZ" + info.getcvId(),_Context);
                            if (Sc == null) Sc = "0";
                            if (Sc.length() == 0) Sc = "0";
                            if (Sc.compareTo("0") == 0)
                              leeini.saveset("ZZ" + info.getcvId(), "1",_Context); //BLOQUEA para que no pueda prender el switch
                            else
                              leeini.saveset("ZZ" + info.getcvId(), "0",_Context); //DESBLOQUEA para que pueda prender el switch
                            dialog.cancel();
                            Intent intent = new Intent(_Context.getBaseContext(), mBase.class);
                            _Context.startActivity(intent);
                            _Context.finish();

                        }
                    });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                        builder.create().show();

                    }
                });
                fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
                        builder.setTitle("Favorito");
                        builder.setMessage("Desea cambiar el estado de favorito de este dispositivo?");
                        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // procesar flips the favorite prefix of the first stored slot that
                                // mentions this device and updates the star icon.
                                procesar(info.getcvId(),fav);

                                dialog.cancel();
                                mBase1 mb=new mBase1();
                                updateResults(_perInfoList);
                                if(info.getfav()) mb.rearmar("+", "TODOS", _perInfoList,_Context);
                                else              mb.rearmar("+", "FAVORITOS", _perInfoList,_Context);

                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                        builder.create().show();

                    }
                });


                break;
            case 1:  //---- * * * * * * * * * * * * * SEPARADOR DE GRUPO *********************
                // Separator rows show age as stored, with no time formatting. Its value "+" or "-"
                // doubles as an expand or collapse marker for the group.
                if ((vi == null) || (!(vi instanceof LinearLayout)))
                    vi = _Context.getLayoutInflater().inflate(R.layout.cussep, parent, false);
                TextView textNameSep = vi.findViewById(R.id.textName);
                TextView textAgeSep = vi.findViewById(R.id.textAge);
                textNameSep.setText(info.getname(), TextView.BufferType.NORMAL);
                textAgeSep.setText(info.age, TextView.BufferType.NORMAL);
                RelativeLayout C1 = vi.findViewById(R.id.cusSep1);
                C1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking flips the marker and passes the old one to rearmar with the
                        // group id. For example, an age of "+" becomes "-" and rearmar receives
                        // "+". Any other age means the group has no devices, and only a message is
                        // shown.
                        if(info.getage().equals("+"))
                        {
                            info.setage("-");
                            mBase1 m1=new mBase1();
                            m1.rearmar("+", info.getcvId(), _perInfoList,_Context);
                            updateResults(_perInfoList);

                        }
                        else if(info.getage().equals("-"))
                        {
                            info.setage("+");
                            mBase1 m1=new mBase1();
                            m1.rearmar("-", info.getcvId(), _perInfoList,_Context);
                            updateResults(_perInfoList);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(_Context, "No hay dispositivos en este grupo", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                break;
            case 2:   //---- * * * * * * * NEW LOCAL NEW LOCAL NEW LOCAL NEW LOCAL * * * * * **************
                if ((vi == null) || (!(vi instanceof LinearLayout)))
                    vi = _Context.getLayoutInflater().inflate(R.layout.cuslno, parent, false);
                textName = vi.findViewById(R.id.textName);
                imgView = vi.findViewById(R.id.IMG1);
                ImageButton lnoBtn = vi.findViewById(R.id.myButton);
                ebtn = vi.findViewById(R.id.eraseBtn);
                cbtn = vi.findViewById(R.id.configBtn);
                textName.setText(info.getname(), TextView.BufferType.NORMAL);
                  S = "i" + info.imageID;
                resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                imgView.setImageResource(resId);
                lnoBtn.setTag(position);
                // This button only shows a message; no reconnect request is sent from here.
                lnoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int ctodo=info.remoto.length();
                        Toast toast = Toast.makeText(_Context, "Reconectando...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();


                    }
                });
                // This is the same delete flow as on device rows: confirm, remove the device,
                // clear its history, then restart mBase1 and finish.
                ebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
                        builder.setTitle("Borrar");
                        builder.setMessage("Desea borrar el dispositivo?");
                        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                leeini.borrardispo(_Context, info.getcvId());
                                leeini.saveset("H" + info.getcvId(), "", _Context); //historia
                                dialog.cancel();
                                Intent intent = new Intent(_Context.getBaseContext(), mBase1.class);
                                _Context.startActivity(intent);
                                _Context.finish();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                        builder.create().show();
                    }
                });
                // Configuration needs a connection, so only a message is shown.
                cbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast toast = Toast.makeText(_Context, "Debe estar conectado", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                 });
                //-------------------------------------------
                break;
            case 3:  //---- * * * * * * * NEW ESCENA  NEW ESCENA  NEW ESCENA  NEW ESCENA  NEW ESCENA * *
                if ((vi == null) || (!(vi instanceof LinearLayout)))
                    vi = _Context.getLayoutInflater().inflate(R.layout.escena, parent, false);
                textName = vi.findViewById(R.id.textName);
                textAge = vi.findViewById(R.id.textAge);
                imgView = vi.findViewById(R.id.IMG1);
                ImageButton scnBtn = vi.findViewById(R.id.myButton);
                ebtn = vi.findViewById(R.id.eraseBtn);
                cbtn = vi.findViewById(R.id.configBtn);

                final ImageButton scnFav = vi.findViewById(R.id.favoBtn);
                tmr = vi.findViewById(R.id.tmrBtn);

                rl = vi.findViewById(R.id.RL1);
                rl.setBackgroundColor(Color.parseColor(info.bgC));

                textName.setText(info.getname(), TextView.BufferType.NORMAL);
                textAge.setText(leeini.procHora(info.age), TextView.BufferType.NORMAL);
                S = "scene";
                resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                imgView.setImageResource(resId);

                // Scene rows always use the scene drawable and a push-style button background,
                // with no on or off icon.
                scnBtn.setBackgroundResource(R.drawable.btn_push);

                if(info.fav) S= "star1"; else  S= "star";
                resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                scnFav.setImageResource(resId);

                if (info.btn== GlobalVariables.imgOff) info.setpress(false); else info.setpress(true);
                scnBtn.setTag(position);

                scnBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cvId holds "|@"-separated fields; after the first two come pairs of device and on/off state
                        String cvID=info.getcvId();
                        // The first two fields are skipped. For example,
                        // "A|@B|@x/dev1|@1|@y/dev2|@0" leaves dt as "x/dev1|@1|@y/dev2|@0".
                        String sp=cvID.substring(cvID.indexOf("|@")+2);
                        String dt=sp.substring(sp.indexOf("|@")+2);
                        try {
                            do {
                                // The device field is read up to the next separator, keeping the
                                // text after its first "/". With the example, the first pass gets
                                // "dev1" with state "1" and leaves dt as "y/dev2|@0". The second
                                // pass gets "dev2" with state "0", finds no separator and leaves
                                // dt as "0", whose length of 1 ends the loop.
                                int ptr = dt.indexOf("|@");
                                // When no separator is left, ptr is -1 and substring throws. The
                                // catch below logs the exception, and commands already sent stay
                                // sent.
                                String tmp = dt.substring(0, ptr);
                                String disp = tmp.substring(tmp.indexOf("/") + 1);
                                dt = dt.substring(dt.indexOf("|@") + 2);
                                ptr = dt.indexOf("|@");
                                String onf = ptr > 0 ? dt.substring(0, ptr) : dt;
                                //--
                                if (ptr > 0) dt = dt.substring(dt.indexOf("|@") + 2);
                                String ip = tIP(disp);
                                // Only "0" sends off, and any other state sends on. Scene commands
                                // carry no origen parameter.
                                if (onf.equals("0")) new EnviaComando().execute("http://" + ip + "/cmd?state=off");
                                else new EnviaComando().execute("http://" + ip + "/cmd?state=on");
                            }while(dt.length() > 4);
                            return;
                        }
                       catch (Exception eW1)
                         {
                            Log.i(TAG,eW1.toString());
                         }


                    }
                });
                ebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
                        builder.setTitle("Borrar");
                        builder.setMessage("Desea borrar la escena?");
                        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // borrarEsc takes the scene's stored slot name and compacts the
                                // scene slots after it. The activity is then restarted so the list
                                // is rebuilt.
                                borrarEsc(info.getintDev());
                                dialog.cancel();
                                Intent intent = new Intent(_Context.getBaseContext(), mBase1.class);
                                _Context.startActivity(intent);
                                _Context.finish();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                        builder.create().show();
                    }
                });
                tmr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast toast = Toast.makeText(_Context.getBaseContext(), "No tenes acceso a los Timers en modo Local.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                cbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bit 0 of permisos grants scene configuration. For example, permisos 3
                        // passes because 3 & 1 == 1, while 2 is refused.
                        if ((info.getpermisos() & 1) == 1) {
                            Bundle extras = new Bundle();
                            Intent intent = new Intent(_Context.getBaseContext(), basescena.class);
                            // The scene editor receives the scene's slot name under the "dispID"
                            // extra.
                            extras.putString("dispID", info.getintDev());
                            intent.putExtras(extras);
                            _Context.startActivity(intent);
                            _Context.finish();
                        } else {
                            Toast toast = Toast.makeText(_Context, "No tiene permisos para configurar la escena.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                scnFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
                        builder.setTitle("Favorito");
                        builder.setMessage("Desea cambiar el estado de favorito de esta escena?");
                        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // favEsce rewrites the stored prefix and sets the star icon.
                                // updateResults then redraws the current list without calling
                                // rearmar.
                                favEsce(info.getintDev(),scnFav);
                                dialog.cancel();
                                new mBase1();
                                updateResults(_perInfoList);
                                info.getfav();

                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                        builder.create().show();

                    }
                });

                break;

            case 4:  //---- * * * * * * * NEW GRUPO   NEW GRUPO   NEW GRUPO * * * * * * * *
                // Group header rows only show text and have no click handlers.
                if ((vi == null) || (!(vi instanceof LinearLayout)))
                  vi = _Context.getLayoutInflater().inflate(R.layout.cusg, parent, false);
                textNameSep = vi.findViewById(R.id.textName);
                textAgeSep = vi.findViewById(R.id.textAge);
                textNameSep.setText(info.getname(), TextView.BufferType.NORMAL);
                textAgeSep.setText(info.age, TextView.BufferType.NORMAL);
                break;

            default:

        }
        return vi;
    }

    /**
     * scn is a settings key. Its stored value must exist and be at least two characters long, or
     * substring or the null value throws.
     */
    private  void favEsce (String scn,ImageButton imgBTN)
    {
        String newVS;
        String T1=leeini.retrieveset(scn,_Context);
        String S="";
        // "X3" becomes "X4" with the plain star, and any other prefix, including "X4", becomes
        // "X3" with star1. So X3 is the prefix shown as a favorite.
        if(T1.substring(0,2).equals("X3"))
        {
            newVS="X4" + T1.substring(2);
            S = "star";
            int resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
            imgBTN.setImageResource(resId);

        }
        else
        {
            newVS="X3" + T1.substring(2);
            S="star1";
            int resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
            imgBTN.setImageResource(resId);
        }
        // Only the first two characters change; the rest of the stored string is kept.
        leeini.saveset(scn,newVS,_Context);
    }
    private void procesar(String scn,ImageButton imgBTN) //sin actualizar el resto de las escenas
    {
        String newVS;
        String T1;
        // The scan covers dev00 to dev99, but the loop returns after the first slot that starts
        // with "X" and contains scn, so at most one slot is changed.
        for (int index = 0; index < 100; index++) {
            String key="dev"+String.format("%02d", index);
            T1=leeini.retrieveset(key,_Context);
            // A missing or empty slot is replaced by "111". Because that does not start with "X",
            // the slot is skipped, and the loop still runs through all 100 indices.
            if (T1 == null || T1.length() == 0) T1 = "111";
            if (!(T1 instanceof String)) T1 = "111"; //String "111" indica que no hay otros dispositivos
            String s1=T1.substring(0,1);
            if(s1.equals("X"))
            {
                // This is a substring match, so an id contained in another entry's text can select
                // that entry.
                int xMs= T1.indexOf(scn);
                if(xMs>-1)
                {
                    s1=T1.substring(0,2);
                    String S="";
                    int resId=0;
                    int WhatToDo=-1;
                    switch (s1)
                    {
                        // X0 and X1 are a favorite pair, as are X3 and X4. Moving to X1 or X3
                        // shows star1, and moving to X0 or X4 shows the plain star.
                        case "X0": WhatToDo=0;break;
                        case "X1": WhatToDo=1;break;
                        case "X3": WhatToDo=2;break;
                        case "X4": WhatToDo=3;break;
                    }
                    switch (WhatToDo)
                    {
                        case 0:
                            newVS="X1" + T1.substring(2);
                            S = "star1";
                            break;
                        case 1:
                            newVS="X0" + T1.substring(2);
                            S = "star";
                            break;
                        case 2:
                            newVS="X4" + T1.substring(2);
                            S = "star";
                            break;
                        case 3:
                            newVS="X3" + T1.substring(2);
                            S = "star1";
                            break;
                        // Any other "X" prefix, such as "X2", keeps the string as it is. The
                        // drawable name stays "", so getIdentifier gives 0 and the star image is
                        // cleared. The unchanged value is still saved and the method returns.
                        default:
                            newVS=T1;
                            break;
                    }
                    resId = _Context.getResources().getIdentifier(S, "drawable", _Context.getPackageName());
                    imgBTN.setImageResource(resId);
                    leeini.saveset(key,newVS,_Context);
                    return;
                }
            }
        }
    }
    // Clears the scene entry at the position given in xPosic and moves the following scene entries down one slot
    private void borrarEsc(String xPosic)
    {
        // Any exception ends the method silently, and slots already moved stay where they were
        // put.
        try {
            int intPosic=-1;
            if(xPosic==null) return;
            // Characters 3 and 4 of xPosic are the slot index, so "dev07" gives 7. A shorter
            // string or non-digits throw and are ignored.
            String Ss=xPosic.substring(3,5);
            if(Integer.parseInt(Ss)>-1) intPosic =Integer.parseInt(Ss);
            if(intPosic>-1)
            {
                leeini.saveset("dev"+String.format("%02d", intPosic),"",_Context);
                // The scan stops at the first null or empty slot. Only entries starting with "X"
                // are moved, each into the last slot left empty, and any other entry stays where
                // it is.
                int libre = intPosic;
                // For example, with dev03 to dev06 holding "Xa", "Xb", "Yc" and "Xd", deleting 3
                // gives dev03 "Xb", dev04 "Xd", dev05 "Yc" and dev06 "". The scan then stops at
                // the empty dev07.
                for(int j=intPosic+1;j<100;j++)
                {
                    String k0=leeini.retrieveset("dev"+String.format("%02d", j), _Context);
                    if (k0 == null) break;
                    if (!(k0 instanceof String)) break;
                    if(k0.length() ==0) break;
                    if(k0.substring(0,1).equals("X"))
                    {
                        leeini.saveset("dev"+String.format("%02d", libre), k0, _Context);
                        leeini.saveset("dev"+String.format("%02d", j), "", _Context);
                        libre = j;
                    }
                }
            }
        }
        catch (Exception e)
        {}
    }
    //----- *** ENVIACOMANDO ***----------
    private class EnviaComando extends AsyncTask<String, Void, String> {

        /**
         * This fires a single GET and reads at most the first line of the reply. The connect and
         * read timeouts are 1000 ms. Every error is swallowed and null is always returned, so
         * callers get no feedback.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection client = null;
            try {
                Log.i(TAG,"CMD");
                // A malformed URL, such as one with an empty host, throws here, and the exception
                // is swallowed below.
                URL url = new URL(params[0]);
                client = (HttpURLConnection) url.openConnection();
                client.setConnectTimeout(1000);
                client.setReadTimeout(1000);
                // getInputStream is the call that actually sends the GET and waits for the reply,
                // so without it no command would reach the device.
                BufferedReader reader=new BufferedReader(new InputStreamReader(client.getInputStream()));
                reader.readLine();
                reader.close();
            }
             catch (Exception e) {
            }
            finally {
                // The connection is released whether or not the request succeeded.
                if (client != null) client.disconnect();
            }
            return null;
        }
    }

    /**
     * The list is replaced by reference and the view is told to rebind every visible row. Callers
     * in this adapter pass the same list back, so the effect is a redraw.
     */
    public void updateResults(List<PersInfo> results) {
        _perInfoList = results;
        notifyDataSetChanged();
    }

}
