/*
 * onTouchEvent passes each event first to the platform scale detector and then to the gesture
 * detector. Both report to private adapter listeners, which fan the callbacks out over the
 * registered listeners. Taps and flings stop at the first listener that returns true. Down,
 * show-press, long-press, up and cancel reach every listener. Registration is synchronized, and
 * each dispatch works on a copied list, so a listener may add or remove listeners from inside a
 * callback.
 */
package mx.org.cydemex.gaceta.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener.ScrollDescriptor;
import mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener.Vector2D;

/**
 * The reading screen's central gesture detector. FolioActivity feeds it every touch, and web
 * content forwards the touches it gives up. It recognises taps, scrolls, flings and pinches and
 * hands them to the registered listeners, innermost (the last registered) first: a scroll is
 * offered to each listener in turn and what one consumes is taken off the delta the next one
 * sees. Pinches go to the scale listeners the same way.
 */
@Singleton
public class FolioViewGestureDetector {
    /**
     * Kept in registration order, and addListener refuses duplicates. Dispatch reads the list back
     * to front through innermostFirst.
     */
    private final List<OnGestureListener> _listeners = new ArrayList<OnGestureListener>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners =
            new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();
    /** The scale listener that took the pinch in progress. */
    private ScaleGestureDetector.OnScaleGestureListener _scaleOwner = null;
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleDetector;
    /**
     * Set on ACTION_DOWN and cleared on up or cancel in onTouchEvent.
     */
    private boolean _handlingPointer = false;

    @Inject
    public FolioViewGestureDetector(Context context) {
        // Dagger may build this off the UI thread, so the detectors get the main looper's handler.
        Handler handler = new Handler(Looper.getMainLooper());
        // The same anonymous listener also serves as the double-tap listener, so
        // onSingleTapConfirmed arrives only once the detector has ruled out a double tap.
        _gestureDetector = new GestureDetector(context, _gestureListener, handler);
        _gestureDetector.setOnDoubleTapListener(_gestureListener);
        _scaleDetector = new ScaleGestureDetector(context, _scaleListener, handler);
    }

    public synchronized void addListener(OnGestureListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public synchronized void removeListener(OnGestureListener listener) {
        _listeners.remove(listener);
    }

    public synchronized void addScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        if (!_scaleListeners.contains(listener)) {
            _scaleListeners.add(listener);
        }
    }

