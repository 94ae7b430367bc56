package mx.org.cydemex.gaceta.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.content.CrossfadeView;
import mx.org.cydemex.gaceta.folioview.toc.TocListView;
import mx.org.cydemex.gaceta.folioview.view.ScrollView2D;
import mx.org.cydemex.gaceta.image.BitmapPool;
import mx.org.cydemex.gaceta.library.FolioOpenController;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Pinch zoom on the PDF page of sample1's first article.
 */
public class PinchZoomTest extends AppTestCase {

    private FolioActivity _activity;

    /**
     * Downloads sample1 through the library (the catalog gives its articles' enableZooming) and
     * opens it through FolioOpenController, then the screen it starts.
     */
    private void openSample() throws Exception {
        get(FolioOpenController.class).openFolio(downloadFromLibrary("sample1"));
        // The intent FolioOpenController started is the one FolioActivity is built from, so the
        // reader opens on the folio that was just downloaded.
        _activity = Robolectric.buildActivity(FolioActivity.class, nextStartedActivity("the start of FolioActivity")).setup().get();
    }

    /** The scroller of the article at that index. */
    private ScrollView2D article(int index) {
        // These casts depend on child order: the first child of the content view is the root, and
        // its first child's first child is the strip with one child per article.
        ViewGroup root = (ViewGroup) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup strip = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // Each article's scroller is the first child of that article's entry in the strip.
        return (ScrollView2D) ((ViewGroup) strip.getChildAt(index)).getChildAt(0);
    }

    /** What the view draws, as Robolectric's canvas describes it. */
    private static String drawing(View view) {
        // Bitmap.createBitmap throws for a width or height of 0, which a view has before layout,
        // so each side is at least 1 px.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription();
    }

    /**
     * All pointers sit at y 200. Ids run 0, 1, … in argument order, so a pointer's index equals
     * its id. Every event of a gesture shares the same down time.
     */
    private void touch(long down, long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // The trailing arguments are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all zero.
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers at y 200, spread from 180 px apart to 300 px apart around x 160. */
    private void pinchOut() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 70);
        // Pointer index 1 is shifted into the action, so this is the second finger going down at x
        // 250.
        touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 250);
        for (int i = 1; i <= 6; i++) {
            // Each step moves each finger 10 px outward. After six steps the fingers are at 10 and
            // 310 (span 300), and the midpoint stays at (70 + 250) / 2 = 160.
            touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 70 - i * 10, 250 + i * 10);
        }
        // The lift repeats the last move's positions, so lifting adds no movement.
        touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310);
        touch(t, t + 210, MotionEvent.ACTION_UP, 10);
    }

    /**
     * One finger moves from x 250 to 50 in 60 ms. The test expects this to turn exactly one page.
     */
    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 250);
        for (int i = 1; i <= 5; i++) {
            touch(t, t + i * 10, MotionEvent.ACTION_MOVE, 250 - i * 40);
        }
        touch(t, t + 60, MotionEvent.ACTION_UP, 50);
    }

    @Test
    public void pinchZoomsThePdfPageAndRendersItsVisiblePartSharp() throws Exception {
        openSample();
        final ScrollView2D a1 = article(0);
        final ViewGroup content = (ViewGroup) a1.getChildAt(0);
        waitFor("a1 shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content.getVisibility() == View.VISIBLE && a1.getWidth() > 0;
            }
        }, 20000);
        swipeLeft();
        final int pageWidth = a1.getWidth();
        // The swipe leaves a1 scrolled by exactly one page width, on its second page.
        assertEquals(pageWidth, a1.getScrollX());
        CrossfadeView pdf = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            // The PDF view is the CrossfadeView whose left edge lies on that second page.
            if (content.getChildAt(i) instanceof CrossfadeView && content.getChildAt(i).getLeft() == pageWidth) {
                pdf = (CrossfadeView) content.getChildAt(i);
            }
        }
        // The test treats child 1 as the whole page drawn at (0,0), and child 2 as the layer for
        // the zoomed part.
        final View foreground = pdf.getChildAt(1);
        final View viewport = pdf.getChildAt(2);
        waitFor("the PDF page drawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawing(foreground).contains(" at (0,0)");
            }
        }, 20000);
        // Before any zoom, the viewport layer draws nothing.
        assertFalse(drawing(viewport).contains(" at "));

        pinchOut();
        // The fingers spread from 180 to 300 px; the pinch starts once past the span slop.
        float zoom = content.getScaleX();
        assertTrue(zoom > 1.3f);
        assertEquals(zoom, content.getScaleY(), 0f);
        // The point between the fingers stays put: page 2's x 160 is still under x 160.
        assertEquals(Math.round((pageWidth + 160) * zoom - 160), a1.getScrollX(), 2);

        // The visible part of the page is rendered again at the zoomed scale and drawn over it.
        final Rect visible = a1.getVisibleChildRect();
        // The visible rect goes from the scroller's coordinates into the PDF view's. Then it is
        // clipped to the view, and intersect is false if the page is not on screen at all.
        visible.offset(-pdf.getLeft(), -pdf.getTop());
        assertTrue(visible.intersect(0, 0, pdf.getWidth(), pdf.getHeight()));
        // The zoomed part is drawn last, so the viewport's description must end with its origin
        // and size in the PDF view's coordinates.
        final String part = " at (" + visible.left + "," + visible.top + ") with height=" + visible.height()
                + " and width=" + visible.width();
        waitFor("the zoomed part drawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawing(viewport).endsWith(part);
            }
        }, 20000);
        // Each edge is rounded before subtracting, which can differ from rounding the width. For
        // example, edges 1 and 2 at zoom 1.5 give 3 - 2 = 1, not 2. The pool lookup below needs
        // this exact size.
        int width = Math.round(visible.right * zoom) - Math.round(visible.left * zoom);
        int height = Math.round(visible.bottom * zoom) - Math.round(visible.top * zoom);

        // Leaving the article (through the table of contents) zooms it back out; the zoomed part
        // is dropped, its bitmap (zoom times the part's size) going back to the pool.
        ViewGroup chrome = (ViewGroup) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the root holds the chrome. Its first child's first child opens the table of
        // contents, and its child 1 is the list, where position 1 is a2.
        chrome = (ViewGroup) chrome.getChildAt(1);
        ((ViewGroup) chrome.getChildAt(0)).getChildAt(0).performClick();
        ((TocListView) chrome.getChildAt(1)).performItemClick(null, 1, 1);
        waitFor("a2 shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return article(1).getChildAt(0).getVisibility() == View.VISIBLE;
            }
        }, 20000);
        assertEquals(1f, content.getScaleX(), 0f);
        assertEquals(pageWidth, a1.getScrollX());
        assertFalse(drawing(viewport).contains(" at "));
        // The pool returns a bitmap of exactly this size and config only if the zoomed part's
        // bitmap went back to it.
        assertNotNull(get(BitmapPool.class).get(width, height, Bitmap.Config.ARGB_8888));

        // a2 does not enable zooming: a pinch leaves it as it is.
        pinchOut();
        // a2's content keeps scale 1 after the same pinch that zoomed a1.
        assertEquals(1f, article(1).getChildAt(0).getScaleX(), 0f);
    }
}
