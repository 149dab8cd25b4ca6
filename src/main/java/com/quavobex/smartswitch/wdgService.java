/*
 * Sends a value to an MQTT topic from a background service and relays messages that come back from
 * the broker to widgets and other app components. An ACTION_SEND start command queues a task on a
 * single worker thread. The task reads the device id from saved settings and the value and
 * destination from the intent, then opens a new connection and publishes. The fields deviceId,
 * mensaje and destino pass these values from that task to doConnect, which reads them straight
 * afterwards on the same thread. A callback stops the service when delivery completes or the
 * connection drops, and rebroadcasts any incoming message.
 */
package com.quavobex.smartswitch;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class wdgService extends Service {
    private static final String TAG = wdgService.class.getSimpleName();
    private IBinder mMQTTBinder = new MQTTBinder();
    /**
     * Written by the worker thread in doConnect and read from other threads in send and the
     * callbacks, so volatile makes the new client visible to them.
     */
    private volatile IMqttAsyncClient mqttClient;
    // Sends wait up to 3.5 s for the broker: off the main thread, one after another.
    private final ExecutorService envios = Executors.newSingleThreadExecutor();
    /**
     * Filled in by the queued send task just before doConnect reads them; the executor has one
     * thread, so each doConnect sees its own task's values.
     */
    String deviceId = "";
    String mensaje = "";
    String destino = "";

    public wdgService(Context context) {
        Log.i(TAG, "here I am!");
    }

    /**
     * Android creates services through this public no-argument constructor.
     */
    public wdgService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns true only when a client exists, reports itself connected, and publish does not
     * throw; any exception, including a null message, yields false. With the async client, true
     * means the client accepted the publish, not that the broker got it.
     */
    public boolean send(String destino, String message) {
        boolean enviar = false;
        try {
            if (mqttClient != null) {
                // ISO-8859-1 maps each character to one byte, so "1" becomes the single byte 0x31;
                // characters outside Latin-1 become '?'.
                byte[] b = message.getBytes(Charset.forName("ISO-8859-1"));
                if (mqttClient.isConnected()) {
                    // QoS 0 and not retained: sent at most once, and the broker keeps no copy for
                    // later subscribers.
                    mqttClient.publish(destino, b, 0, false);
                    enviar = true;
                } else {
                    if (mqttClient.isConnected()) {
                        mqttClient.publish(destino, b, 0, false);
                        enviar = true;
                    } else {
                        enviar = false;
                    }
                }
            } else {
                enviar = false;
            }
        } catch (Exception e) {
            enviar = false;
        }

        return enviar;
    }

    private void doConnect() {
        Log.i(TAG, "doConnect()");
        // A clean session makes the broker keep no subscriptions or queued messages for this
        // client id between connections.
        MqttConnectOptions options = new MqttConnectOptions();
        // Connection will not persist across to server if the device
        // goes offline
        options.setCleanSession(true);
        try {
            // A new client is built on every send, with the stored device id as the MQTT client id
            // and state held only in memory.
            mqttClient = new MqttAsyncClient("tcp://broker.hivemq.com:1883", this.deviceId, new MemoryPersistence());
            IMqttToken token = mqttClient.connect();
            // Blocks the worker thread for up to 3500 ms; a timeout or a refused connection throws
            // an MqttException that is handled below.
            token.waitForCompletion(3500);
            // The callback is set before publishing, so the delivery notification that stops the
            // service reaches it.
            mqttClient.setCallback(new MqttEventCallback());
            send(this.destino, this.mensaje);
        } catch (MqttSecurityException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            switch (e.getReasonCode()) {
                case MqttException.REASON_CODE_BROKER_UNAVAILABLE:
                    Log.i(TAG, "c" + e.getMessage());
                    e.printStackTrace();
                    break;
                case MqttException.REASON_CODE_CLIENT_TIMEOUT:
                    Log.i(TAG, "c" + e.getMessage());
                    e.printStackTrace();
                    break;
                case MqttException.REASON_CODE_CONNECTION_LOST:
                    Log.i(TAG, "c" + e.getMessage());
                    e.printStackTrace();
                    break;
                case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
                    Log.i(TAG, "c" + e.getMessage());
                    e.printStackTrace();
                    break;
                // Authentication failures are logged with prefix "b" and no stack trace; the
                // network-type reasons above use "c", and all others use "a".
                case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
                    Log.i(TAG, "b" + e.getMessage());
                    break;
                default:
                    Log.i(TAG, "a" + e.getMessage());
            }
        }
    }

    /**
     * Builds an explicit broadcast to boton with action BTN_CAMBIO that carries every boton widget
     * id, the message as EXTRA_COMANDO and the topic as EXTRA_DEV_ID; if no widgets exist, an
     * empty id array is still sent.
     */
    public static void updateWidgets(Context context, String topic, String message) {
        Log.i(TAG, "updateWidgets()");
        Intent updateIntent = new Intent(context.getApplicationContext(),
                boton.class);
        updateIntent.setAction(boton.BTN_CAMBIO);
        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(
                context, boton.class);

        int ids[] = appWidgetMgr.getAppWidgetIds(thisAppWidget);
        // We need this only for API >= 11
        if (Build.VERSION.SDK_INT >= 11) {
            appWidgetMgr.notifyAppWidgetViewDataChanged(ids,
                    android.R.id.list);
        }
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        updateIntent.putExtra(boton.EXTRA_COMANDO, message);
        updateIntent.putExtra(boton.EXTRA_DEV_ID, topic);

        context.sendBroadcast(updateIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        try {
            // A null intent throws here and ends up in the catch below, so nothing is sent.
            String action = intent.getAction();
            if (action != null) {
                Log.i(TAG, "onStartCommand():" + intent.getAction());
                switch (intent.getAction()) {
                    case ("com.quavobex.smartswitch.ACTION_SEND"):
                        // The work goes to the worker thread because doConnect blocks on the
                        // connection, and queued sends run one at a time in arrival order.
                        envios.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceId = leeini.retrieveset("devID", getApplicationContext());
                                mensaje = intent.getStringExtra("VALOR");
                                destino = intent.getStringExtra("DESTINO");
                                doConnect();
                            }
                        });
                        break;
                }
            } else {
                Log.i(TAG, "onStartCommand() NULL");
            }
        } catch (Exception err) {
            Log.i(TAG, "onStartCommnad ERROR:" + err.toString());
        }

        // The system will not recreate the service after killing it, so a send that was never
        // delivered is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run, but no new ones are accepted.
        envios.shutdown();
        super.onDestroy();
    }

    private class MqttEventCallback implements MqttCallback {
        @Override
        public void connectionLost(Throwable cause) {
            Log.i(TAG, "connectionLost()");
            Intent intent = new Intent();
            intent.setAction("com.quavobex.smartswitch.ACTION_CONN_LOST");
            sendBroadcast(intent);
            // The service stops after a lost connection; the next send will start it again and
            // create a new client.
            stopSelf();
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i(TAG, "deliveryComplete()");
            stopSelf();
        }

        @Override
        public void messageArrived(String topic,
                                   final MqttMessage message) throws Exception {
            Log.i(TAG, "Message arrived from topic" + topic);
            // Broadcast to all clients the new value.
            final Intent intent = new Intent();
            intent.setAction("com.quavobex.smartswitch.MESSAGE");
            intent.putExtra("topic", topic);
            String m = "";
            if (message.getPayload() != null) {
                m = new String(message.getPayload());
                // The first character picks the action: a payload such as "1ABC" gives "1" and
                // updates the widgets, while other leading characters only broadcast.
                String opcion = m.substring(0, 1);
                switch (opcion) {
                    case "0": {
                        updateWidgets(getApplicationContext(), topic, m);
                        break;
                    }
                    case "1": {
                        updateWidgets(getApplicationContext(), topic, m);
                        break;
                    }
                    default: {
                    }
                }
            }
            // The broadcast always goes out, with an empty "mensaje" when the payload is null.
            intent.putExtra("mensaje", m);
            sendBroadcast(intent);
        }
    }

    public class MQTTBinder extends Binder {
        public wdgService getService() {
            return wdgService.this;
        }
    }
}
