package mx.org.cydemex.gaceta.analytics.overlays;

import android.graphics.Rect;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.EngagementType;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.model.Article;

/**
 * Tracks the engagement of the overlays.
 */
public class OverlayTracker {
	@Inject protected TrackerService _trackerService;
	@Inject FolioViewUtils _folioViewUtils;
	protected OverlayTracker _parent;
	protected String _overlayName;
	protected OverlayType _overlayType;
	protected boolean _ownTrackingEnabled;
	protected int _stackIndex;
	protected int _screenIndex;

	/**
	 * The constructor.
	 * 
	 * @param overlay Overlay.
	 * @param article Article.
	 * @param type Type.
	 */
	public OverlayTracker(Overlay overlay, Article article, OverlayType type) {
		// The constructor needs a non-null overlay and article.
		this._overlayName = overlay.id;
		this._overlayType = type;
		this._ownTrackingEnabled = true;
		this._stackIndex = article.getIndex();
		// Injection must come before computeScreenIndex, which reads _folioViewUtils; swapping
		// these lines would fail on a null field.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		this._screenIndex = computeScreenIndex(overlay, article);
	}

	/**
	 * Calculate the screen index.
	 * 
	 * @param overlay Overlay.
	 * @param article Article.
	 * @return Screen index.
	 */
	protected int computeScreenIndex(Overlay overlay, Article article) {
		// Smooth-scrolling articles always report screen 0, and missing overlay bounds report -1.
		int screenIndex = 0;
		if (!this._folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
			Dimension folioDims = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
			if (overlayBounds == null) {
				DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
				screenIndex = -1;
			} else {
				// Integer division of the overlay centre by one folio page gives the screen it
				// sits on; for example a centre at x=1500 with width 1024 gives screen 1.
				screenIndex = (this._folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL) ? (overlayBounds.centerY() / folioDims.height) : (overlayBounds.centerX() / folioDims.width);
			}
		}
		return screenIndex;
	}

	/**
	 * Send to track with the service.
	 */
	public void trackView() {
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
	}

	/**
	 * Tracks the user initiated start.
	 * 
	 * @param triggeringOverlayName Triggering overlay name.
	 * @param triggeringOverlayType Triggering overlay type.
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String triggeringOverlayName, OverlayType triggeringOverlayType) {
		// Each tracker in the chain records a user-initiated start naming the inner overlay that
		// caused it, then passes it further up to the root.
		doOwnTrackStart(false, triggeringOverlayName, triggeringOverlayType);
		if (_parent != null) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(triggeringOverlayName, triggeringOverlayType);
		}
	}

	/**
	 * Tracks the start.
	 * 
	 * @param autoStarted If it is auto started or not.
	 */
	public void trackStart(boolean autoStarted) {
		doOwnTrackStart(autoStarted, null, null);
		// (Note that the parent does NOT know anything regarding auto-start!)
		if (_parent != null && !autoStarted) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
		}
	}

	/**
	 * Tracks the start
	 * 
	 * @param autoStarted If it is autostarted or not.
	 * @param triggeringOverlayName Triggering overlay name.
	 * @param triggeringOverlayType Triggering overlay type.
	 */
	protected void doOwnTrackStart(boolean autoStarted, String triggeringOverlayName, OverlayType triggeringOverlayType) {
		// With own tracking disabled the tracker sends no start or stop itself but still forwards
		// starts to its parent.
		if (this._ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, autoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, triggeringOverlayName, triggeringOverlayType);
		}
	}

	/**
	 * Tracks the stop.
	 */
	public void trackStop() {
		if (this._ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}

	/**
	 * Sets the parent tracker,
	 * 
	 * @param tracker Parent tracker.
	 */
	public void setParent(OverlayTracker tracker) {
		this._parent = tracker;
	}

	/**
	 * Sets if the own tracking is enabled.
	 * 
	 * @param enabled Sets the enabled property.
	 */
	public void setOwnTrackingEnabled(boolean enabled) {
		this._ownTrackingEnabled = enabled;
	}
}
