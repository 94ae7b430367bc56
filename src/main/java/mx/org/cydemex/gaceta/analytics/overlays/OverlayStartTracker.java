/*
 * Wraps the base overlay tracker so that a start is passed on at most once until a matching stop,
 * and a stop is passed on only after a start. The one flag it keeps pairs the two calls.
 */
package mx.org.cydemex.gaceta.analytics.overlays;

import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.model.Article;

/**
 * Start tracking only the first time it's tracks.
 */
public class OverlayStartTracker extends OverlayTracker {

	private boolean _isStartAlreadyTracked;

	/**
	 * The constructor.
	 * 
	 * @param overlay Overlay.
	 * @param article Article.
	 * @param type Type.
	 */
	public OverlayStartTracker(Overlay overlay, Article article, OverlayType type) {
		super(overlay, article, type);
	}

	@Override
	public void trackStart(boolean autoStarted) {
		// The flag is set before the base call, whether or not own tracking is enabled, so a later
		// stop is still forwarded even if this start sent nothing.
		if (!_isStartAlreadyTracked) {
			this._isStartAlreadyTracked = true;
			super.trackStart(autoStarted);
		}
	}

	@Override
	public void trackStop() {
		if (this._isStartAlreadyTracked) {
			this._isStartAlreadyTracked = false;
			super.trackStop();
		}
	}

	public boolean isStartAlreadyTracked() {
		return _isStartAlreadyTracked;
	}

	public void setStartAlreadyTracked(boolean startAlreadyTracked) {
		this._isStartAlreadyTracked = startAlreadyTracked;
	}
}
