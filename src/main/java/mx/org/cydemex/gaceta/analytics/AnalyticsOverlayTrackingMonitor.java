package mx.org.cydemex.gaceta.analytics;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.analytics.overlays.monitors.AudioOverlayMonitor;
import mx.org.cydemex.gaceta.analytics.overlays.monitors.OverlayStopMonitor;
import mx.org.cydemex.gaceta.analytics.overlays.monitors.VideoOverlayMonitor;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * Sends overlay events, keeping each started overlay in the monitor for its type (audio, video or
 * any other) so that its stop is sent once, from its start event, when the overlay stops or the
 * reader leaves the article.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {

    /**
     * Parallel to VIDEO_MILESTONE_TYPES by index and kept ascending, since the loop in
     * monitorVideoEvent stops at the first milestone not reached.
     */
    private static final int[] VIDEO_MILESTONE_PERCENTS = { 25, 50, 75, 100 };
    private static final TrackEventType[] VIDEO_MILESTONE_TYPES = { TrackEventType.FOLIO_VIDEO_MILESTONE_25,
            TrackEventType.FOLIO_VIDEO_MILESTONE_50, TrackEventType.FOLIO_VIDEO_MILESTONE_75,
            TrackEventType.FOLIO_VIDEO_MILESTONE_100 };

    private final OmnitureTracker _omnitureTracker;
    private final OverlayStopMonitor _overlayStopMonitor;
    private final AudioOverlayMonitor _audioOverlayMonitor;
    private final VideoOverlayMonitor _videoOverlayMonitor;

    /** Duration of each started video, by overlay name. */
    private final Map<String, Integer> _videoDurations = new HashMap<String, Integer>();
    /** Number of milestones already sent for each started video, by overlay name. */
    private final Map<String, Integer> _videoMilestonesSent = new HashMap<String, Integer>();

    /**
     * Receives what the monitors dispatch. A stop is sent only while its monitor is dispatching it.
     */
    private final Signal.Handler<TrackEvent> _monitorHandler = new Signal.Handler<TrackEvent>() {
        @Override
        public void onDispatch(TrackEvent event) {
            // Events other than stops pass straight to the tracker.
            if (event.eventTypes.contains(TrackEventType.FOLIO_OVERLAY_STOP)
                    && !getMonitor(event.overlayType).shouldSendOverlayStop(event.overlayName)) {
                return;
            }
            _omnitureTracker.track(event);
        }
    };

    @Inject
    public AnalyticsOverlayTrackingMonitor(OmnitureTracker omnitureTracker) {
        _omnitureTracker = omnitureTracker;
        // The monitors send through _monitorHandler, so the stops they dispatch go through its
        // filter.
        _overlayStopMonitor = new OverlayStopMonitor(_monitorHandler);
        _audioOverlayMonitor = new AudioOverlayMonitor(_monitorHandler);
        _videoOverlayMonitor = new VideoOverlayMonitor(_monitorHandler);
    }

    /**
     * Any other type, null included, goes to the general monitor.
     */
    private OverlayStopMonitor getMonitor(OverlayType overlayType) {
        if (overlayType == OverlayType.AUDIO) {
            return _audioOverlayMonitor;
        } else if (overlayType == OverlayType.VIDEO) {
            return _videoOverlayMonitor;
        }
        return _overlayStopMonitor;
    }

    public synchronized void monitorOverlayStarted(TrackEvent startEvent) {
        // The start is sent at once; the monitor keeps it to build the later stop.
        _omnitureTracker.track(startEvent);
        getMonitor(startEvent.overlayType).monitorOverlayStarted(startEvent);
    }

    /**
     * Sends the stop of a started overlay; the stop of an overlay that was not started is dropped.
     */
    public synchronized void monitorOverlayStopped(TrackEvent stopEvent) {
        getMonitor(stopEvent.overlayType).monitorOverlayStopped(stopEvent);
    }

    /**
     * Sends the stop of every started overlay, with the network and orientation of the current
     * event.
     */
    public synchronized void dispatchOverlayStoppedEvents(TrackEvent currentEvent) {
        _overlayStopMonitor.dispatchOverlayStoppedEvents(currentEvent);
        _audioOverlayMonitor.dispatchOverlayStoppedEvents(currentEvent);
        _videoOverlayMonitor.dispatchOverlayStoppedEvents(currentEvent);
        // After leaving, a video sends no more milestones until it starts again.
        _videoDurations.clear();
        _videoMilestonesSent.clear();
    }

    /**
     * Engagement type of the started overlay, or null when it was not started.
     */
    public synchronized EngagementType getEngagementTypeOfOverlay(String overlayName, OverlayType overlayType) {
        return getMonitor(overlayType).getEngagementTypeOfTriggeringOverlay(overlayName);
    }

    public synchronized void monitorVideoStarted(TrackEvent videoEvent) {
        _videoDurations.put(videoEvent.overlayName, videoEvent.videoDuration);
        // Starting a video again resets its count, so its milestones are sent once more.
        _videoMilestonesSent.put(videoEvent.overlayName, 0);
        _omnitureTracker.track(_videoOverlayMonitor.updateEventFromStart(videoEvent));
    }

    /**
     * Sends a video stop, pause or resume, then the milestones its position passed that were not
     * sent yet.
     */
    public synchronized void monitorVideoEvent(TrackEvent videoEvent) {
        _omnitureTracker.track(_videoOverlayMonitor.updateEventFromStart(videoEvent));

        // No duration means the video was never started. A duration of 0 or less is skipped too,
        // since every milestone would pass at position 0.
        Integer duration = _videoDurations.get(videoEvent.overlayName);
        Integer milestonesSent = _videoMilestonesSent.get(videoEvent.overlayName);
        // Milestones are made from the cached start, so none are sent once the overlay has stopped.
        if (duration == null || duration <= 0 || milestonesSent == null
                || !_videoOverlayMonitor.isOverlayMonitored(videoEvent.overlayName)) {
            return;
        }
        int milestone = milestonesSent;
        // Example: duration 60000 and position 31000 give 3100000, which passes 1500000 and
        // 3000000 but not 4500000. So the 25 and 50 milestones are sent and the count becomes 2.
        // The long casts keep position * 100 from overflowing int past 21474836 ms.
        while (milestone < VIDEO_MILESTONE_PERCENTS.length
                && (long) videoEvent.videoPosition * 100 >= (long) duration * VIDEO_MILESTONE_PERCENTS[milestone]) {
            TrackEvent milestoneEvent = _videoOverlayMonitor.getMilestoneVideoEvent(videoEvent.overlayName,
                    VIDEO_MILESTONE_TYPES[milestone]);
            // A milestone with no cached event is skipped but still counted, so it is not tried
            // again.
            if (milestoneEvent != null) {
                AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(milestoneEvent, videoEvent);
                _omnitureTracker.track(milestoneEvent);
            }
            milestone++;
        }
        // The count only grows, so seeking back does not resend milestones.
        _videoMilestonesSent.put(videoEvent.overlayName, milestone);
    }
}
