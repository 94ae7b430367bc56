/*
 * Shows a folio web overlay inside an article, records its analytics through an OverlayTracker,
 * and follows pinch scaling. The constructor copies the overlay's settings into inherited fields,
 * builds a lifecycle delegate that gets the autostart options, and turns the reading API on or
 * off. Scroll calls are dropped while a scale gesture runs. setScalingFactor scales the view from
 * its top-left corner and shrinks its layout size by the same ratio, so the scaled view keeps its
 * on-screen footprint.
 */
package mx.org.cydemex.gaceta.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.analytics.overlays.ITrackableOverlay;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.content.IScalableContent;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegateFactory;
import mx.org.cydemex.gaceta.content.overlays.IOverlayDataStore;
import mx.org.cydemex.gaceta.content.overlays.IOverlayView;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.WebviewOverlay;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.webview.DpsAbstractWebView;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements
        ITrackableOverlay, IScalableContent, IOverlayView {

    // Used to track analytics for this overlay
    private final OverlayTracker _tracker;

    private final WebviewOverlay _overlay;
    private final Article _article;

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /**
     * Starts at 0, so the first call with any other ratio counts as a change.
     */
    private float _localScalingFactor;
    /**
     * Captured from layout params the first time the scale changes; a value below 1 counts as not
     * yet captured and is read again on the next change.
     */
    private int _origHeight;
    private int _origWidth;

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    // Public as required by the ITrackableOverlay interface
    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    public WebOverlayView(Context context, final Article article, WebviewOverlay webviewOverlay,
            IOverlayDataStore overlayDataStore,
            ActivityLifecycleService lifecycleService, SignalFactory signalFactory) {
        // webviewOverlay must be non-null, since its id and fields are read right away.
        super(context, webviewOverlay.id, lifecycleService);
        _tracker = new OverlayTracker(webviewOverlay, article, OverlayType.WEBVIEW);
        _overlay = webviewOverlay;
        _article = article;

        // Handles all basic configuration
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;
        // The content description is set only when the overlay supplies one.
        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Set up the lifecycle delegate
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(
                this, webviewOverlay.autoStart, webviewOverlay.autoStartDelay,
                _backgroundExecutor, lifecycleService, signalFactory);
        _lifecycleDelegate.addVisibilityBlocker(this);

        // Enable the reading API only for trusted content
        setReadingApiEnabled(_overlay.isTrustedContent);

        // Set the pivot point to the upper left corner.
        setPivotX(0.0f);
        // A top-left pivot makes scaling grow right and down, which matches the layout resize in
        // setScalingFactor.
        setPivotY(0.0f);
    }

    public WebviewOverlay getFolioOverlay() {
        return _overlay;
    }

    //
    // Overriding methods from IContent
    //

    @Override
    public void unloadContent() {
        super.unloadContent();
        // Tracking stops after the superclass unload has run.
        _tracker.trackStop();
    }

    //
    // Overriding methods from view
    //

    @Override
    public void scrollBy(int xToScroll, int yToScroll) {
        // Ignoring scrolls during a pinch keeps the gesture from also moving the content.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(xToScroll, yToScroll);
        }
    }

    @Override
    public void scrollTo(int xEnd, int yEnd) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(xEnd, yEnd);
        }
    }

    //
    // Overriding methods from IScalableContent
    //

    @Override
    public void setScalingFactor(float startingScale, float currentScale, Rect viewportWhenScaling, boolean isScalingAnimated) {
        super.setScalingFactor(startingScale, currentScale, viewportWhenScaling, isScalingAnimated);

        float previousScale = _localScalingFactor;
        // The scale is relative to the gesture start: starting 2 and current 3 give 1.5.
        _localScalingFactor = currentScale / startingScale;

        // Float.compare skips work when the ratio is unchanged.
        if (Float.compare(_localScalingFactor, previousScale) != 0) {
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);
            if (getLayoutParams() != null) {
                if (_origHeight < 1) {
                    _origHeight = getLayoutParams().height;
                }
                if (_origWidth < 1) {
                    _origWidth = getLayoutParams().width;
                }
                // Dividing by the factor offsets the visual scale: height 400 at factor 1.5
                // becomes 267, which draws about 400 pixels tall.
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }

    /**
     * Viewport changes are ignored; this view reacts only to setScalingFactor.
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isScalingAnimated) {
    }
}
