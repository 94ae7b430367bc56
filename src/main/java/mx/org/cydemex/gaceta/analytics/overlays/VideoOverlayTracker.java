package mx.org.cydemex.gaceta.analytics.overlays;

import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.model.Article;

/**
 * Tracking for video overlays.
 */
public class VideoOverlayTracker extends OverlayTracker {

    /**
     * True while a video start may be sent; it blocks duplicate starts until a stop arrives.
     */
    private boolean _shouldSendVideoStart;

    /**
     * Constructor for class.
     *
     * @param overlay Overlay.
     * @param article Article.
     */
    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
        _shouldSendVideoStart = true;
    }

    /**
     * Specifc tracking for start of video.
     *
     * @param position Position.
     * @param duration Duration.
     */
    public void trackVideoStart(int position, int duration) {
        // Only the first trackVideoStart after construction or a stop is sent; later calls before
        // a stop are ignored.
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, position, duration);
        }
    }

    /**
     * Specific tracking for stop of video.
     *
     * @param position Position.
     */
    public void trackVideoStop(int position) {
        // Every stop is sent and re-arms the start, even when no start was sent before it.
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, position);
    }

    /**
     * Specific tracking for pause of video.
     *
     * @param position Position.
     */
    public void trackVideoPause(int position) {
        // Pause and resume are always forwarded and do not change the start flag.
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, position);
    }

    /**
     * Specific tracking for resume of video.
     *
     * @param position Position.
     */
    public void trackVideoResume(int position) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, position);
    }
}
