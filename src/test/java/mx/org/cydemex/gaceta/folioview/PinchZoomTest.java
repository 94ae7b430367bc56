package mx.org.cydemex.gaceta.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.content.CrossfadeView;
import mx.org.cydemex.gaceta.folioview.view.ScrollView2D;
import mx.org.cydemex.gaceta.library.CoverView;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.LibraryUpdate;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Pinch zoom on the PDF page of sample1's first article, opened with the View button of its cover
 * as in FolioActivityTest.
 */
public class PinchZoomTest extends AppTestCase {

    private FolioActivity _activity;

    private void openSampleFromLibrary() throws Exception {
        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryUpdate update = get(LibraryModel.class).update();
        waitFor("library refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return update.getState() == OperationState.COMPLETED;
            }
        }, 30000);
        final Folio folio = get(LibraryModel.class).getFolios().get("sample1");
        get(OperationFactory.class).createFolioDownload(folio).start(get(BackgroundExecutor.class));
        final View[] button = new View[1];
        waitFor("the View button of sample1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                button[0] = find(library.getWindow().getDecorView(), folio.getFolioNumber());
                return button[0] != null && button[0].getVisibility() == View.VISIBLE
                        && "View".equals(((Button) button[0]).getText().toString());
            }
        }, 30000);
        button[0].performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        _activity = Robolectric.buildActivity(FolioActivity.class, started).setup().get();
    }

    /** The action button of the cover with that number. */
    private static View find(View view, String folioNumber) {
        if (view instanceof CoverView) {
            TextView number = (TextView) view.findViewById(R.id.cover_number);
            return folioNumber.equals(number.getText().toString()) ? view.findViewById(R.id.cover_action_button) : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), folioNumber);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The scroller of the article at that index. */
    private ScrollView2D article(int index) {
        ViewGroup root = (ViewGroup) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup strip = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        return (ScrollView2D) ((ViewGroup) strip.getChildAt(index)).getChildAt(0);
    }

    /** What the view draws, as Robolectric's canvas describes it. */
    private static String drawing(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription();
    }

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
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers at y 200, spread from 180 px apart to 300 px apart around x 160. */
    private void pinchOut() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 70);
        touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 250);
        for (int i = 1; i <= 6; i++) {
            touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 70 - i * 10, 250 + i * 10);
            System.out.println("SCALING " + _activity._gestureDetector.isScaling() + " " + article(0).getChildAt(0).getScaleX());
        }
        touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310);
        touch(t, t + 210, MotionEvent.ACTION_UP, 10);
    }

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
        openSampleFromLibrary();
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
        assertEquals(pageWidth, a1.getScrollX());
        CrossfadeView pdf = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CrossfadeView && content.getChildAt(i).getLeft() == pageWidth) {
                pdf = (CrossfadeView) content.getChildAt(i);
            }
        }
        final View foreground = pdf.getChildAt(1);
        final View viewport = pdf.getChildAt(2);
        waitFor("the PDF page drawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                System.out.println("FGW " + drawing(foreground));
                return drawing(foreground).contains(" at (0,0)");
            }
        }, 20000);
        System.out.println("BEFORE " + drawing(viewport) + " FG " + drawing(foreground));

        pinchOut();
        float zoom = 300f / 180f;
        assertEquals(zoom, content.getScaleX(), 0.01f);
        assertEquals(zoom, content.getScaleY(), 0.01f);
        // The point between the fingers stays put: page 2's x 160 is still under x 160.
        assertEquals(Math.round((pageWidth + 160) * zoom - 160), a1.getScrollX(), 1);

        // The visible part of the page is rendered again at the zoomed scale and drawn over it.
        final Rect visible = a1.getVisibleChildRect();
        visible.offset(-pdf.getLeft(), -pdf.getTop());
        assertTrue(visible.intersect(0, 0, pdf.getWidth(), pdf.getHeight()));
        waitFor("the zoomed part drawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                System.out.println("VIEWPORT " + drawing(viewport));
                return drawing(viewport).contains(" at (" + visible.left + "," + visible.top + ")");
            }
        }, 20000);
        String drawn = drawing(viewport);
        System.out.println("DRAWN " + drawn + " visible " + visible);
    }
}
