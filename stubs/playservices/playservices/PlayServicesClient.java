// Stand-in for Google Play services (not on these machines): the GoogleApiClient that ShadowGoogleApiClientBuilder
// builds. connect() reaches the installed stand-in at once; the app calls connect, isConnected and disconnect, and
// the other members, abstract in GoogleApiClient, are not used by the app.
package playservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Unlike Play services' client, a connection here never fails, so no OnConnectionFailedListener is
 * ever called and onConnected always follows connect unless disconnect comes first.
 */
public class PlayServicesClient extends GoogleApiClient {
    final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    /** The app's listeners of location updates, and what each takes Android's updates with. */
    final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    PlayServicesClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** As Play services: onConnected comes on the main thread; a connected client is not connected again. */
    @Override
    public void connect() {
        if (connected) return;
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    /**
     * These throw UnsupportedOperationException, where the real client answers or registers;
     * isConnecting, for one, returns a boolean there.
     */
    @Override public boolean hasConnectedApi(Api<?> api) { throw new UnsupportedOperationException(); }
    @Override public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }
    @Override public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }
    @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { throw new UnsupportedOperationException(); }
    @Override public void reconnect() { throw new UnsupportedOperationException(); }
    @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
    @Override public void stopAutoManage(FragmentActivity activity) { throw new UnsupportedOperationException(); }
    @Override public boolean isConnecting() { throw new UnsupportedOperationException(); }
    @Override public void registerConnectionCallbacks(ConnectionCallbacks c) { throw new UnsupportedOperationException(); }
    @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { throw new UnsupportedOperationException(); }
    @Override public void unregisterConnectionCallbacks(ConnectionCallbacks c) { throw new UnsupportedOperationException(); }
    @Override public void registerConnectionFailedListener(OnConnectionFailedListener l) { throw new UnsupportedOperationException(); }
    @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { throw new UnsupportedOperationException(); }
    @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) { throw new UnsupportedOperationException(); }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { throw new UnsupportedOperationException(); }
}
