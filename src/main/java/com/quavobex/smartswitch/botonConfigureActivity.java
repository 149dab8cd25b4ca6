/*
 * Configuration screen shown when a switch widget is placed. It lists stored devNN devices that no
 * widget controls yet, and binds the chosen one to the new widget id. onCreate reads the widget id
 * and presets a cancelled result. It then parses each device record into a command topic and drops
 * topics already found in a devWNN slot. Tapping a row claims the first empty devWNN slot, saves
 * the widget's title, device id and state, redraws it through boton.onUpdate and returns
 * RESULT_OK. The save, load and delete helpers share one preferences file, keyed by prefix plus
 * widget id, and are static so they need only a Context.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class botonConfigureActivity extends Activity {
    /**
     * All three per-widget values live in this one private preferences file, with the widget id
     * appended to each prefix, so widget 7 uses sswdgt_7, sswdID_7 and sswdSTATE_7.
     */
    private static final String PREFS_NAME = "com.quavobex.smartswitch.boton";
    private static final String PREF_PREFIX_KEY = "sswdgt_";
    private static final String PREF_PREFIX_ID = "sswdID_";
    private static final String PREF_PREFIX_STATE = "sswdSTATE_";
    /**
     * Rows offered in the list, filled in onCreate before the adapter is built; onItemClick reads
     * a row from here by its list position.
     */
    private final List<botonObj> _perBotonList = new ArrayList<>();
    EditText mAppWidgetText;
    private cusboton xAdapter;
    /**
     * Set by the duplicate-topic scan in onCreate for each device; the click listener declares its
     * own local of the same name instead of using this field.
     */
    boolean encontro = false;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, in which
     * case onCreate finishes at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Reports success to the widget host with the given result intent and closes the screen.
     */
    public void agregar(Intent resultValue)
    {
        setResult(RESULT_OK, resultValue);

        finish();

    }
    /**
     * Cancel button: finishing keeps the RESULT_CANCELED result preset in onCreate, so the host
     * drops the widget placement.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };


    // Write the title to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        // apply writes to disk asynchronously, but a later load in the same process already sees
        // the new value.
        prefs.apply();
    }
    static void saveDevID(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_ID + appWidgetId, text);
        prefs.apply();
    }
    static void saveSTATE(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_STATE + appWidgetId, text);
        prefs.apply();

    }

    // Read the title from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        // A missing key falls back to "", so callers cannot tell an unset title from a stored
        // empty one; loadDevId and loadSTATE follow the same rule.
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }
    static String loadDevId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String idValue = prefs.getString(PREF_PREFIX_ID + appWidgetId, null);
        if (idValue != null) {
            return idValue;
        } else {
            return "";
        }
    }
    static String loadSTATE(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String idValue = prefs.getString(PREF_PREFIX_STATE + appWidgetId, null);
        if (idValue != null) {
            return idValue;
        } else {
            return "";
        }
    }

    /**
     * Each delete removes only its own key; clearing everything stored for a widget takes
     * deleteTitlePref, deleteDevId and deleteState together.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }
    static void deleteDevId(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_ID + appWidgetId);
        prefs.apply();
    }
    static void deleteState(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_STATE + appWidgetId);
        prefs.apply();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.boton_configure);

        findViewById(R.id.btnCancelar).setOnClickListener(mOnClickListener);


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        // Records are read in order from dev00 to dev99, and the scan stops at the first missing
        // or empty one, so a gap hides every later record.
        for (int i=0;i<100;i++){
            String _dev=leeini.retrieveset("dev"+String.format("%02d",i),getApplicationContext());
            if (_dev==null || _dev.length()==0) {
                break;
            }
            // Only device entries (X0 to X2) become button devices; scenes (X3, X4) are skipped.
            // The rest holds fields separated by "|@".
            if (_dev.substring(0,1).equals("X") && _dev.substring(1,2).compareTo("3") < 0) {
                String _aux=_dev.substring(2);
                // Id, icon number and name must each end with "|@". A missing separator makes
                // indexOf return -1, so substring throws, and a non-numeric icon number throws in
                // parseInt.
                String _cvId=_aux.substring(0,_aux.indexOf("|@"));
                _aux=_aux.substring(_aux.indexOf("|@")+2);
                int _imagen=Integer.parseInt(_aux.substring(0,_aux.indexOf("|@")));
                _aux=_aux.substring(_aux.indexOf("|@")+2);
                String _nombre=_aux.substring(0,_aux.indexOf("|@"));
                _aux=_aux.substring(_aux.indexOf("|@")+2);
                String _topico;
                String _devRem="";
                // The two optional fields after the name are only taken when each is followed by
                // "|@". The second one, if present, is a remote device id.
                if (_aux.indexOf("|@")>-1) {
                    _aux=_aux.substring(_aux.indexOf("|@")+2);
                    if (_aux.indexOf("|@")>-1) {
                        _devRem=_aux.substring(0, _aux.indexOf("|@"));
                        _aux=_aux.substring(_aux.indexOf("|@")+2);
                    }

                }
                String _devlocal = leeini.retrieveset("devID", getApplicationContext());
                if (_devRem.length()>0) {
                    // A remote id overrides the local devID in the command topic, for example
                    // "cvONOFF/<devRem>/<cvId>/cmd".
                    _topico = "cvONOFF/" + _devRem + "/" +_cvId + "/cmd";
                } else {
                    _topico = "cvONOFF/" + _devlocal + "/" + _cvId + "/cmd";
                }
                // Reset for each device, then set when some devWNN slot begins with this topic,
                // meaning a widget already controls the device and it is left out of the list.
                encontro=false;
                for (int w=0;w<100;w++){
                    String wdg=leeini.retrieveset("devW"+String.format("%02d",w),getApplicationContext());
                    if (wdg!=null && wdg.length()!=0) {
                        if (wdg.indexOf(_topico) ==0){
                            encontro=true;
                            break;
                        }
                    }
                }
                if (encontro==false) {
                    // The row is added only if some devWNN slot is empty. Slots containing "TEMP"
                    // are cleared as the loop passes them and then count as empty. With all 100
                    // slots taken, the device is not offered.
                    for (int w = 0; w < 100; w++) {
                        String k;
                        k="devW" + String.format("%02d", w);
                        String wdg = leeini.retrieveset(k, getApplicationContext());
                        if (wdg == null || wdg.length() == 0) {
                            wdg="";
                        }
                        if (wdg.indexOf("TEMP") > -1) {
                            leeini.saveset(k, "", getApplicationContext());
                            wdg = "";
                        }
                        if (wdg == null || wdg.length() == 0) {
                            botonObj botonModel = new botonObj(_cvId, _topico, _imagen);
                            _perBotonList.add(botonModel);
                            // Marks this widget's device id as "TEMP" while configuration is
                            // pending; a successful tap overwrites it with the topic.
                            saveDevID(getApplicationContext(),mAppWidgetId, "TEMP");
                            break;
                        }
                    }
                }
            }
        }

        final ListView appsList = findViewById(R.id.lstV1);

        // The adapter gets the same list object, so row positions match the _perBotonList indexes
        // used in onItemClick.
        xAdapter = new cusboton(this, _perBotonList,mAppWidgetId);
        appsList.setAdapter(xAdapter);

        appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // As built in onCreate, the row's id field holds the command topic and its name
                // field holds the device id.
                botonObj _temp=_perBotonList.get(position);
                Boolean encontro=false;
                // Claims the first empty devWNN slot by storing the topic there; this is the value
                // the duplicate scan in onCreate later matches against.
                for (int w=0;w<100;w++){
                    String k;
                    k="devW" + String.format("%02d",w);
                    String wdg=leeini.retrieveset(k,getApplicationContext());
                    if (wdg==null || wdg.length()==0) {
                        leeini.saveset(k,_temp.getid(),getApplicationContext());
                        encontro=true;
                        break;
                    }
                }
                // With no free slot nothing is saved, and finish leaves the RESULT_CANCELED
                // result, so the widget is not placed.
                if (encontro) {
                    String titulo = _temp.getname();

                    final Context context = botonConfigureActivity.this;

                    // When the button is clicked, store the string locally
                    saveTitlePref(context, mAppWidgetId, titulo);
                    // The title gets the device id, devID gets the topic, and state starts at "0".
                    saveDevID(context, mAppWidgetId, _temp.getid());
                    saveSTATE(context, mAppWidgetId, "0");

                    // The system sends no update broadcast for a widget that has a configuration
                    // activity, so the provider is called directly to draw it with the values just
                    // saved.
                    new boton().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{mAppWidgetId});

                    // Make sure we pass back the original appWidgetId
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    setResult(RESULT_OK, resultValue);
                }
                // Runs on every tap, so a failed slot search also closes the screen.
                finish();
            }
        });
    }
}
