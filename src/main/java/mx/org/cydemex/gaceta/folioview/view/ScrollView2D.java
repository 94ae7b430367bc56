package mx.org.cydemex.gaceta.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;
import mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener;

/**
 * Scrolls its one child on both axes, clamped to the child's size. It takes its scrolls and
 * flings from the central FolioViewGestureDetector while it is attached, and only for gestures
 * that start inside it. With a page size set on an axis, a fling moves one page and a released
 * scroll snaps to the nearest page; the listener hears where the view settles. With a zoom
 * listener set, a pinch that starts inside it scales the child about the fingers (pages are not
 * snapped while zoomed in). Used as the folio pager and as the article scroller.
 */
public class ScrollView2D extends FrameLayout {
    @Inject
    FolioViewGestureDetector _gestureDetector;

    public interface Listener {
        /** Called after every layout of the view, with its size. */
        void onLaidOut(int width, int height);

        void onScrollSettled(int scrollX, int scrollY);
    }

    public interface ZoomListener {
        /** The child is shown at the zoom; settled once the pinch has ended. */
        void onZoom(float zoom, boolean settled);
    }

    /**
     * A pinch keeps the zoom between 1 and 4.
     */
    private static final float MAX_ZOOM = 4f;
    private ZoomListener _zoomListener = null;

    private Listener _listener = null;
    private int _pageWidth = 0;
    private int _pageHeight = 0;
    /** The gesture in progress started inside this view. */
    private boolean _tracking = false;
    private boolean _scrolled = false;
    private boolean _flung = false;
    private int _startScrollX = 0;
    private int _startScrollY = 0;
    /** A position asked for before the content was laid out; applied at the next layout. */
    private int _pendingX = -1;
    private int _pendingY = -1;

    public ScrollView2D(Context context) {
        this(context, null);
    }

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    /** With a listener the child can be pinched; null turns pinch zoom off. */
    public void setZoomListener(ZoomListener listener) {
        _zoomListener = listener;
    }

