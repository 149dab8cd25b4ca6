/*
 * Runs an Android service that holds one AWS IoT MQTT connection, publishes outgoing payloads, and
 * turns incoming messages into app broadcasts, widget updates, stored history and notifications. A
 * connectivity receiver registered in onCreate calls reconectar, which calls conectarI. conectarI
 * builds Cognito credentials, a fresh MQTT manager and an IoT client, loads or creates a
 * certificate in a file keystore, and connects. On Connected it subscribes to the topics stored
 * under "ESC" and calls actWdg. Incoming payloads go to messageArrived, which routes on the first
 * character and passes packed log entries to notififyBar. mqttManager, mqttConnected,
 * clientKeyStore and the static network flags are shared between these callbacks and the
 * background certificate thread.
 */
package com.quavobex.smartswitch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Clients in the same process can bind and call send or disconnect directly through AWSBinder.
 * Other callers start the service with one of the ACTION_ intents below, which onStartCommand
 * handles.
 */
public class AWSService extends Service {

    /**
     * onStartCommand handles this by building clientId from the "ID" extra. It does not open a
     * connection.
     */
    public final static String ACTION_START = "com.quavobex.smartswitch.ACTION_START";
    /**
     * Subscribes to the topic in the "VALOR" extra, but only when an MQTT manager already exists.
     */
    public final static String ACTION_RESUBS = "com.quavobex.smartswitch.ACTION_RESUBS";
    /**
     * Broadcast by messageArrived with extras "topic" and "mensaje". "mensaje" holds the trimmed
     * payload or one of the REFRESCO markers.
     */
    public final static String ACTION_MESSAGE = "com.quavobex.smartswitch.MESSAGE";
    /**
     * Publishes the "VALOR" extra to the topic in "DESTINO", but only when both are non-empty.
     */
    public final static String ACTION_SEND = "com.quavobex.smartswitch.ACTION_SEND";
    /**
     * Broadcast from the status callback when the connection is lost, just before the service
     * stops itself.
     */
    public final static String ACTION_CONN_LOST = "com.quavobex.smartswitch.ACTION_CONN_LOST";
    /**
     * Broadcast after the Connected handler has requested its subscriptions and sent the widget
     * timestamps.
     */
    public final static String ACTION_CONN_GET = "com.quavobex.smartswitch.ACTION_CONN_GET";

    private static final String TAG = "AWSService";
    /**
     * Set only by ACTION_START and read by conectarI when it builds the MQTT manager. So that
     * start must come before the first connect, or the manager is built with whatever value
     * clientId holds at that point.
     */
    String clientId;
    // --- Constants to modify per your configuration ---

    // Customer specific IoT endpoint
    private static final String CUSTOMER_SPECIFIC_ENDPOINT = "example-ats.iot.us-west-2.amazonaws.com";

    // Region of AWS IoT
    private static final Regions MY_REGION = Regions.US_WEST_2;
    // Filename of KeyStore file on the filesystem
    private static final String KEYSTORE_NAME = "iot_keystoreF";
    // Password for the private key in the KeyStore
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    // Certificate and key aliases in the KeyStore
    private static final String CERTIFICATE_ID = "default";
    private final static String COGNITO_POOL_ID = "us-west-2:00000000-0000-0000-0000-000000000000";
    AWSIotClient mIotAndroidClient;
    AWSIotMqttManager mqttManager;
    String keystorePath;
    String keystoreName;
    String keystorePassword;
    /**
     * conectarI tests this field to choose between creating a certificate and connecting. Nothing
     * sets it back to null, so once a keystore is loaded later calls always take the connect path.
     */
    KeyStore clientKeyStore = null;
    String certificateId;

    CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Written by the MQTT status callback and read by reconectar. It is true only while the last
     * reported status was Connected.
     */
    Boolean mqttConnected = false;
    Boolean enPantalla = false;
    private ConnectivityManager mConnMan;
    /**
     * Static, so the flags outlive a service instance within the process. A new instance's first
     * reconectar compares against the state last seen by the previous one.
     */
    private static boolean hasWifi = false;
    private static boolean hasMmobile = false;

    private Thread thread;
    /**
     * The same binder object is returned for every bind, so each client reaches this one service
     * instance.
     */
    private IBinder mMQTTBinder = new AWSBinder();
    /**
     * Attached to each newly created certificate before the first connect that uses it.
     */
    private static final String AWS_IOT_POLICY_NAME = "pol1";
    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private MQTTBroadcastReceiver rcv;

