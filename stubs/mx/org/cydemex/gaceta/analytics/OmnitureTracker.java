// Stand-in for the transport to the outside analytics service, which cannot be had here. It records
// the events it is given while tracking is enabled and logs them; it sends nothing anywhere.
package mx.org.cydemex.gaceta.analytics;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

@Singleton
public class OmnitureTracker {

    private final List<TrackEvent> _trackedEvents = new ArrayList<TrackEvent>();

    private boolean _trackingEnabled = false;

    @Inject
    public OmnitureTracker() {
    }

    public synchronized void setTrackingEnabled(boolean enabled) {
        _trackingEnabled = enabled;
    }

    /**
     * Records a copy of the event, as it is now, while tracking is enabled; otherwise drops it.
     */
    public synchronized void track(TrackEvent event) {
        if (_trackingEnabled) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Tracked: %s", event);
            _trackedEvents.add(new TrackEvent(event));
        } else {
            DpsLog.v(DpsLogCategory.ANALYTICS, "Tracking disabled, dropped: %s", event);
        }
    }

    /**
     * The events recorded so far, oldest first.
     */
    public synchronized List<TrackEvent> getTrackedEvents() {
        return new ArrayList<TrackEvent>(_trackedEvents);
    }
}
