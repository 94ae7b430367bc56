package mx.org.cydemex.gaceta.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Kind of the active network, as reported to JavaScript and analytics.
 */
public enum NetworkType {
    /**
     * These strings are what toString hands to JavaScript and analytics; renaming them changes
     * that output.
     */
    WIFI("wifi"),
    MOBILE("mobile"),
    ETHERNET("ethernet"),
    UNKNOWN("unknown");

    private final String _value;

    NetworkType(String value) {
        _value = value;
    }

    /**
     * UNKNOWN for a null network or a type not listed here.
     */
    public static NetworkType getNetworkType(NetworkInfo info) {
        if (info == null) {
            return UNKNOWN;
        }
        // Any type not listed below falls to UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return ETHERNET;
            default:
                return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return _value;
    }
}
