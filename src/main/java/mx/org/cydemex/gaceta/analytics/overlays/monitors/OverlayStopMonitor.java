package mx.org.cydemex.gaceta.analytics.overlays.monitors;

import java.util.HashMap;
import java.util.Map;

import mx.org.cydemex.gaceta.analytics.AnalyticsEventHelper;
import mx.org.cydemex.gaceta.analytics.EngagementType;
import mx.org.cydemex.gaceta.analytics.TrackEvent;
import mx.org.cydemex.gaceta.analytics.TrackEventType;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * Stop monitor.
 */
public class OverlayStopMonitor {

	/**
	 * Start events keyed by overlay name; an entry is present from the first start until its stop
	 * is dispatched.
	 */
	protected Map<String, TrackEvent> _overlayStartEvents;
	private String _currentOverlayBeingStopped;
	protected Signal.Handler<TrackEvent> _handler;

	/**
	 * The constructor with the handler.
	 * 
	 * @param handler Handler.
	 */
	public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
		_handler = handler;
		_overlayStartEvents = new HashMap<String, TrackEvent>();
	}

	/**
	 * Checks if the overlay is monitored.
	 * 
	 * @param overlayName Overlay name.
	 * @return Returns true if the overlay is present on the map.
	 */
	public boolean isOverlayMonitored(String overlayName) {
		return _overlayStartEvents.containsKey(overlayName);
	}

	/**
	 * Finds out if it sends the stop action.
	 * 
	 * @param overlayName Overlay name.
	 * @return True if the event being stopped is the same as the overlay.
	 */
	public boolean shouldSendOverlayStop(String overlayName) {
		// True only during the handler call that dispatches that overlay's stop.
		return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
	}

	/**
	 * Sends the event of everything that's being stopped.
	 * 
	 * @param stoppingOverlayEvent The event stopping.
	 */
	public void dispatchOverlayStoppedEvents(TrackEvent stoppingOverlayEvent) {
		// Keys are copied first because each dispatch removes its entry, and removing while
		// iterating the live key set would throw ConcurrentModificationException.
		String[] overlayIds = _overlayStartEvents.keySet().toArray(new String[] {});
		for (String overlayName : overlayIds)
			dispatchOverlayStoppedEvent(overlayName, stoppingOverlayEvent);
	}

	/**
	 * Records the start event if the overlay isn't monitored yet.
	 * 
	 * @param startEvent The event that started.
	 */
	public void monitorOverlayStarted(TrackEvent startEvent) {
		// A repeated start keeps the first cached event and its engagement type.
		if (!this.isOverlayMonitored(startEvent.overlayName)) {
			_overlayStartEvents.put(startEvent.overlayName, startEvent);
		}
	}

	/**
	 * Tracks the dispatch of the overlay.
	 * 
	 * @param stoppingOverlayEvent Stopping event.
	 */
	public void monitorOverlayStopped(TrackEvent stoppingOverlayEvent) {
		if (isOverlayMonitored(stoppingOverlayEvent.overlayName)) {
			dispatchOverlayStoppedEvent(stoppingOverlayEvent.overlayName, stoppingOverlayEvent);
		}
	}

	/**
	 * Overlay stop.
	 */
	protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent stoppingOverlayEvent) {
		TrackEvent startEvent = _overlayStartEvents.get(overlayName);
		if (startEvent != null) {
			// The cached start event itself is changed into the stop event, keeping its other
			// properties.
			startEvent.eventTypes.clear();
			startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

			// Update network and orientation in case it has changed
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, stoppingOverlayEvent);
			// The entry is removed before dispatch so a handler that checks or restarts the
			// overlay sees it as no longer monitored.
			_overlayStartEvents.remove(overlayName);
			// The name is set only around the handler call so that shouldSendOverlayStop is true
			// during it.
			_currentOverlayBeingStopped = overlayName;
			_handler.onDispatch(startEvent);
			_currentOverlayBeingStopped = null;
		}
	}

	/**
	 * Gets all the type of engagement.
	 * 
	 * @param overlayName Overlay name.
	 * @return The engagement type.
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName) {
		TrackEvent event = _overlayStartEvents.get(overlayName);
		// Returns null when the overlay has no cached start.
		return event != null ? event.engagementType : null;
	}
}