    public synchronized void removeScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        _scaleListeners.remove(listener);
        // Clearing the owner keeps a pinch in progress from reaching a listener that has been
        // removed.
        if (_scaleOwner == listener) {
            _scaleOwner = null;
        }
    }

    /** The listeners innermost first. */
    private synchronized List<OnGestureListener> innermostFirst() {
        // A fresh reversed copy is built under the lock. A listener that registers or unregisters
        // during a callback therefore does not disturb the loop iterating it.
        List<OnGestureListener> listeners = new ArrayList<OnGestureListener>(_listeners.size());
        for (int i = _listeners.size() - 1; i >= 0; i--) {
            listeners.add(_listeners.get(i));
        }
        return listeners;
    }

    /**
     * True from a pointer going down until the gesture ends with up or cancel.
     */
    public boolean isDpsHandlingPointer() {
        return _handlingPointer;
    }

    public boolean isScaling() {
        return _scaleDetector.isInProgress();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking off the pointer-index bits makes secondary-pointer actions compare as their base
        // action.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            _handlingPointer = true;
        }

        // The scale detector sees the event first, so isInProgress is already current when the
        // gesture detector's onScroll checks it for the same event.
        boolean handled = _scaleDetector.onTouchEvent(event);
        handled |= _gestureDetector.onTouchEvent(event);

        // Up and cancel reach every listener whatever was consumed, so each can end its own state.
        // Only the onUp results add to the return value.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _handlingPointer = false;
            for (OnGestureListener listener : innermostFirst()) {
                if (action == MotionEvent.ACTION_UP) {
                    handled |= listener.onUp(event);
                } else {
                    listener.onCancel();
                }
            }
        }
        return handled;
    }

    /**
     * A pinch goes to the innermost scale listener that takes it in onScaleBegin, and to it alone
     * until it ends.
     */
    private final ScaleGestureDetector.OnScaleGestureListener _scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            List<ScaleGestureDetector.OnScaleGestureListener> listeners;
            synchronized (FolioViewGestureDetector.this) {
                listeners = new ArrayList<ScaleGestureDetector.OnScaleGestureListener>(_scaleListeners);
            }
            // Resetting first means a pinch that no listener accepts leaves no owner, and onScale
            // and onScaleEnd then do nothing for it.
            _scaleOwner = null;
            // Walks from the last registered backward, the same innermost-first order the other
            // gestures use.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i).onScaleBegin(detector)) {
                    _scaleOwner = listeners.get(i);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return _scaleOwner != null && _scaleOwner.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (_scaleOwner != null) {
                _scaleOwner.onScaleEnd(detector);
                _scaleOwner = null;
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Every listener learns where a gesture starts, so each can decide if it takes part.
            boolean handled = false;
            for (OnGestureListener listener : innermostFirst()) {
                handled |= listener.onDown(e);
            }
            return handled;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            for (OnGestureListener listener : innermostFirst()) {
                listener.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap stops at the first listener that returns true, so an inner view that handles
            // it hides it from outer ones.
            for (OnGestureListener listener : innermostFirst()) {
                if (listener.onSingleTapUp(e)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (OnGestureListener listener : innermostFirst()) {
                // Only listeners that also implement OnDoubleTapListener are asked; the others are
                // passed over.
                if (listener instanceof GestureDetector.OnDoubleTapListener
                        && ((GestureDetector.OnDoubleTapListener) listener).onSingleTapConfirmed(e)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            for (OnGestureListener listener : innermostFirst()) {
                listener.onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls are dropped while a pinch runs, so two-finger movement does not also pan.
            if (_scaleDetector.isInProgress()) {
                return false;
            }
            // Distances are rounded to whole pixels. For example, distanceX 2.6 and distanceY -0.4
            // give remaining (3, 0).
            Vector2D remaining = new Vector2D(Math.round(distanceX), Math.round(distanceY));
            Vector2D consumed = new Vector2D(0, 0);
            for (OnGestureListener listener : innermostFirst()) {
                // Once the whole delta is used up, the outer listeners are not asked.
                if (remaining.x == 0 && remaining.y == 0) {
                    break;
                }
                // Each listener gets copies, so it cannot alter remaining or consumed. allowScroll
                // may narrow the delta, canScroll may refuse it, and doScroll reports what it
                // used.
                Vector2D allowed = listener.allowScroll(new Vector2D(remaining));
                if (allowed == null || (allowed.x == 0 && allowed.y == 0)) {
                    continue;
                }
                ScrollDescriptor descriptor = listener.canScroll(allowed);
                if (descriptor == null) {
                    continue;
                }
                Vector2D used = listener.doScroll(allowed, new Vector2D(consumed), descriptor);
                if (used != null) {
                    // Example: with remaining (10, 0), an inner listener that uses (4, 0) leaves
                    // the next one (6, 0) and makes consumed (4, 0).
                    remaining.x -= used.x;
                    remaining.y -= used.y;
                    consumed.x += used.x;
                    consumed.y += used.y;
                }
            }
            DpsLog.v(DpsLogCategory.GESTURE, "scroll (%f, %f) consumed (%d, %d)", distanceX, distanceY, consumed.x, consumed.y);
            // True if any listener moved, even when part of the delta was left over.
            return consumed.x != 0 || consumed.y != 0;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            for (OnGestureListener listener : innermostFirst()) {
                // Like a tap, a fling goes only as far as the first listener that accepts it.
                if (listener.onFling(e1, e2, velocityX, velocityY)) {
                    return true;
                }
            }
            return false;
        }
    };
}
