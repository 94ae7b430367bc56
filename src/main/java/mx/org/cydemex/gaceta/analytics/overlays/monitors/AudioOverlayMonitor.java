package mx.org.cydemex.gaceta.analytics.overlays.monitors;

import mx.org.cydemex.gaceta.analytics.TrackEvent;
import mx.org.cydemex.gaceta.analytics.TrackEventType;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * Monitors the audio overlay.
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {

            /**
     * The constructor for the audio overlay.
     *
     * @param handler Handler.
     */
public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

            /**
     * Tracks for the start.
     *
     * @param cachedEvent Cached event.
     */
    @Override
    public void monitorOverlayStarted(TrackEvent cachedEvent) {
        // This must be read before the base call records the event, otherwise the overlay would
        // already look monitored and AUDIO_STARTED would never fire.
        boolean shouldFireAudioStart = !isOverlayMonitored(cachedEvent.overlayName);
        super.monitorOverlayStarted(cachedEvent);
        if (shouldFireAudioStart) {
            // A copy is dispatched so the cached start event, reused later for the stop, keeps its
            // own event types.
            TrackEvent event = TrackEvent.duplicateEventWithAllProperties(cachedEvent, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(event);
        }
    }

            /**
     * Stops the tracking
     *
     * @param overlayName Overlay name.
     * @param stoppingOverlayEvent The stop event.
     */
    @Override
    public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent stoppingOverlayEvent) {
        // The cached event must be taken before the base call removes it from the map.
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayName);
        super.dispatchOverlayStoppedEvent(overlayName, stoppingOverlayEvent);

        // AUDIO_STOPPED follows the stop event only when a start was cached, so an unknown overlay
        // sends neither.
        if (cachedEvent != null) {
            TrackEvent event = TrackEvent.duplicateEventWithAllProperties(cachedEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(event);
        }
    }
}
