/*
 * Widget provider for a one-button on/off toggle. Each widget's device id, title and state ("1"
 * on, "0" off, "2" loading) are kept through botonConfigureActivity, and updateAppWidget redraws a
 * widget from them. A tap arrives as a broadcast whose action is BTN_PRESS plus the widget id; if
 * AWSService is running, the stored state is flipped and the service is asked to send the new
 * value to the device. BTN_CAMBIO broadcasts carry device messages that set the state of matching
 * widgets. Deletion and disabling clear the devWNN settings slots.
 */
package com.quavobex.smartswitch;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class boton extends AppWidgetProvider {
    private static final String TAG = "boton Widget";

    /**
     * Prefix only: each widget's click action is this string followed by its id.
     */
    public static final String BTN_PRESS = "com.quavobex.smartswitch.BOTON_PRESIONADO";
    public static final String BTN_CAMBIO = "com.quavobex.smartswitch.BOTON_CAMBIO";
    /**
     * Extra carrying a single widget id as a decimal string.
     */
    public static final String EXTRA_APPWIDGET_IDS = "com.claravocie.ss01.IDS";
    public static final String EXTRA_COMANDO = "com.quavobex.smartswitch.comando";
    public static final String EXTRA_DEV_ID = "com.quavobex.smartswitch.devId";

    /**
     * PendingIntent matching ignores extras, and the request code here is always 0. Appending the
     * widget id to the action is what keeps each widget's PendingIntent, and the id extra inside
     * it, distinct.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action, int iWID) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(EXTRA_APPWIDGET_IDS,Integer.toString(iWID));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG,"onUpdate");
        // For each widget that needs an update, get the text that we should display:
        //  - Create a RemoteViews object for it
        //  - Set the text in the RemoteViews object
        //  - Tell the AppWidgetManager to show that views object for the widget.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 0);
        for (int appWidgetId : appWidgetIds) {
            // A widget whose device id is missing, empty or "TEMP" keeps the layout's default
            // text, but the click intent is attached in every case.
            String tmpV = botonConfigureActivity.loadDevId(context, appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.boton);
            views.setOnClickPendingIntent(R.id.wBoton, getPendingSelfIntent(context, BTN_PRESS + appWidgetId,appWidgetId));
            if (tmpV!=null && tmpV.length()!=0) {
                Log.i(TAG,"onUpdate:" + tmpV);
                if (tmpV.equals("TEMP") == false) {
                    views.setTextViewText(R.id.txtDesc, botonConfigureActivity.loadTitlePref(context, appWidgetId));
                }
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG,"onDeleted");
        String s1;
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 0);
        for (int appWidgetId : appWidgetIds) {
            appWidgetHost.deleteAppWidgetId(appWidgetId);
            // Scans from devW00 until the first empty slot and clears every slot whose value
            // contains this widget's device id.
            for (int i=0;i!=100;i++) {
                s1 = "devW"+ String.format("%02d",i);
                String seLinea = leeini.retrieveset(s1,context);
                if ((seLinea==null) || (seLinea.length()==0)) {
                    break;
                }
                if (seLinea.indexOf(botonConfigureActivity.loadDevId(context, appWidgetId)) > -1) {
                    leeini.saveset(s1,"",context);
               }
            }
            // When the user deletes the widget, delete the preference associated with it.
            botonConfigureActivity.deleteTitlePref(context, appWidgetId);
            // The device id is deleted only after the slot scan above, which still looks it up.
            botonConfigureActivity.deleteDevId(context, appWidgetId);
            botonConfigureActivity.deleteState(context, appWidgetId);
        }
        // Limpio puntero...
        for (int i=0;i!=99;i++){
            s1 = "devW"+ String.format("%02d",i);
            String s2 = leeini.retrieveset(s1, context);
            if ((s2==null) || (s2.length()==0)) {
                // Maps a null lookup to empty so the length test below handles both.
                s2 = "";
            }
            if (s2.length() < 1) {
                String s3 = "devW"+ String.format("%02d",i+1);
                String sX = leeini.retrieveset(s3, context);
                leeini.saveset(s1,sX,context);
                leeini.saveset(s3,"",context);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onRestored(Context context, int[] oldAppWidgetIds, int[] newAppWidgetIds) {
        Log.i(TAG,"onRestored");
        for (int appWidgetId : oldAppWidgetIds) {
        }
    }

    /**
     * Set by mSConnection when AWSService hands back its binder, and cleared on disconnect.
     */
    AWSService mBService;
    boolean mSBound = false;

    /**
     * Compares the class name against each running service; any exception during the lookup is
     * swallowed and reported as false.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.i("isMyServiceRunning?", "true");
                    return true;
                }
            }
            Log.i("isMyServiceRunning?", "false");
        } catch (Exception e) {
        }
        return false;
    }

    private ServiceConnection mSConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mSBound = false;
            Log.i(TAG,"onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG,"onServiceConnected");
            // The binder is cast to AWSService.AWSBinder, so this connection works only with that
            // service's binder.
            AWSService.AWSBinder mSBinder = (AWSService.AWSBinder) iBinder;
            mBService = mSBinder.getService();
            mSBound = true;
        }
    };

    public void Run(){
    }

    Intent intentX;
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget actions to onUpdate, onDeleted and the
        // other callbacks before the custom handling below runs.
        super.onReceive(context, intent);
        Log.i(TAG, "onReceive");
        if (intent.getAction() != null) {
            Log.i(TAG, "onReceive:" + intent.getAction());
        }
        final String action = intent.getAction();
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of all widgets of this provider, used by the update and BTN_CAMBIO branches.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            Log.i(TAG,"onUPDATE");
            // When the service is not running, every widget is put into state "2" and redrawn,
            // showing the b2 image and "Cargando...". This runs after super.onReceive has already
            // drawn them through onUpdate.
            if (appWidgetIds.length > 0) {
                if (isMyServiceRunning(context, (new AWSService(context)).getClass()) == false) {
                    for (int appWidgetID : appWidgetIds) {
                        botonConfigureActivity.saveSTATE(context, appWidgetID, "2");
                        updateAppWidget(context, appWidgetManager, appWidgetID);
                    }
                }
            }
        }

        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            Log.i(TAG,"onEnabled");
        }
        if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            Log.i(TAG,"onDisabled");
            // Limpio persistencia...
            String s1;
            // The last widget is gone, so all hundred devW slots are emptied.
            for (int i=0;i!=100;i++) {
                s1 = "devW" + String.format("%02d",i);
                leeini.saveset(s1,"",context);
            }
        }
        if (intent.getAction().contains("BOTON_PRESIONADO")) {
            Bundle mBundle = intent.getExtras();
            // El id del widget viene al final de la acción, después del prefijo BTN_PRESS
            final String mWIDstr = intent.getAction().substring(BTN_PRESS.length());
            if (mBundle != null) {
                // The id is read twice: from the action suffix for the device lookup, and from the
                // extra for the state. getPendingSelfIntent puts the same id in both.
                String mappWidgetId = mBundle.getString(EXTRA_APPWIDGET_IDS,"");
                String mDevId = botonConfigureActivity.loadDevId(context, Integer.valueOf(mWIDstr));
                AWSService tmpService = new AWSService(context);
                boolean isMyServiceRun = isMyServiceRunning(tmpService.getClass(),context);
                // Without a running service nothing is sent and the state is left alone, but the
                // widget is still redrawn below.
                if (isMyServiceRun) {
                    intentX = new Intent(context, tmpService.getClass());
                    intentX.setAction("com.quavobex.smartswitch.ACTION_SEND");
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Toggles from the stored state: "1" sends and stores "0", while any other
                    // value, including loading "2", sends and stores "1". VALOR is the new digit
                    // followed by a 14-digit yyyyMMddHHmmss timestamp, 15 characters in all. The
                    // state is stored before any reply from the device.
                    if (botonConfigureActivity.loadSTATE(context,Integer.valueOf(mappWidgetId)).equals("1") == true) {
                        Log.i(TAG,"APAGAR:"+mappWidgetId);
                        intentX.putExtra("VALOR", "0" + df.format(new Date()));
                        botonConfigureActivity.saveSTATE(context,Integer.valueOf(mappWidgetId),"0");
                    } else{
                        Log.i(TAG,"ENCENDER:"+mappWidgetId);
                        intentX.putExtra("VALOR", "1" + df.format(new Date()));
                        botonConfigureActivity.saveSTATE(context,Integer.valueOf(mappWidgetId),"1");
                    }
                    // DESTINO tells the service which device to address, using the widget's stored
                    // device id.
                    intentX.putExtra("DESTINO", mDevId);
                    context.startService(intentX);
                }
                updateAppWidget(context, appWidgetManager, Integer.valueOf(mappWidgetId));
            }
        }
        if (BTN_CAMBIO.equals(action)) {
            Bundle mBundle = intent.getExtras();
            if (mBundle != null) {
                String mMENSAJE = mBundle.getString(EXTRA_COMANDO);
                String mTopic = mBundle.getString(EXTRA_DEV_ID);
                Log.i(TAG,"BTN_CAMBIO:"+mTopic+",MENSAJE:"+mMENSAJE);

                // Keeps the third "/"-separated segment, and only when the topic has at least
                // three slashes. For example "a/b/c/d" becomes "b/c/d", then "c/d", then "c".
                // Shorter topics change nothing.
                if (mTopic.indexOf("/") > -1) {
                    mTopic = mTopic.substring(mTopic.indexOf("/")+1);
                    if (mTopic.indexOf("/") > -1) {
                        mTopic = mTopic.substring(mTopic.indexOf("/")+1);
                        if (mTopic.indexOf("/") > -1) {
                            mTopic = mTopic.substring(0,mTopic.indexOf("/"));
                            // Each widget whose device id contains that segment takes its state
                            // from the message's first character, "1" or "0"; any other character
                            // leaves the state as is. Every widget is redrawn, matching or not.
                            for (int appWidgetId : appWidgetIds) {
                                String tmpDevId = botonConfigureActivity.loadDevId(context, appWidgetId);
                                if (tmpDevId.indexOf(mTopic) > -1){
                                    switch (mMENSAJE.substring(0,1)) {
                                        case "1":
                                            botonConfigureActivity.saveSTATE(context,appWidgetId,"1");
                                            break;
                                        case "0":
                                            botonConfigureActivity.saveSTATE(context,appWidgetId,"0");
                                            break;
                                    }
                                }
                                updateAppWidget(context, appWidgetManager, appWidgetId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same lookup as the other overload but without the try/catch, so an exception from the
     * service lookup reaches onReceive.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false");
        return false;
    }

    /**
     * Redraws one widget from its stored title and state, replacing its whole RemoteViews; the
     * drawables b1, b0 and b2 are looked up by name at run time. A state other than "1", "0" or
     * "2" keeps the layout's default image and shows the title.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId) {
        Log.i(TAG,"updateAppWidget");
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.boton);
        String tmpName = botonConfigureActivity.loadTitlePref(context, appWidgetId);
        String myval = botonConfigureActivity.loadSTATE(context,appWidgetId);
        switch (myval) {
            case "1":
                views.setImageViewResource(R.id.wBoton, context.getResources().getIdentifier("b1", "drawable", context.getPackageName()));
                break;
            case "0":
                views.setImageViewResource(R.id.wBoton, context.getResources().getIdentifier("b0", "drawable", context.getPackageName()));
                break;
            case "2":
                views.setImageViewResource(R.id.wBoton, context.getResources().getIdentifier("b2", "drawable", context.getPackageName()));
                tmpName = "Cargando...";
                break;
        }

        views.setTextViewText(R.id.txtDesc, tmpName);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
