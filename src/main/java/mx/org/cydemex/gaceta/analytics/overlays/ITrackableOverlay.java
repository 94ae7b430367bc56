package mx.org.cydemex.gaceta.analytics.overlays;

/**
 * Provides the methods neccesary for
 * an overlay to be tracked.
 */
public interface ITrackableOverlay {
    /**
     * Gets the overlay tracker.
     * @return The tracker.
     */
    OverlayTracker getTracker();
}
