package mx.org.cydemex.gaceta.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;
import mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener;
import mx.org.cydemex.gaceta.jsapi.ReadingApiMediator;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.web.DpsWebChromeClient;
import mx.org.cydemex.gaceta.web.WebViewUtils;

/**
 * Base of the web views inside articles (web overlays and HTML pages).
 * <p/>
 * It wires the viewer's web view client, the script bridge (assets/webview/*.js, which call
 * {@link DpsWebViewJavascriptInterface} under {@link #JS_BRIDGE_NAME}), the optional reading API and
 * the tap handling of {@link DpsWebViewGestureListener}. Touches are shared with the central
 * gesture detector: the bridge decides, through {@link JavascriptEventToViewerGesture}, whether the
 * page or the viewer takes a gesture.
 * <p/>
 * The view stays invisible until its content is loaded; subclasses set {@link #_uri} and the
 * option fields after the constructor, so nothing is loaded here.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ViewConstructor"})
public abstract class DpsAbstractWebView extends WebView implements IContent {

    /** Name under which the bridge scripts reach {@link DpsWebViewJavascriptInterface}. */
    public static final String JS_BRIDGE_NAME = "dpsWebViewBridge";

    /** Name under which trusted content reaches the reading API ({@link ReadingApiMediator}). */
    public static final String READING_API_NAME = "readingNative";

    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;
    @Inject
    WebViewUtils _webViewUtils;

    protected ContentLifecycleDelegate _lifecycleDelegate;
    protected Uri _uri;
    protected boolean _scaleContentToFit = false;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;

    private final String _webOverlayId;
    private final OnGestureListener _gestureListener;
    private ReadingApiMediator _readingApiMediator = null;
    private boolean _isContentLoaded = false;

    // The bridge is called on its own thread, so the touch state it reads is volatile.
    private volatile GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    // Guarded by this lock, and handed over at most once through the retrieve methods.
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    private volatile float _latestX;
    private volatile float _latestY;
    private volatile boolean _downReturned = false;
    private volatile boolean _isOffsetX = false;
    private volatile boolean _isOffsetY = false;

    // Signals hold their handlers weakly, so the view keeps them.
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Only the activity this view was created in pauses or resumes it. Other activities'
            // events are ignored.
            if (activity == getContext()) {
                onPause();
            }
        }
    };
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity == getContext()) {
                onResume();
            }
        }
    };

    public DpsAbstractWebView(Context context, String webOverlayId, ActivityLifecycleService activityLifecycleService) {
        super(context);
        // Subclass constructors read the injected fields right after this one returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webOverlayId = webOverlayId;

        _webViewUtils.applyViewerConfig(this);
        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
        // Added before any page loads: an interface object is seen by a page only from its next
        // load onward.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), webOverlayId),
                JS_BRIDGE_NAME);
        // The central detector sees the whole screen. This wrapper passes on only the taps that
        // land on this view.
        _gestureListener = new HitTestingGestureListener(new DpsWebViewGestureListener(this));

        // The page's media pauses with the activity showing it.
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        // Stays invisible until loadContent shows it.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Exposes the reading API to the page (trusted content only), or withdraws it.
     */
    public void setReadingApiEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing. A change takes effect for the page only
        // at its next load; until then a removed object still answers.
        if (enabled && _readingApiMediator == null) {
            _readingApiMediator = new ReadingApiMediator(this);
            addJavascriptInterface(_readingApiMediator, READING_API_NAME);
        } else if (!enabled && _readingApiMediator != null) {
            removeJavascriptInterface(READING_API_NAME);
            _readingApiMediator = null;
        }
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    // region IContent

    @Override
    public View getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Shows the view and loads {@link #_uri}, once until the content is unloaded.
     *
     * @return true when this call started the load
     */
    @Override
    public boolean loadContent() {
        // With no URI yet the call fails silently. The view can load again after unloadContent.
        if (_isContentLoaded || _uri == null) {
            return false;
        }
        // Set before loading, so a re-entrant call cannot start a second load.
        _isContentLoaded = true;
        DpsLog.d(DpsLogCategory.WEBVIEW, "Loading %s (overlay %s)", _uri, _webOverlayId);

        if (_useTransparentBackground) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // Both settings follow the one option, so a page is zoomed out to fit its width only when
        // scaling is asked for.
        getSettings().setLoadWithOverviewMode(_scaleContentToFit);
        getSettings().setUseWideViewPort(_scaleContentToFit);

        setVisibility(View.VISIBLE);
        loadUrl(_uri.toString());
        return true;
    }

    /**
     * Empties and hides the view. The page must finish loading again before the content counts as
     * visible.
     */
    @Override
    public void unloadContent() {
        if (!_isContentLoaded) {
            return;
        }
        _isContentLoaded = false;
        DpsLog.d(DpsLogCategory.WEBVIEW, "Unloading %s (overlay %s)", _uri, _webOverlayId);
        stopLoading();
        // stopLoading comes first, so an unfinished load cannot replace the blank page.
        loadUrl("about:blank");
        setVisibility(View.INVISIBLE);
        // The delegate stays null until a subclass sets it, so blocking is skipped then.
        if (_lifecycleDelegate != null) {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    // endregion

    /**
     * Called by {@link DpsWebViewClient} once the page and its bridge scripts are in.
     */
    public void onPageFinished() {
        // The scroll ranges only reflect the page once it has laid out.
        updateScrollOffsets();
        if (_lifecycleDelegate != null) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        }
    }

    /**
     * The page lays itself out at any zoom; subclasses that follow the container's zoom override
     * this.
     */
    public void setScalingFactor(float startingScale, float currentScale, Rect viewportWhenScaling, boolean isScalingAnimated) {
    }

    // region Touch sharing with the central gesture detector

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while the view is attached, so the shared detector never
        // reaches a detached view.
        _centralGestureDetector.addListener(_gestureListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super runs, so no gesture arrives during teardown.
        _centralGestureDetector.removeListener(_gestureListener);
        super.onDetachedFromWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so that touches go to the views behind.
        if (!_userInteractionEnabled) {
            return false;
        }
        // Raw screen coordinates, comparable with the central detector's events.
        _latestX = event.getRawX();
        _latestY = event.getRawY();

        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts unclaimed; the bridge claims it for the page or the viewer
            // while it runs.
            _gestureTarget = GestureTarget.UNKNOWN;
            // Refreshed on every down, because the page's size can change after it has loaded.
            updateScrollOffsets();
            synchronized (this) {
                if (_latestDownEvent != null) {
                    // A copy never retrieved is recycled here. After retrieval the field is null,
                    // so the caller's copy is never recycled twice.
                    _latestDownEvent.recycle();
                }
                _latestDownEvent = MotionEvent.obtain(event);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            synchronized (this) {
                if (_latestUpEvent != null) {
                    _latestUpEvent.recycle();
                }
                _latestUpEvent = MotionEvent.obtain(event);
            }
        }

        // When the viewer holds the gesture, this still reports the event as handled.
        boolean handled = true;
        // Once the viewer has taken the gesture, the page no longer sees it.
        if (_gestureTarget != GestureTarget.CENTRAL) {
            // _downReturned keeps the gesture's later events coming here even when the page did
            // not take the down.
            handled = super.onTouchEvent(event) || _downReturned;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Reset at the end of every gesture, including a cancelled one.
            _downReturned = false;
        }
        return handled;
    }

    /**
     * Gives the event to the page even when the viewer has the gesture (e.g. to cancel it there).
     */
    public void consumeTouchEvent(MotionEvent event) {
        // Skips both the interaction switch and the gesture-target check.
        super.onTouchEvent(event);
    }

    /**
     * Keeps the page receiving the gesture after its down event (a touch-start workaround).
     */
    public void setDownReturned(boolean downReturned) {
        _downReturned = downReturned;
    }

    public void setGestureTarget(GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    /**
     * A copy of the latest down event, handed over once; the caller recycles it.
     */
    public synchronized MotionEvent retrieveLatestDownEventForConsumption() {
        // Null when no down has come since the last retrieval.
        final MotionEvent event = _latestDownEvent;
        _latestDownEvent = null;
        return event;
    }

    /**
     * A copy of the latest up event, handed over once; the caller recycles it.
     */
    public synchronized MotionEvent retrieveLatestUpEventForConsumption() {
        final MotionEvent event = _latestUpEvent;
        _latestUpEvent = null;
        return event;
    }

    /** Raw screen x of the latest touch. */
    public float getLatestX() {
        return _latestX;
    }

    /** Raw screen y of the latest touch. */
    public float getLatestY() {
        return _latestY;
    }

    /** Whether the page is wider than the view, i.e. can scroll horizontally. */
    public boolean isOffsetX() {
        return _isOffsetX;
    }

    /** Whether the page is taller than the view, i.e. can scroll vertically. */
    public boolean isOffsetY() {
        return _isOffsetY;
    }

    /**
     * The bridge asks from its own thread, so the answers are kept from the UI thread.
     */
    private void updateScrollOffsets() {
        // Compares the content extent with the view's size in pixels. Both are 0 before the first
        // layout, which gives false.
        _isOffsetX = computeHorizontalScrollRange() > getWidth();
        _isOffsetY = computeVerticalScrollRange() > getHeight();
    }

    /**
     * The central detector serves the whole screen; this passes on only the taps and downs that
     * land on this view (even while it is invisible, so a tap can load it).
     */
    private class HitTestingGestureListener extends OnGestureListener.SimpleOnGestureListener {
        private final OnGestureListener.SimpleOnGestureListener _listener;
        /**
         * Reused on every event to avoid an allocation per touch.
         */
        private final int[] _location = new int[2];

        HitTestingGestureListener(OnGestureListener.SimpleOnGestureListener listener) {
            _listener = listener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return isOnThisView(e) && _listener.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return isOnThisView(e) && _listener.onSingleTapConfirmed(e);
        }

        @Override
        public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D delta) {
            // Scroll requests are passed on without a hit test.
            return _listener.allowScroll(delta);
        }

        private boolean isOnThisView(MotionEvent e) {
            // This view itself may be invisible, but not a parent (e.g. another page's).
            if (getParent() instanceof View && !((View) getParent()).isShown()) {
                return false;
            }
            // Screen coordinates, matching the raw coordinates of the event.
            getLocationOnScreen(_location);
            final float x = e.getRawX() - _location[0];
            final float y = e.getRawY() - _location[1];
            // The left and top edges count as inside, the right and bottom edges do not. A
            // zero-size view never matches.
            return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
        }
    }

    // endregion
}
