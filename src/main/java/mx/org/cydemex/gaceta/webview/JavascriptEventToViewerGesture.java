package mx.org.cydemex.gaceta.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;

/**
 * Javascript event handler that tries its best to determine when to cancel the default file
 * turner wipe detector anim effects and instead treat it as an inline scroll.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    // Dependencies:

    @Inject FolioViewGestureDetector _centralGestureDetector;

    // Locals:

    private final DpsAbstractWebView _webView;

    /**
     * The detector is injected before _webView is stored. Callers must pass a non-null web view.
     */
    public JavascriptEventToViewerGesture(final DpsAbstractWebView inWebView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = inWebView;
    }

    // JavascriptEventHandler

    /**
     * The main mechanism for determining how to handle javascript stuff.
     */
    @Override
    public void onJSEvent(final String inHandlerType, final int inX, final int inY, final int inDX, final int inDY, final boolean inConsumed) {

        // TouchStart handling:
        if ("touchstart".equals(inHandlerType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

            // workaround for Ice Cream Sandwich MR1:
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                _webView.setDownReturned(true);
            }
        }

        // TouchMove handling:
        if ("touchmove".equals(inHandlerType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", inConsumed);

            // A move JS consumed, or one the page can scroll, gives the gesture to the web view.
            if (inConsumed || canScroll(inX, inY, inDX, inDY)) {
                // webview wins, and tells the file turner to stand back.
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // The target is checked after the branch above, so a move that set WEBVIEW is never
            // also forwarded to the central detector.
            if (!inConsumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                // if not consumed, dps wins:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // send down event

                        MotionEvent cancelEvent;
                        MotionEvent latestEvent;

                        // Retrieved before the pointer check, so the stored down is consumed even
                        // if nothing gets forwarded.
                        MotionEvent latestDown = _webView.retrieveLatestDownEventForConsumption();

                        // If the central detector no longer tracks the pointer, the gesture has
                        // ended and nothing is sent.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            // the central detector already knows about our pointers, so
                            // cancel this within the webview and forward our latest down
                            // and move events.
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            // the down event is forwarded BEFORE the move event.
                            if (latestDown != null) {
                                // use the raw coordinates as the event location
                                latestDown.setLocation(latestDown.getRawX(), latestDown.getRawY());

                                // now forward it to the folioview
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", latestDown.hashCode(), latestDown.getAction(), latestDown.getX(), latestDown.getY(), latestDown.getRawX(), latestDown.getRawY());

                                _centralGestureDetector.onTouchEvent(latestDown);
                                latestDown.recycle();
                            }

                            // now we'll fake a move event at the latest position.
                            latestEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);

                            // now forward it to the folioview
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", latestEvent.hashCode(), latestEvent.getAction(), latestEvent.getX(), latestEvent.getY(), latestEvent.getRawX(), latestEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(latestEvent);

                            // cancel the gesture within the webview.
                            cancelEvent = MotionEvent.obtain(latestEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();

                            latestEvent.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        }

        // TouchEnd, TouchCancel, and TouchLeave handling:
        if ("touchend".equals(inHandlerType) || "touchcancel".equals(inHandlerType) || "touchleave".equals(inHandlerType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", inConsumed);
            // handled on UI thread:
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The central detector gets a cancel instead of an up, so it does not treat a
                    // gesture the web view handled as a tap or swipe.
                    if (inConsumed || (_webView.getGestureTarget() == GestureTarget.WEBVIEW)) {
                        // the webview handled the gesture, so cancel it in the central detector:
                        MotionEvent latestEvent = _webView.retrieveLatestUpEventForConsumption();
                        if (latestEvent != null) {
                            // cleanup:
                            latestEvent.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", latestEvent.hashCode(), latestEvent.getAction(), latestEvent.getX(), latestEvent.getY(), latestEvent.getRawX(), latestEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(latestEvent);
                        }

                    } else {
                        // we didn't cancel when we had the touchmove event, so forward the latest down and up events:
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                                if (downEvent != null) {
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();
                                }
                                MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();

                                if (upEvent != null) {
                                    _centralGestureDetector.onTouchEvent(upEvent);
                                    upEvent.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Best guess whether the web view can scroll in the direction of the move.
     */
    @Override
    public boolean canScroll(final int inX, final int inY, final int inDX, final int inDY) {
        // Calculate Slope:
        final int slope;

        // Zero horizontal delta counts as steepest slope, which avoids division by zero and sends
        // the check to the vertical axis.
        if (inDX == 0) {
            slope = Integer.MAX_VALUE;
        } else {
            // Integer division truncates, so any move where |dy| < |dx| has slope 0: dy=3, dx=4
            // gives 0 (horizontal), dy=4, dx=3 gives 1 (vertical).
            slope = Math.abs(inDY / inDX);
        }

        // Only positive position and positive delta on the dominant axis count as scrollable.
        // Negative deltas always return false.
        return (slope < 1 && (_webView.isOffsetX() && inX > 0 && inDX > 0)) ||
                (slope >= 1 && (_webView.isOffsetY() && inY > 0 && inDY > 0));
    }
}
