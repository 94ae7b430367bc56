package mx.org.cydemex.gaceta.analytics.overlays.monitors;

import mx.org.cydemex.gaceta.analytics.AnalyticsEventHelper;
import mx.org.cydemex.gaceta.analytics.TrackEvent;
import mx.org.cydemex.gaceta.analytics.TrackEventType;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * Monitors a video overlay.
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {

                    /**
     * The video constructor.
     *
     * @param handler Handler.
     */
public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /**
     * Updates the state of the event.
     *
     * @param videoEvent The event.
     * @return Returns the same event with 'engagement type' set to what the
     *          start event had it.
     */
    public TrackEvent updateEventFromStart(TrackEvent videoEvent) {
        // Only video events for an overlay with a cached start are changed; all others are
        // returned unchanged.
        if (videoEvent.overlayType == OverlayType.VIDEO &&
                _overlayStartEvents.containsKey(videoEvent.overlayName)) {
            videoEvent.engagementType = _overlayStartEvents.get(videoEvent.overlayName).engagementType;
        }
        return videoEvent;
    }

    /**
     * Milestone for the video.
     *
     * @param videoId Video id.
     * @param milestoneEventType Milestone event type.
     * @return Returns the cached start event turned into a milestone event,
     *         or null if no start event was tracked.
     */
    public TrackEvent getMilestoneVideoEvent(String videoId, TrackEventType milestoneEventType) {
        TrackEvent event = null;
        // With no cached start the result is null and nothing is changed.
        if (!_overlayStartEvents.containsKey(videoId)) {
            //should not happen
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", videoId);
        } else {
            event = _overlayStartEvents.get(videoId);
            // The cached start event is changed in place, so a later stop dispatched from it first
            // resets its types again.
            event.eventTypes.clear();
            event.eventTypes.add(milestoneEventType);
            // The event is passed as both the cached and the current event, so no network or
            // orientation data from another event is applied.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event,
                    event);
        }
        return event;
    }
}
