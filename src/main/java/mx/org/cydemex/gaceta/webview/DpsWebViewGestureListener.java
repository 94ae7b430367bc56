/*
 * Gesture handler for one DpsAbstractWebView. On touch down it starts overlay tracking and decides
 * whether the gesture is accepted. On a confirmed single tap on a hidden view, it asks the view to
 * load its content and records an analytics click for HTTP overlay URIs. Scroll vectors pass
 * through unchanged apart from logging. TrackerService comes from the application graph during
 * construction.
 */
package mx.org.cydemex.gaceta.webview;

import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.analytics.UrlDestination;
import mx.org.cydemex.gaceta.content.overlays.web.WebOverlayView;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.WebviewOverlay;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener;
import mx.org.cydemex.gaceta.utils.UriUtils;

/**
 * Handles touches on our {@link mx.org.cydemex.gaceta.webview.DpsAbstractWebView}s.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

	///////////////////////////////
	// Private Member Variables //
	///////////////////////////////
	@Inject
	TrackerService _trackerService;
	private final DpsAbstractWebView _dpsWebView;

	////////////////////////
	// Construction/Setup //
	////////////////////////
	DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
		_dpsWebView = dpsWebView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	///////////////////////////////
	// OnGestureListener Methods //
	///////////////////////////////
	@Override
	public boolean onDown(MotionEvent e) {
		// Only WebOverlayView instances have a tracker; trackStart(false) is called on every touch
		// down on one.
		if (_dpsWebView instanceof WebOverlayView) {
			((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
		}
		// Accepts the gesture when the view is hidden, so the following tap can trigger loading,
		// or when user interaction is enabled. A visible view with interaction disabled returns
		// false.
		return (_dpsWebView.getVisibility() != View.VISIBLE) || _dpsWebView.isUserInteractionEnabled(); 
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean finished = false;
		if (_dpsWebView.getVisibility() != View.VISIBLE) {
			// Eat the event if the webview is not visible.
			finished = true;
			// A visible view skips this block entirely and the tap returns false. A hidden view
			// always consumes the tap, but tracking also needs loadContent to return true and the
			// view to be a WebOverlayView.
			if (_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView) {
				// Only a WebOverlayView carries an overlay to track.
				WebOverlayView webOverlayView = (WebOverlayView) _dpsWebView;
				WebviewOverlay folioOverlay = webOverlayView.getFolioOverlay();
				// Only HTTP overlay URIs are reported, with the overlay id, the in-web-viewer
				// destination and the WEBVIEW overlay type.
				if (UriUtils.isHttpUri(folioOverlay.uri)) {
					_trackerService.trackURLClicks(folioOverlay.uri.toString(),
							UrlDestination.IN_WEB_VIEWER, folioOverlay.id, OverlayType.WEBVIEW);
				}
			}
		}
		return finished;
	}

	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D v) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", v.x, v.y);
		// Returning v unchanged allows the full requested scroll on both axes.
		return v;
	}
}
