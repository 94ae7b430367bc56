package mx.org.cydemex.gaceta.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.MotionEvent;

/**
 * The listener that is used to notify when gestures occur.
 * If you want to listen for all the different gestures then implement
 * this interface. If you only want to listen for a subset it might
 * be easier to extend {@link GestureDetector.SimpleOnGestureListener}.
 */
public interface OnGestureListener {

    /**
     * Notified of a tap event.
     * 
     * @param e
     *            The down motion event that started the tap.
     * @return true if the event is consumed, else false
     */
    public boolean onDown(MotionEvent e);

    /**
     * The user has performed a down {@link android.view.MotionEvent} and not
     * performed a move or
     * up yet. This event is commonly used to provide visual feedback to the
     * user to let them
     * know that their action has been recognized i.e. highlight an element.
     * 
     * @param e
     *            The down motion event
     */
    public void onShowPress(MotionEvent e);

    /**
     * Notified when a tap occurs with the up {@link android.view.MotionEvent}
     * that triggered it.
     * 
     * @param e
     *            The up motion event that completed the first tap
     * @return true if the event is consumed, else false
     */
    public boolean onSingleTapUp(MotionEvent e);

    /**
     * Asks how much of the given scroll delta this listener allows.
     * 
     * @param delta
     *            the relative delta the user would like to scroll by
     * @return the relative delta that is allowed
     */
    public abstract Vector2D allowScroll(Vector2D delta);

    /**
     * try to scroll alone given delta
     * user didnt yet lift a finger
     * 
     * @param delta
     *            the relative delta the user would like to scroll by
     * @return the actual relative delta you can be scrolled by or null if no
     *         scrolling caan be performed
     * 
     */
    abstract public ScrollDescriptor canScroll(Vector2D delta);

    /**
     * do a scroll event, the user is scrolling
     * 
     * @param delta
     *            the relative delta the user would like to scroll by
     * @param consumed
     *            the suggested delta scroll to be consumed by other views
     * @param descriptor
     *            the indication of wether scrolling can continue the given direction
     * @return the relative delta consumed by this view
     */
    abstract public Vector2D doScroll(Vector2D delta, Vector2D consumed, ScrollDescriptor descriptor);

    /**
     * notify the scrolling has stopped
     */
    public abstract void onCancel();

    /**
     * Notified when a long press occurs with the initial on down
     * {@link android.view.MotionEvent} that
     * triggered it.
     * 
     * @param e
     *            The initial on down motion event that started the longpress.
     */
    public void onLongPress(MotionEvent e);

    /**
     * Notified of a fling event when it occurs with the initial on down
     * {@link android.view.MotionEvent} and
     * the matching up {@link android.view.MotionEvent}. The calculated velocity
     * is supplied along
     * the x and y axis in pixels per second.
     * 
     * @param e1
     *            The first down motion event that started the fling.
     * @param e2
     *            The move motion event that triggered the current onFling.
     * @param velocityX
     *            The velocity of this fling measured in pixels per second
     *            along the x axis.
     * @param velocityY
     *            The velocity of this fling measured in pixels per second
     *            along the y axis.
     * @return true if the event is consumed, else false
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * The user finished processing the current touch event.
     * 
     * @param event
     *            the finished motion event.
     * @return true, if this view consumes the event.
     */
    public boolean onUp(MotionEvent event);

    /**
     * A convenience class to extend when you only want to listen for a subset
     * of all the gestures. This implements all methods in the
     * {@link OnGestureListener} but does nothing.
     * {@link #onDown(MotionEvent)} returns
     * false so that a subclass can retrieve the entire event stream.
     */
    public static class SimpleOnGestureListener implements OnDoubleTapListener,
            OnGestureListener {

        /**
         * Never confirms a single tap, so a subclass must override this to react to confirmed
         * taps.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        /**
         * Returning false here means the default consumes nothing; a subclass that wants the rest
         * of the gesture must return true.
         */
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }

        /**
         * Default allows the full requested delta, returning the same instance rather than a copy.
         */
        public Vector2D allowScroll(Vector2D delta) {
            return delta;
        }

        /**
         * Null means no scrolling can be performed, so by default this listener never scrolls.
         */
        public ScrollDescriptor canScroll(Vector2D delta) {

            return null;
        };

        /**
         * Null is returned rather than a zero vector, so callers must handle a null consumed
         * delta.
         */
        public Vector2D doScroll(Vector2D delta, Vector2D consumed, ScrollDescriptor descriptor) {

            return null;
        };

        /**
         * Nothing to release by default when scrolling stops.
         */
        public void onCancel() {
        }

        /**
         * By default the finished event is not consumed.
         */
        public boolean onUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Indicates whether the user can scroll. Indicates the direction in which horizontal and vertical scrolling can be
     * performed.
     */
    class ScrollDescriptor {

        /**
         * The delta for this descriptor.
         */
        public Vector2D delta;

        /**
         * The delta consumed by the children descriptors.
         */
        public Vector2D consumed;

        /**
         * Both vectors start at zero, never null, so callers can read x and y without a null
         * check.
         */
        public ScrollDescriptor() {
            this.consumed = new Vector2D(0, 0);
            this.delta = new Vector2D(0, 0);
        }
    }

    /**
     * Point subclass so x and y stay public mutable ints; the copy constructor gives an
     * independent vector.
     */
    public static class Vector2D extends Point {

        public Vector2D(int x, int y) {
            super(x, y);
        }

        /**
         * Copies the coordinates so later changes to other do not affect this vector.
         */
        public Vector2D(Vector2D other) {
            super(other.x, other.y);
        }

    }
}
