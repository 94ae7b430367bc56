package mx.org.cydemex.gaceta.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Current network state, and a signal for each connectivity change that
 * {@link ConnectivityBroadcastReceiver} receives.
 */
@Singleton
public class NetworkUtils {

    private final ConnectivityManager _connectivityManager;

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    @Inject
    public NetworkUtils(ConnectivityManager connectivityManager, SignalFactory signalFactory) {
        _connectivityManager = connectivityManager;
        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * The active network, or null when there is none.
     */
    public NetworkInfo getNetworkInfo() {
        // The network may still be connecting; isOnline also requires it to be connected.
        return _connectivityManager.getActiveNetworkInfo();
    }

    public boolean isOnline() {
        final NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkMetered() {
        return _connectivityManager.isActiveNetworkMetered();
    }

    /**
     * Dispatches the active network (null when offline) after each connectivity change.
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Package-private, so it is called only from this package's receiver. It sends the state as
     * read now, which may differ from what the broadcast announced.
     */
    void onConnectivityChanged() {
        final NetworkInfo info = getNetworkInfo();
        DpsLog.d(DpsLogCategory.NETWORK, "Connectivity changed: %s", info);
        // Dispatches null when there is no active network.
        _networkChangedSignal.dispatch(info);
    }
}