    public AWSService(Context s) {
        if (mqttManager != null) mqttManager.getKeepAlive();

        Log.i(TAG, "Test Service");

        if (mqttManager != null) Log.i(TAG, "Encendido Reconectar");


    }

    /**
     * Android creates a Service through its no-argument constructor. All setup happens in onCreate
     * and onStartCommand.
     */
    public AWSService() {
    }

    /**
     * getService returns the enclosing instance, so a bound client calls its public methods on the
     * running service.
     */
    public class AWSBinder extends Binder {
        public AWSService getService() {
            return AWSService.this;
        }
    }

    /**
     * Keeps static Wi-Fi and mobile flags and notes whether either changed since the last call.
     * With no manager yet it always connects; with no connectivity it disconnects and builds a new
     * manager; with connectivity back and no connection it connects again.
     */
    private void reconectar() {
        Log.i(TAG, "reconectar()");
        // Only entries whose type name is MOBILE or WIFI update the flags; every other network
        // type is ignored.
        NetworkInfo[] netInfo = mConnMan.getAllNetworkInfo();
        boolean changed = false;
        for (int i = 0; i < netInfo.length; i++) {
            if (netInfo[i].getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo[i].isConnected() != hasMmobile) {
                    hasMmobile = netInfo[i].isConnected();
                    changed = true;
                }
                Log.i(TAG, netInfo[i].getTypeName() + " is " + netInfo[i].isConnected());
            } else if (netInfo[i].getTypeName().equalsIgnoreCase("WIFI")) {
                if (netInfo[i].isConnected() != hasWifi) {
                    hasWifi = netInfo[i].isConnected();
                    changed = true;
                }
                Log.i(TAG, netInfo[i].getTypeName() + " is " + netInfo[i].isConnected());
            }
        }
        // Example: Wi-Fi drops while mobile is off. hasWifi goes from true to false and changed is
        // true, but hasConnectivity is false, so the branch below disconnects and rebuilds. When
        // Wi-Fi returns, changed and hasConnectivity are both true, and the service connects again
        // if it is not already connected.
        boolean hasConnectivity = hasMmobile || hasWifi;
        Log.i(TAG, "hasConn: " + hasConnectivity + " hasChange: " + changed + " - ");
        // The first connectivity event after the service starts always leads to a connect attempt,
        // whatever the network state.
        if (mqttManager == null) {
            Log.i(TAG, "mqttManager == null");
            conectarI();
        } else {
            if (hasConnectivity && changed) {
                // A change that restores connectivity connects again unless the manager is connected.
                if (!mqttConnected) {
                    Log.i(TAG, "hasConnectivity && hasChanged && !mqttConnected");
                    conectarI();
                }
            } else if (!hasConnectivity && mqttManager != null) {
                Log.i(TAG, "!hasConnectivity && mqttManager != null");
                // A failing disconnect is ignored so that conectarI still runs and replaces the
                // manager.
                try {
                    mqttManager.disconnect();
                } catch (Exception ignored) {
                }

                conectarI();
            }
        }
        Log.i(TAG, "reconectar() FIN");
    }

    private void conectarI() {
        Log.i(TAG, "conectarI()");

        // Initialize the AWS Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(), // context
                COGNITO_POOL_ID, // Identity Pool ID
                MY_REGION // Region
        );

        final Region region = Region.getRegion(MY_REGION);

        // MQTT Client
        mqttManager = new AWSIotMqttManager(clientId, CUSTOMER_SPECIFIC_ENDPOINT);
        // No automatic reconnect or resubscribe; keepalive of 30 seconds.
        mqttManager.setAutoReconnect(false);
        mqttManager.setAutoResubscribe(false);

        mqttManager.setKeepAlive(30);

        // IoT Client (for creation of certificate if needed)
        mIotAndroidClient = new AWSIotClient(credentialsProvider);
        mIotAndroidClient.setRegion(region);

        // The keystore file lives in the app's private files directory, so it persists across
        // service restarts.
        keystorePath = getFilesDir().getPath();
        keystoreName = KEYSTORE_NAME;
        keystorePassword = KEYSTORE_PASSWORD;
        certificateId = CERTIFICATE_ID;
        // To load cert/key from keystore on filesystem

        try {
            // The keystore is loaded only when both the file exists and it holds the alias. Any
            // exception is logged and the code falls through to the null check below, which then
            // creates a certificate.
            if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, keystoreName)) {
                if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateId, keystorePath,
                        keystoreName, keystorePassword)) {
                    Log.i(TAG, "Certificate " + certificateId
                            + " found in keystore - using for MQTT.");
                    // load keystore from file into memory to pass on connection
                    clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,
                            keystorePath, keystoreName, keystorePassword);

                } else {
                    Log.i(TAG, "Key/cert " + certificateId + " not found in keystore.");
                }
            } else {
                Log.i(TAG, "Keystore " + keystorePath + "/" + keystoreName + " not found.");
            }
        } catch (Exception e) {
            Log.i(TAG, "An error occurred retrieving cert/key from keystore.", e);
        }

        // The certificate work runs on a new thread because conectarI is called from onReceive on
        // the main thread, and Android forbids network calls there.
        if (clientKeyStore == null) {
            Log.i(TAG, "Cert/key was not found in keystore - creating new key and certificate.");

            // This path creates and stores a certificate, then connects through conectarI, which
            // finds the saved keystore.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Create a new private key and certificate. This call
                        // creates both on the server and returns them to the
                        // device.
                        CreateKeysAndCertificateRequest createKeysAndCertificateRequest =
                                new CreateKeysAndCertificateRequest();
                        // The certificate is requested as active so it can authenticate on the
                        // connect that follows.
                        createKeysAndCertificateRequest.setSetAsActive(true);
                        final CreateKeysAndCertificateResult createKeysAndCertificateResult;
                        createKeysAndCertificateResult =
                                mIotAndroidClient.createKeysAndCertificate(createKeysAndCertificateRequest);
                        Log.i(TAG,
                                "Cert ID: " +
                                        createKeysAndCertificateResult.getCertificateId() +
                                        " created.");

                        // Store the certificate and private key in the KeyStore.
                        AWSIotKeystoreHelper.saveCertificateAndPrivateKey(certificateId,
                                createKeysAndCertificateResult.getCertificatePem(),
                                createKeysAndCertificateResult.getKeyPair().getPrivateKey(),
                                keystorePath, keystoreName, keystorePassword);

                        // load keystore from file into memory to pass on connection
                        clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,
                                keystorePath, keystoreName, keystorePassword);

                        // Attach a policy to the newly created certificate.
                        // This flow assumes the policy was already created in
                        // AWS IoT and we are now just attaching it to the
                        // certificate.
                        AttachPrincipalPolicyRequest policyAttachRequest =
                                new AttachPrincipalPolicyRequest();
                        policyAttachRequest.setPolicyName(AWS_IOT_POLICY_NAME);
                        policyAttachRequest.setPrincipal(createKeysAndCertificateResult
                                .getCertificateArn());
                        // The policy is attached before conectarI runs, so the certificate already
                        // has its permissions when the connection is made.
                        mIotAndroidClient.attachPrincipalPolicy(policyAttachRequest);
                        // This recursive call runs on the background thread, loads the saved
                        // keystore again, and connects. If any earlier step threw, the catch below
                        // only logs, and no connect happens until reconectar runs again.
                        conectarI();

                    } catch (Exception e) {
                        Log.i(TAG,
                                "Exception occurred when generating new private key and certificate.",
                                e);
                    }
                }
            }).start();
        } else {
            try {
                // The status callback below fires for each state change, so its Connected branch
                // runs again and resubscribes after every new connection.
                mqttManager.connect(clientKeyStore, new AWSIotMqttClientStatusCallback() {
                    @Override
                    public void onStatusChanged(final AWSIotMqttClientStatus status,
                                                final Throwable throwable) {
                        Log.i(TAG, "Status = " + String.valueOf(status));
                        // Any status other than Connected, including connecting states, sets this
                        // to false.
                        mqttConnected = status == AWSIotMqttClientStatus.Connected;
                        if (status == AWSIotMqttClientStatus.Connected) {
                            // Subscribe to every topic of the "|"-separated list
                            String topic = leeini.retrieveset("ESC", getApplicationContext());
                            // A null or empty stored list becomes "", which skips subscribing but
                            // still reaches actWdg and the CONN_GET broadcast.
                            if (topic == null || topic.length() == 0) topic = "";

                            if (topic.length() > 0) {
                                Log.i(TAG, "Subscribe:" + topic);
                                // Example: "a/est|b/est" has "|" at index 5. The loop subscribes
                                // "a/est", leaves "b/est", and then subscribes that remainder in
                                // the else branch. The check is index > 0, so a "|" at the start
                                // of the string or of a remainder is not treated as a separator,
                                // and the whole rest is subscribed as one topic.
                                if (topic.indexOf("|") > 0) {
                                    while (topic.length() > 0) {
                                        if (topic.indexOf("|") > 0) {
                                            String tt;
                                            String sub = "";
                                            if (sub.length() == 0) {
                                                tt = topic.substring(0, topic.indexOf("|"));
                                                try {
                                                    Log.i(TAG, "Subs:" + tt);
                                                    mqttManager.subscribeToTopic(tt, AWSIotMqttQos.QOS0,
                                                            new AWSIotMqttNewMessageCallback() {
                                                                @Override
                                                                public void onMessageArrived(final String topic,
                                                                                             final byte[] data) {
                                                                    // The payload bytes are decoded with the platform
                                                                    // default charset before routing.
                                                                    String mess = new String(data);
                                                                    messageArrived(topic, mess);
                                                                }
                                                            });
                                                } catch (Exception e) {
                                                    Log.i(TAG, "Subscription error.", e);
                                                }
                                            }
                                            topic = topic.substring(topic.indexOf("|") + 1);
                                        } else {
                                            try {
                                                Log.i(TAG, "Subs:" + topic);
                                                mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                                                        new AWSIotMqttNewMessageCallback() {
                                                            @Override
                                                            public void onMessageArrived(final String to,
                                                                                         final byte[] data) {
                                                                String mess = new String(data);
                                                                messageArrived(to, mess);
                                                            }
                                                        });
                                            } catch (Exception e) {
                                                Log.i(TAG, "Subscription error.", e);
                                            }
                                            topic = "";
                                        }
                                    }
                                } else {
                                    try {
                                        mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                                                new AWSIotMqttNewMessageCallback() {
                                                    @Override
                                                    public void onMessageArrived(final String to,
                                                                                 final byte[] data) {
                                                        String mess = new String(data);
                                                        messageArrived(to, mess);
                                                    }
                                                });
                                    } catch (Exception e) {
                                        Log.i(TAG, "Subscription error.", e);
                                    }
                                }
                            }
                            // Runs on each Connected status, after the subscriptions are
                            // requested, so widget devices receive a fresh timestamp on every
                            // connect.
                            actWdg();
                            Intent message = new Intent();
                            message.setAction(AWSService.ACTION_CONN_GET);
                            sendBroadcast(message);

                        } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                            Log.i(TAG, "Desconectar en Connection Lost");

                            Intent message = new Intent();
                            message.setAction(AWSService.ACTION_CONN_LOST);
                            sendBroadcast(message);

                            // Stopping on ConnectionLost leaves the reconnect to the next start, or
                            // to connectivity coming back while a client keeps this service bound.
                            stopSelf();
                        }
                    }
                });
            } catch (final Exception e) {
                Log.e(TAG, "Connection error.", e);
                // A connect call that throws stops the service. A later start and a connectivity
                // event are then needed to connect again.
                stopSelf();
            }
        }
    }

    /**
     * Returns false both when the manager is null and when disconnect throws, because the
     * resulting exception is caught.
     */
    public boolean disconnect() {
        try {
            mqttManager.disconnect();
            return true;
        } catch (Exception e) {
            Log.i(TAG, "Err Disco:" + e.toString());
            return false;
        }
    }

    public boolean send(String destino, String valor) {
        try {
            Log.i(TAG, "send:" + destino + "   " + valor);

            // Duplicate suppression: the topic and payload joined together are compared with the
            // last published pair. Example: send("x/cmd","1") twice in a row publishes once and
            // returns false the second time.
            String lastMsg = leeini.retrieveset("lastMsg", getApplicationContext());
            if (lastMsg.equals(destino + valor)) {
                Log.i(TAG, "Mensaje repetido:" + valor);
                return false;
            }
            if (mqttManager != null) {
                valor.getBytes(Charset.forName("ISO-8859-1"));
                try {
                    // publishString takes the payload first and the topic second, so valor is the
                    // message and destino is the topic.
                    mqttManager.publishString(valor, destino, AWSIotMqttQos.QOS0);
                    // The pair is recorded only after a successful publish, so a failed publish
                    // can be retried with the same values.
                    leeini.saveset("lastMsg", destino + valor, getApplicationContext());
                } catch (Exception e) {
                    Log.e(TAG, "Publish error. ", e);
                    // Any publish failure, or a missing manager below, stops the service and
                    // returns false.
                    stopSelf();
                    return false;
                }
            } else {
                Log.e(TAG, "Publish error null.");
                stopSelf();
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Publish error general. ", e);
            stopSelf();
            return false;
        }
    }

    public String getThread(){
        return Long.valueOf(thread.getId()).toString();
    }

    /**
     * Routes on the first character of the payload: "Y" carries log entries, "Q" carries
     * device-list commands, "0" and "1" carry switch state with optional log entries, and anything
     * else is broadcast unchanged.
     */
    public void messageArrived(String topic, String mess) {
        try {
            Log.i(TAG, "Message arrived from topic:" + topic);
            String topicCmd = "";

            boolean notif = false;
            Intent ms = new Intent();
            ms.setAction(AWSService.ACTION_MESSAGE);
            ms.putExtra("topic", topic);

            // A null payload returns before anything is broadcast.
            if (mess == null) {
                return;
            }
            if (topic.contains("est")) {
                // The last three characters are replaced by "cmd". Example: "home/dev1/est" gives
                // "home/dev1/cmd", which is where the "Y" acknowledgement below is sent.
                topicCmd = topic.substring(0, topic.length() - 3) + "cmd";
            }
            String devID = leeini.retrieveset("devID", getApplicationContext());
            // An empty payload makes substring throw, and the outer catch only logs it, so nothing
            // is broadcast.
            switch (mess.substring(0, 1)) {

                case ("Y"):
                    if (mess.equals("Y00")) {
                        return;
                    }
                    Log.i(TAG, "Message:" + mess);
                    // 17 characters means "Y" plus one 16-character entry. 34 characters holds two
                    // entries, at indexes 1–16 and 18–33, with index 17 skipped as a separator.
                    // Only the two-entry form sets notif, so only that form is acknowledged. "Y"
                    // payloads are never broadcast.
                    if (mess.length() == 17) {
                        String ultlog = mess.substring(1);
                        notififyBar(topic, ultlog);
                    } else if (mess.length() == 34) {
                        String ultlog = mess.substring(1, 17);
                        notififyBar(topic, ultlog);
                        ultlog = mess.substring(18);
                        notififyBar(topic, ultlog);
                        ultlog = "";
                        notif = true;
                    }
                    // The acknowledgement goes only to a command topic that contains this app's
                    // stored devID.
                    if (topicCmd.length() > 0) {
                        if (topicCmd.contains(devID) && notif) {
                            send(topicCmd, "Y");
                        }
                    }
                    return;
                case ("Q"):
                    // "Q5<devId>" removes a device, "Q6" asks for a refresh
                    if (mess.substring(1, 2).contains("5")) {
                        try {
                            // Example: "Q5abc" removes the device "abc". A bare "Q" makes
                            // substring(1,2) throw, and the outer catch logs it without
                            // broadcasting.
                            String devId = mess.substring(2);
                            leeini.borrardispo(getApplicationContext(), devId);
                            ms.putExtra("mensaje", "REFRESCO");
                            sendBroadcast(ms);
                        } catch (Exception e) {

                        }
                        return;
                    } else if (mess.substring(1, 2).contains("6")) {
                        ms.putExtra("mensaje", "REFRESCOB");
                        sendBroadcast(ms);
                        return;
                    }
                    // Any other "Q" command is broadcast unchanged for the receiving component to
                    // handle.
                    ms.putExtra("mensaje", mess);
                    sendBroadcast(ms);
                    return;
                case ("0"):
                    // State payloads are 24 characters when they contain "@" and 16 when they do
                    // not; anything longer is a log tail. Example: 16 state characters plus a
                    // 17-character tail split into the state and one entry. The tail's first
                    // character is skipped, and a 34-character tail yields two entries.
                    if (mess.contains("@")) {
                        if (mess.length() > 24) {
                            String ultlog = mess.substring(24);
                            mess = mess.substring(0, 24);
                            if (ultlog.length() == 17) {
                                notififyBar(topic, ultlog.substring(1));
                            } else if (ultlog.length() == 34) {
                                notififyBar(topic, ultlog.substring(1, 17));
                                notififyBar(topic, ultlog.substring(18));
                                ultlog = "";
                                notif = true;
                            }
                        }
                    } else {
                        if (mess.length() > 16) {
                            String ultlog = mess.substring(16);
                            mess = mess.substring(0, 16);
                            if (ultlog.length() == 17) {
                                notififyBar(topic, ultlog.substring(1));
                            } else if (ultlog.length() == 34) {
                                notififyBar(topic, ultlog.substring(1, 17));
                                notififyBar(topic, ultlog.substring(18));
                                ultlog = "";
                                notif = true;
                            }

                        }

                    }
                    // Widgets and the ACTION_MESSAGE broadcast receive only the trimmed state. The
                    // topic is passed as the widget devId.
                    updateWidgets(getApplicationContext(), topic, mess);
                    ms.putExtra("mensaje", mess);
                    sendBroadcast(ms);
                    if (topicCmd.length() > 0) {
                        if (topicCmd.contains(devID) && notif) {
                            send(topicCmd, "Y");
                        }
                    }
                    return;
                // Handled the same way as "0": the tail is split off, widgets are updated, the
                // state is broadcast, and two-entry tails are acknowledged.
                case ("1"):
                    if (mess.contains("@")) {
                        if (mess.length() > 24) {
                            String ultlog = mess.substring(24);
                            mess = mess.substring(0, 24);
                            if (ultlog.length() == 17) {
                                notififyBar(topic, ultlog.substring(1));
                            } else if (ultlog.length() == 34) {
                                notififyBar(topic, ultlog.substring(1, 17));
                                notififyBar(topic, ultlog.substring(18));
                                ultlog = "";
                                notif = true;
                            }
                        }
                    } else {
                        if (mess.length() > 16) {
                            String ultlog = mess.substring(16);
                            mess = mess.substring(0, 16);
                            if (ultlog.length() == 17) {
                                notififyBar(topic, ultlog.substring(1));
                            } else if (ultlog.length() == 34) {
                                notififyBar(topic, ultlog.substring(1, 17));
                                notififyBar(topic, ultlog.substring(18));
                                ultlog = "";
                                notif = true;
                            }

                        }

                    }
                    updateWidgets(getApplicationContext(), topic, mess);
                    ms.putExtra("mensaje", mess);
                    sendBroadcast(ms);
                    if (topicCmd.length() > 0) {
                        if (topicCmd.contains(devID) && notif) {
                            send(topicCmd, "Y");
                        }
                    }
                    return;
                default:
                    ms.putExtra("mensaje", mess);
                    sendBroadcast(ms);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception:" + e.toString());
        }
    }

    private void notififyBar(String topic, String data) {
        try {
            // Stored per topic under "UL" plus the topic, so an entry repeated on the same topic
            // is dropped before it is stored or shown.
            String lastNotif = leeini.retrieveset("UL" + topic, getApplicationContext());
            if (lastNotif.equals(data)) {
                return;
            }
            leeini.saveset("UL" + topic, data, getApplicationContext());

            // Packed log entry: date, time, on/off state and trigger source
            int estadoFecha = Integer.parseInt(data.substring(0, 4), 16);
            int diaHora = Integer.parseInt(data.substring(4, 8), 16);
            data.substring(8);
            int year = (estadoFecha & 0x07f0) >> 4;
            int month = (estadoFecha & 0xf);
            int day = (diaHora & 0xf800) >> 11;
            int hour = (diaHora & 0x07c0) >> 6;
            int minu = (diaHora & 0x003f);
            int onoff = (estadoFecha & 0x8000) / 32768;
            int modo = (estadoFecha & 0x3800) >> 11;
            String icon = "i";
            String devId = "";
            String name = "";
            String nameGpo = "";
            boolean found = false;
            int resId = 0;
            String mensaje = "";
            if (onoff == 1) mensaje = "Encendido por ";
            else mensaje = "Apagado por ";
            // Source codes 4 to 7 add no text, leaving the message ending in "por ".
            switch (modo) {
                case (0):
                    mensaje += "Botón";
                    break;
                case (1):
                    mensaje += "App";
                    break;
                case (2):
                    mensaje += "Timers";
                    break;
                case (3):
                    mensaje += "Botón ext.";
                    break;
            }
            // Scans "dev00" to "dev99" and stops at the first null or empty entry. Hitting that
            // gap returns before both history and notification. A record is "X", a character below
            // "3", then "|@"-separated fields: device id, icon number, name, an unused field, and
            // group name. A device matches when the topic contains its id.
            for (int i = 0; i < 100; i++) {
                String sg = leeini.retrieveset("dev" + String.format("%02d", i), getApplicationContext());
                if (sg == null) {
                    return;
                } else {
                    if (sg.length() == 0) {
                        return;
                    } else {
                        if (sg.substring(0, 1).equals("X")) {
                            if (sg.substring(1, 2).compareTo("3") < 0) {
                                sg = sg.substring(2);
                                devId = sg.substring(0, sg.indexOf("|@"));
                                if (topic.contains(devId)) {
                                    found = true;
                                    sg = sg.substring(sg.indexOf("|@") + 2);
                                    // The icon field must parse as an integer. If it does not,
                                    // parseInt throws, the empty catch at the end swallows it, and
                                    // no history or notification is produced.
                                    Integer.parseInt(sg.substring(0, sg.indexOf("|@")));
                                    icon += sg.substring(0, sg.indexOf("|@"));
                                    sg = sg.substring(sg.indexOf("|@") + 2);
                                    name = sg.substring(0, sg.indexOf("|@"));
                                    sg = sg.substring(sg.indexOf("|@") + 2);
                                    if (sg.contains("|@")) {

                                        sg.substring(0, sg.indexOf("|@"));
                                        sg = sg.substring(sg.indexOf("|@") + 2);
                                        if (sg.contains("|@")) {
                                            nameGpo = sg.substring(0, sg.indexOf("|@"));
                                            sg = sg.substring(sg.indexOf("|@") + 2);
                                            sg.substring(0, sg.indexOf("|@"));
                                        }
                                    }
                                    // The resource "i" plus the icon number is looked up as a
                                    // drawable. A missing name yields 0.
                                    resId = getApplicationContext().getResources().getIdentifier(icon, "drawable", getApplicationContext().getPackageName());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (found) {

                String ntf = leeini.retrieveset("ntf", getApplicationContext());

                // History is kept only for single 16-character entries of devices without a group
                // name.
                if (data.length() == 16 && nameGpo.length() == 0) {
                    String historial = "";
                    historial = leeini.retrieveset("H" + devId, getApplicationContext());
                    if (historial == null) historial = "";
                    // History is a string of 16-character entries. 1584 is 99 entries, so a string
                    // above that drops its oldest entry before appending. Example: 1600 characters
                    // becomes 1584 and then 1600 again, capping it at 100 entries. A length that
                    // is not a multiple of 16 resets the history to empty, without appending the
                    // new entry.
                    if (historial.length() % 16 == 0) {
                        if (historial.length() > 1584) {
                            historial = historial.substring(16);
                            historial = historial + data;
                        } else {
                            historial = historial + data;
                        }
                    } else {
                        historial = "";
                    }
                    leeini.saveset("H" + devId, historial, getApplicationContext());
                }
                // Notifications appear only when the stored "ntf" setting equals "1". History is
                // saved either way.
                if (ntf.equals("1")) {
                    Calendar cal = Calendar.getInstance();

                    cal.set(Calendar.YEAR, 2000 + year);
                    // Calendar months start at zero, so the decoded month 3 is stored as 2.
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minu);
                    cal.set(Calendar.SECOND, 0);

                    Intent intento = new Intent();

                    PendingIntent pintento = PendingIntent.getActivity(getApplicationContext(), 0, intento, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The id is based on seconds, so two notifications posted in the same second
                    // share an id, and the second replaces the first.
                    int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        String ChannelID = "sswitch";
                        NotificationChannel mChannel = new NotificationChannel(ChannelID, ChannelID, NotificationManager.IMPORTANCE_DEFAULT);
                        mChannel.setDescription("Smart Switch");
                        mChannel.enableLights(false);
                        mChannel.enableVibration(false);
                        mChannel.setShowBadge(false);
                        mNotificationManager.createNotificationChannel(mChannel);
                        mNotificationManager.notify(id, new NotificationCompat.Builder(getApplicationContext(), ChannelID)
                                .setSmallIcon(resId)
                                .setContentTitle(name)
                                .setContentText(String.format("%02d:%02d - ", hour, minu) + mensaje)
                                .setContentIntent(pintento)
                                .setGroup("com.smartswitch.SSWITCH")
                                .setWhen(cal.getTimeInMillis())
                                .setShowWhen(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .build());
                    } else {
                        // Before Android O no channel is used. A fixed small icon is shown, and
                        // the device icon becomes the large bitmap.
                        NotificationManager mNotifyMgr = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.notify(id, new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.i2)
                                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), resId))
                                .setContentTitle(name)
                                .setContentText(String.format("%02d:%02d - ", hour, minu) + mensaje)
                                .setContentIntent(pintento)
                                .setGroup("com.smartswitch.SSWITCH")
                                .setWhen(cal.getTimeInMillis())
                                .setShowWhen(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .build());
                    }
                }

            }
        } catch (Exception ex) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind called");
        return mMQTTBinder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // The filter holds only CONNECTIVITY_ACTION, and rcv is registered only here, so the
        // screen branches of the receiver are never reached through this registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        rcv = new MQTTBroadcastReceiver();
        registerReceiver(rcv, filter);

        // This is set after registering, but onReceive runs on the main thread only after onCreate
        // returns, so reconectar always finds mConnMan set.
        mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        try {
            // A failure to unregister, for example when the receiver was never registered, is
            // logged and does not block super.onDestroy.
            unregisterReceiver(rcv);
        } catch (Exception ex) {
            Log.i(TAG, "onDestroy E:" + ex);
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");

        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        try {
            // A null intent makes getAction throw. The catch then returns START_STICKY, while
            // every path that does not throw returns START_NOT_STICKY.
            String actx = intent.getAction();
            if (actx != null) {
                Log.i(TAG, "onStartCommand():" + actx);
                switch (actx) {
                    case (AWSService.ACTION_RESUBS):
                        if (mqttManager != null) {
                            try {
                                String valor1 = intent.getStringExtra("VALOR");

                                mqttManager.subscribeToTopic(valor1, AWSIotMqttQos.QOS0,
                                        new AWSIotMqttNewMessageCallback() {
                                            @Override
                                            public void onMessageArrived(final String topic,
                                                                         final byte[] data) {
                                                String mensaje = new String(data);
                                                messageArrived(topic, mensaje);
                                            }
                                        });
                            } catch (Exception e) {
                                Log.i(TAG, "Subscription error.", e);
                            }
                        }
                        break;
                    case (AWSService.ACTION_START):
                        // Seconds since the epoch are appended to give a new client id on each
                        // start. Example: ID "abc" at 1234567890 seconds gives "abc1234567890".
                        Long ms = System.currentTimeMillis() / 1000;
                        clientId = intent.getStringExtra("ID") + ms.toString();
                        Log.i(TAG, "onStartCommand() DEVID:" + clientId);
                        break;
                    case (AWSService.ACTION_SEND):
                        String valor = intent.getStringExtra("VALOR");
                        String destino = intent.getStringExtra("DESTINO");
                        if (valor == null) valor = "";
                        if (destino == null) destino = "";
                        Log.i(TAG, "AWSService.ACTION_SEND:" + valor + "   " + destino);
                        // An empty or missing value or destination is dropped without calling
                        // send.
                        if (valor.length() > 0 && destino.length() > 0) {
                            send(destino, valor);
                        }
                        break;
                }
            } else {
                Log.i(TAG, "onStartCommand() NULL");
            }
        } catch (Exception ex) {
            Log.i(TAG, "onStartCommnad ERROR:" + ex.toString());
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Static so it can be called with any Context. It asks the widget list views to reload and
     * broadcasts BOTON_CAMBIO to the boton provider, carrying all its widget ids, the command and
     * the device id.
     */
    public static void updateWidgets(Context cont, String devId, String comando) {
        Log.i(TAG, "updateWidgets()");

        try {
            Intent changev = new Intent(cont.getApplicationContext(), boton.class);
            changev.setAction("com.quavobex.smartswitch.BOTON_CAMBIO");
            AppWidgetManager awm = AppWidgetManager.getInstance(cont);
            int[] appWidgetIds = awm.getAppWidgetIds(new ComponentName(cont, boton.class));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                awm.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list);
            }
            changev.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            changev.putExtra("com.quavobex.smartswitch.comando", comando);
            changev.putExtra("com.quavobex.smartswitch.devId", devId);
            cont.sendBroadcast(changev);

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
        }
    }

    /**
     * Reads "devW00" to "devW99" and stops at the first null or empty entry. Each device receives
     * "8" followed by a 14-digit local timestamp, for example "820240101120000"-style 15-character
     * payloads. Because send drops repeats of the same topic and payload, a second call within the
     * same second sends nothing.
     */
    private void actWdg() {
        for (int i = 0; i < 100; i++) {
            String dev = leeini.retrieveset("devW" + String.format("%02d", i), getApplicationContext());
            if (dev == null) {
                break;
            } else {

                if (dev.length() == 0) {
                    break;
                } else {
                    Log.i(TAG, "actWdg:" + dev);
                    send(dev, "8" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                }
            }
        }
    }

    class MQTTBroadcastReceiver extends BroadcastReceiver {

        private boolean screenOff;

        public MQTTBroadcastReceiver() {

            screenOff = false;

        }

        @Override

        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                Log.i(TAG, "ACTION_SCREEN_OFF");

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                Log.i(TAG, "ACTION_SCREEN_ON");

            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                Log.i(TAG, "CONNECTIVITY_ACTION");

                // The change is relayed as a plain "CONNECTIVITY_ACTION" broadcast for other
                // components, before reconectar updates the flags and connection.
                Intent itent = new Intent("CONNECTIVITY_ACTION");

                sendBroadcast(itent);
                reconectar();
            }

        }
    }

}
