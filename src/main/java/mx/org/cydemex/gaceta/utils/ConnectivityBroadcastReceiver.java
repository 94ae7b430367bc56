package mx.org.cydemex.gaceta.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;

/**
 * Receives CONNECTIVITY_CHANGE (declared in the manifest) and lets NetworkUtils tell its
 * listeners.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * Null until the first onReceive injects it, because the system creates the receiver itself
     * and not through the graph.
     */
    @Inject
    NetworkUtils _networkUtils;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injected here, not at construction: the system builds receivers before the app graph
        // may be asked for anything.
        if (_networkUtils == null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
        _networkUtils.onConnectivityChanged();
    }
}
