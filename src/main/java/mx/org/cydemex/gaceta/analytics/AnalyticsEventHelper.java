package mx.org.cydemex.gaceta.analytics;

/**
 * Helpers for events that were built earlier and are sent later.
 */
public final class AnalyticsEventHelper {

    private AnalyticsEventHelper() {
    }

    /**
     * A cached event is sent with the network and orientation of the moment it is sent, taken
     * from the current event.
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent, TrackEvent currentEvent) {
        // Every other property of the cached event stays as it was built.
        cachedEvent.networkType = currentEvent.networkType;
        cachedEvent.orientation = currentEvent.orientation;
    }
}