    public float getZoom() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // The X scale is taken as the zoom. setZoom always sets the Y scale to match.
        return child == null ? 1f : child.getScaleX();
    }

    /** Scales the child, keeping the point at (focusX, focusY) of this view in place. */
    public void setZoom(float zoom, float focusX, float focusY) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) {
            return;
        }
        float ratio = zoom / getZoom();
        // The pivot is at the origin, so child point (x, y) is drawn at (x*zoom, y*zoom), which
        // the scroll arithmetic below relies on.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(zoom);
        child.setScaleY(zoom);
        // Keeps the focus point fixed on screen. With scroll 100, focus 50 and zoom going from 1
        // to 2, the new scroll is (100+50)*2-50 = 250, and the content point under the finger
        // stays 50 px in.
        scrollTo(clamp(Math.round((getScrollX() + focusX) * ratio - focusX), getMaxScrollX()),
                clamp(Math.round((getScrollY() + focusY) * ratio - focusY), getMaxScrollY()));
    }

    /** The part of the child on screen, in the child's unscaled coordinates. */
    public Rect getVisibleChildRect() {
        float zoom = getZoom();
        // Scroll and size divided by the zoom. At zoom 2, with scroll 200 and width 400, this
        // gives 100 to 300.
        return new Rect(Math.round(getScrollX() / zoom), Math.round(getScrollY() / zoom),
                Math.round((getScrollX() + getWidth()) / zoom), Math.round((getScrollY() + getHeight()) / zoom));
    }

    /**
     * Sets the snapping unit of each axis; 0 scrolls that axis freely.
     */
    public void setPageSize(int pageWidth, int pageHeight) {
        _pageWidth = pageWidth;
        _pageHeight = pageHeight;
    }

    /**
     * Moves to the position, clamped to the content, without telling the listener. Before the
     * content is laid out the position is kept and applied once it is.
     */
    public void scrollToPosition(int x, int y) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // Deferred while the child is unmeasured or waiting for layout. The maximum scroll would
        // be 0 then, and clamping would pin the position to 0.
        if (child == null || child.getWidth() == 0 || getWidth() == 0 || child.isLayoutRequested()) {
            _pendingX = x;
            _pendingY = y;
        } else {
            _pendingX = -1;
            // Only _pendingX is cleared, and it is the only field onLayout checks.
            scrollTo(clamp(x, getMaxScrollX()), clamp(y, getMaxScrollY()));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Applied after super.onLayout, so the clamp uses the child's new size.
        if (_pendingX >= 0) {
            int x = _pendingX;
            _pendingX = -1;
            scrollTo(clamp(x, getMaxScrollX()), clamp(_pendingY, getMaxScrollY()));
        }
        if (_listener != null) {
            // Called on every layout, not only when the bounds changed.
            _listener.onLaidOut(right - left, bottom - top);
        }
    }

    private void settle(int x, int y) {
        scrollToPosition(x, y);
        if (_listener != null) {
            // Reports the position the view is really at. After clamping, or when the move was
            // deferred, this can differ from (x, y).
            _listener.onScrollSettled(getScrollX(), getScrollY());
        }
    }

    private int getMaxScrollX() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // The scaled child width minus the view width. A 1000 px child at zoom 2 in a 400 px view
        // gives 1600. Never negative.
        return child == null ? 0 : Math.max(0, Math.round(child.getWidth() * child.getScaleX()) - getWidth());
    }

    public int getMaxScrollY() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null ? 0 : Math.max(0, Math.round(child.getHeight() * child.getScaleY()) - getHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static int snap(int value, int page) {
        // Rounds to the nearest page. With 400 px pages, 590 snaps to 400 and 610 snaps to 800.
        return page > 0 ? Math.round((float) value / page) * page : value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so the detector never holds a view that is off the
        // window.
        _gestureDetector.addListener(_gestureListener);
        _gestureDetector.addScaleListener(_scaleListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        _gestureDetector.removeListener(_gestureListener);
        _gestureDetector.removeScaleListener(_scaleListener);
        super.onDetachedFromWindow();
    }

    /** True if the point, in window coordinates, is on the part of the view that is shown. */
    public static boolean isInside(View view, float x, float y) {
        Rect visible = new Rect();
        // A view that is hidden or fully clipped fails, whatever the point.
        return view.isShown() && view.getGlobalVisibleRect(visible) && visible.contains((int) x, (int) y);
    }

    private void snapToPage() {
        // While zoomed in the child is panned freely and never snapped.
        if (getZoom() > 1f) {
            return;
        }
        settle(snap(getScrollX(), _pageWidth), snap(getScrollY(), _pageHeight));
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Reset on every down. Only a gesture that starts inside this view is tracked.
            _tracking = isInside(ScrollView2D.this, e.getX(), e.getY());
            _scrolled = false;
            _flung = false;
            _startScrollX = getScrollX();
            _startScrollY = getScrollY();
            return _tracking;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
            if (!_tracking) {
                return null;
            }
            // Limited to what is left before the edge, so the unused part of the delta goes on to
            // an outer scroller.
            int dx = clamp(getScrollX() + delta.x, getMaxScrollX()) - getScrollX();
            int dy = clamp(getScrollY() + delta.y, getMaxScrollY()) - getScrollY();
            if (dx == 0 && dy == 0) {
                return null;
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.delta = new OnGestureListener.Vector2D(dx, dy);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D consumed,
                OnGestureListener.ScrollDescriptor descriptor) {
            // Scrolls by the delta canScroll computed, which is also what this reports as used.
            scrollBy(descriptor.delta.x, descriptor.delta.y);
            _scrolled = true;
            return descriptor.delta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_tracking) {
                return false;
            }
            if (getZoom() > 1f) {
                // A zoomed page is panned, not turned.
                return true;
            }
            int x = getScrollX();
            int y = getScrollY();
            // The faster axis wins. Equal speeds, or a winning axis with no page size, leave the
            // fling to others.
            if (_pageWidth > 0 && Math.abs(velocityX) > Math.abs(velocityY)) {
                // Counted from the page where the gesture started, not from where it is now. A
                // negative velocity (finger moving left) goes forward: with 400 px pages, a start
                // at 800 goes to 1200.
                x = snap(_startScrollX, _pageWidth) + (velocityX < 0 ? _pageWidth : -_pageWidth);
            } else if (_pageHeight > 0 && Math.abs(velocityY) > Math.abs(velocityX)) {
                y = snap(_startScrollY, _pageHeight) + (velocityY < 0 ? _pageHeight : -_pageHeight);
            } else {
                return false;
            }
            x = clamp(x, getMaxScrollX());
            y = clamp(y, getMaxScrollY());
            // At the first or last page the fling is left to an enclosing scroller.
            if (x == snap(_startScrollX, _pageWidth) && y == snap(_startScrollY, _pageHeight)) {
                return false;
            }
            _flung = true;
            settle(x, y);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // A fling has already settled the view. Only a scroll that did not end in a fling is
            // snapped on release.
            if (_tracking && _scrolled && !_flung) {
                snapToPage();
            }
            _tracking = false;
            // Returns false, so an up never counts as handled by this view.
            return false;
        }

        @Override
        public void onCancel() {
            if (_tracking && _scrolled && !_flung) {
                snapToPage();
            }
            _tracking = false;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener _scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Takes the pinch only with a zoom listener, a child, and the fingers' focus inside
            // this view.
            return _zoomListener != null && getChildCount() > 0 && isInside(ScrollView2D.this, detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (_zoomListener == null) {
                return false;
            }
            int[] location = new int[2];
            // The focus is in window coordinates. Subtracting this view's window position makes it
            // relative to the view, as setZoom expects.
            getLocationInWindow(location);
            float zoom = Math.max(1f, Math.min(getZoom() * detector.getScaleFactor(), MAX_ZOOM));
            setZoom(zoom, detector.getFocusX() - location[0], detector.getFocusY() - location[1]);
            _zoomListener.onZoom(zoom, false);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (_zoomListener != null) {
                // Snaps only if the pinch ended back at zoom 1, since snapToPage skips snapping
                // while zoomed in.
                snapToPage();
                _zoomListener.onZoom(getZoom(), true);
            }
        }
    };
}
