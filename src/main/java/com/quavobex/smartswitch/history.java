/*
 * Shows the on/off history of one device, whose id arrives in the "dispID" extra. The stored
 * history string is cut into 16-character records from its end, so the newest appended record is
 * listed first. Each record is decoded into a date, a time, a switch state, a trigger and a source
 * label, then added to the list adapter. The device's name and icon are then looked up in the
 * saved device slots; if no slot matches, the screen returns to mBase. Buttons clear the history,
 * open help, go back, or export the listed lines through ExportDatabaseCSVTask.
 */
package com.quavobex.smartswitch;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class history extends AppCompatActivity {

    /**
     * Back always starts mBase as a new activity and closes this one, instead of popping the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this.getApplicationContext(), mBase.class));
        finish();}

    /**
     * Holds the formatted history lines; it feeds the list view and is handed unchanged to the CSV
     * export.
     */
    private ArrayAdapter<String> listAdapter;
    private String xAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        Bundle extras = getIntent().getExtras();
        // dispID stays an empty string when the activity starts without extras; it keys both the
        // history entry and the device lookup below.
        String dispID = "";
        if (extras != null) {
            dispID = extras.getString("dispID");
        }

        listAdapter = new ArrayAdapter<>(this, R.layout.simplerow);
        // A device's history is stored under "H" plus its id as one string of concatenated
        // 16-character records; a missing entry is treated as empty.
        String xHistory = leeini.retrieveset("H" + dispID, getApplicationContext());
        if (xHistory == null) {
            xHistory = "";
        }

        // At most 110 records are shown. When the string holds more, the oldest ones at its start
        // are left out, and once the string is used up the remaining iterations do nothing.
        for (int i = 0; i < 110; i++) {
            if (xHistory.length() > 0) {
                // Each record is 4 hex digits of date word, 4 hex digits of time word and an
                // 8-character source id; taking the last 16 characters and then trimming them off
                // walks from the newest record back.
                String hData = xHistory.substring(xHistory.length() - 16);
                xHistory = xHistory.substring(0, xHistory.length() - 16);

                int hD = Integer.parseInt(hData.substring(0, 4), 16);
                int hH = Integer.parseInt(hData.substring(4, 8), 16);
                String hId = hData.substring(8);
                if (hId.equals("00000000")) {
                    hId = "";
                } else {
                    // Ids containing this phone's saved devID are labelled "local". Any other id
                    // is searched for in slots NH00 to NH99, and the first slot containing it
                    // supplies its text from position 8 as the label; if no slot matches, the raw
                    // id remains.
                    if (!hId.contains(leeini.retrieveset("devID", getApplicationContext()))) {
                        String xD = "";
                        for (int j = 0; j < 100; j++) {
                            xD = leeini.retrieveset("NH" + String.format("%02d", j), getApplicationContext());
                            if (xD.contains(hId)) {
                                hId = xD.substring(8);
                                break;
                            }
                        }
                    } else {
                        hId = "local";
                    }
                }

                // Date word bits: 15 is on/off, 13 to 11 the trigger, 10 to 4 the year field, 3 to
                // 0 the month. Time word bits: 15 to 11 the day, 10 to 6 the hour, 5 to 0 the
                // minute. Example: date word 0x0834 gives off, trigger 1 (App), year field 3,
                // month 4; time word 0x7A5E gives day 15, hour 9, minute 30.
                int hAnio = (hD & 0x7F0) >> 4;
                int hMon = hD & 0x000F;
                int hDia = (hH & 0xF800) >> 11;
                int hHr = (hH & 0x07C0) >> 6;
                int hMin = (hH & 0x003F);
                // Dividing the masked top bit by 0x8000 turns it into exactly 0 or 1.
                int hOnOf = (hD & 0x8000) / 0x8000;
                int hCMD = (hD & 0x3800) >> 11;

                String strCMD = "";

                if (hOnOf == 1) {
                    strCMD = "Encendido por ";
                } else {
                    strCMD = "Apagado por ";
                }
                // Trigger values 5 to 7 add no text, leaving only the on/off prefix.
                switch (hCMD) {
                    case 0:
                        strCMD = strCMD + "Pulsador dispositivo";
                        break;
                    case 1:
                        strCMD = strCMD + "App";
                        break;
                    case 2:
                        strCMD = strCMD + "Timers";
                        break;
                    case 3:
                        strCMD = strCMD + "Conector ext.";
                        break;
                    case 4:
                        strCMD = strCMD + "tiempo pulsador";
                        break;
                }

                // The year field is printed after a literal 20, and the resolved source label
                // closes the line.
                String hString = String.format("20%02d/%02d/%02d %02d:%02d %s %s", hAnio, hMon, hDia, hHr, hMin, strCMD, hId);
                listAdapter.add(hString);
            }
        }

        final ListView lstView = findViewById(R.id.lstV1);
        lstView.setAdapter(listAdapter);

        TextView heading_text = findViewById(R.id.heading_text);

        ImageView imgDisp = findViewById(R.id.IMG1);
        String xDsp = "";
        boolean xOk = false;
        // Scans slots dev00 to dev99 for the first one that starts with X, has a second character
        // sorting before "3" in string order, and contains dispID.
        for (int i = 0; i < 100; i++) {
            xDsp = leeini.retrieveset("dev" + String.format("%02d", i), getApplicationContext());
            // the device list ends at the first empty slot
            if (xDsp == null || xDsp.length() == 0) {
                break;
            }
            if (xDsp.substring(0, 1).equals("X") && xDsp.substring(1, 2).compareTo("3") < 0) {
                if (xDsp.contains(dispID)) {
                    xOk = true;
                    break;
                }
            }
        }
        if (xOk) {
            // A matched slot is a "|@"-separated record: the icon number follows the first
            // separator and the display name the next. For example, a tail "|@5|@Lamp|@" gives
            // drawable "i5" and heading "Lamp".
            xDsp = xDsp.substring(xDsp.indexOf("|@") + 2);
            Integer.parseInt(xDsp.substring(0, xDsp.indexOf("|@")));
            String xImg = "i" + xDsp.substring(0, xDsp.indexOf("|@"));
            xDsp = xDsp.substring(xDsp.indexOf("|@") + 2);
            String xNom = xDsp.substring(0, xDsp.indexOf("|@"));

            heading_text.setText(xNom);
            // The icon is resolved by resource name at run time; getIdentifier returns 0 when no
            // drawable has that name.
            imgDisp.setImageResource(this.getApplicationContext().getResources().getIdentifier(xImg, "drawable", getApplicationContext().getPackageName()));
        } else {
            // finish() does not end this method, so the button wiring below still runs for the
            // closing activity.
            startActivity(new Intent(this.getApplicationContext(), mBase.class));
            finish();
        }


        ImageView btnLeft = findViewById(R.id.aLeft);
        ImageView btnAbout=findViewById(R.id.btnAyuda);
        ImageView btnCSV= findViewById(R.id.btnExcel);
        ImageView btnTrash=findViewById(R.id.btnBorrar);

        // dispID is reassigned above, so this final copy is what the anonymous listeners can
        // capture.
        final String tmpDisp=dispID;

        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(history.this);
                // set title
                alertDialogBuilder.setTitle("Borrar");
                // set dialog message
                {
                    alertDialogBuilder
                            .setMessage("Desea borrar el historial?")
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing the stored string and relaunching this screen with
                                    // the same dispID rebuilds the list empty, since the adapter
                                    // is only filled in onCreate.
                                    leeini.saveset("H" + tmpDisp, "", history.this);
                                    dialog.cancel();
                                    Bundle b = new Bundle();
                                    Intent i = new Intent(history.this, history.class);
                                    b.putString("dispID", tmpDisp);
                                    i.putExtras(b);
                                    startActivity(i);
                                    finish();

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }
        });

        btnAbout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Help is a local asset page opened at its history anchor inside a title-less
                // dialog, closed by its own button or by back.
                final Dialog dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);

                Button btnSal=dialog.findViewById(R.id.btnHSal);
                btnSal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                WebView wvText=dialog.findViewById(R.id.wvText);
                WebSettings webSettings = wvText.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setUseWideViewPort(false);
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                wvText.loadUrl("file:///android_asset/help.htm#historial");


                dialog.setCancelable(true);
                dialog.show();

            }
        });


        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), mBase.class));
                finish();
            }
        });
        btnCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heading, which holds the device name set above, becomes the export name, and
                // the lines go out as they are shown.
                exportData(heading_text.getText().toString(), listAdapter);
            }
        });
    }

    private void exportData(String dbName, ArrayAdapter<String> alDatos) {
        try {
            // requestPermissions only shows the system prompt and returns at once, so the check
            // right after still fails on the first tap; export starts on a later tap once the
            // permission is held.
            if (ContextCompat.checkSelfPermission(history.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

            if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast msg = Toast.makeText(this.getBaseContext(), "No tiene persmisos para guardar archivos.", Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            } else {
                // Export runs as an asynchronous task over the displayed lines.
                new ExportDatabaseCSVTask(this, dbName, alDatos).execute();
            }
        }
        catch(Exception e)
        {
            // Any exception from the checks or from starting the task gets the same no-permission
            // message.
            Toast msg = Toast.makeText(this.getBaseContext(), "No tiene persmisos para guardar archivos.", Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }

    }
}
