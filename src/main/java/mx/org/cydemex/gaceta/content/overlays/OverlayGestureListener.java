package mx.org.cydemex.gaceta.content.overlays;

import android.view.MotionEvent;
import android.view.View;

import mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener;
import mx.org.cydemex.gaceta.folioview.view.ScrollView2D;

/**
 * Gives an overlay, through the central FolioViewGestureDetector, the sideways scroll and fling of
 * a gesture that starts on it, as much as it can use; the folio's scroll views get the rest.
 * Registered once the overlay's content loads, after its scroll views, so it is asked first. The
 * overlay moves itself on the touches it gets; this only keeps the page still meanwhile.
 */
abstract class OverlayGestureListener extends OnGestureListener.SimpleOnGestureListener
{
    private final View _view;
    /** The gesture in progress started on the overlay. */
    private boolean _tracking = false;

    OverlayGestureListener(View view)
    {
        _view = view;
    }

    /**
     * The part of the sideways scroll dx the overlay uses.
     */
    abstract int usableScrollX(int dx);

    /**
     * True if the overlay uses the sideways fling; by default while it can scroll that way.
     */
    boolean fling(float velocityX)
    {
        // Probes with a unit step: a leftward fling (negative velocity) is asked as a scroll of
        // +1, a rightward one as -1.
        return usableScrollX(velocityX < 0 ? 1 : -1) != 0;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Decided once at down and kept for the whole gesture.
        _tracking = ScrollView2D.isInside(_view, e.getX(), e.getY());
        return _tracking;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D delta)
    {
        // Only the sideways part is claimed; the vertical part stays with the page.
        final int dx = _tracking ? usableScrollX(delta.x) : 0;
        if (dx == 0)
        {
            return null;
        }
        final ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.delta = new Vector2D(dx, 0);
        return descriptor;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D consumed, ScrollDescriptor descriptor)
    {
        // Takes exactly what canScroll reserved; the overlay moves itself on its own touches.
        return descriptor.delta;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Only flings that are more sideways than vertical, and only ones that started on the
        // overlay.
        return _tracking && Math.abs(velocityX) > Math.abs(velocityY) && fling(velocityX);
    }
}
