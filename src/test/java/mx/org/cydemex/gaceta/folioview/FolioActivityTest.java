/*
 * Drives FolioActivity under Robolectric with sample1 opened as a user would, through the
 * library's View button. It checks the screen by walking the view tree by child position: the
 * content root's child 0 is the horizontal pager of articles, and child 1 is the chrome with its
 * buttons and table of contents. The pages showing are worked out from layout positions and a
 * drawing of each tile's front layer, polled until they match. Input goes through the activity's
 * dispatchTouchEvent as swipes and taps, and lifecycle steps go through ActivityControllers. Every
 * test but the last calls openSampleFromLibrary first, which sets the three fields.
 */
package mx.org.cydemex.gaceta.folioview;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.InAppBrowserActivity;
import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.content.CrossfadeView;
import mx.org.cydemex.gaceta.content.overlays.IOverlayView;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.toc.TocListView;
import mx.org.cydemex.gaceta.folioview.view.ArticleView;
import mx.org.cydemex.gaceta.folioview.view.ScrollView2D;
import mx.org.cydemex.gaceta.library.CoverView;
import mx.org.cydemex.gaceta.library.FolioOpenController;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The reading screen on sample1, downloaded from the replacement server and opened with the View
 * button of its cover in the library.
 */
public class FolioActivityTest extends AppTestCase {

    private Folio _folio;
    private ActivityController<FolioActivity> _controller;
    /**
     * Set by openSampleFromLibrary and read again from the controller after the first reader is
     * resumed.
     */
    private FolioActivity _activity;

    private void openSampleFromLibrary() throws Exception {
        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        _folio = downloadFromLibrary("sample1");
        // A one-element array lets the anonymous Callable hand the found button back, since a
        // captured local cannot be assigned.
        final View[] viewButton = new View[1];
        waitFor("the View button of sample1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CoverView cover = findCover(library.getWindow().getDecorView(), _folio.getFolioNumber());
                viewButton[0] = cover == null ? null : cover.findViewById(R.id.cover_action_button);
                // Only a visible button reading "View" counts; until then the library's views are
                // searched again on each poll, for up to 30 s.
                return viewButton[0] != null && viewButton[0].getVisibility() == View.VISIBLE
                        && "View".equals(((Button) viewButton[0]).getText().toString());
            }
        }, 30000);

        viewButton[0].performClick();
        Intent started = nextStartedActivity("the start of FolioActivity");
        assertEquals(FolioActivity.class.getName(), started.getComponent().getClassName());
        // Clicking has already made the downloaded folio the view model's current folio, before
        // the reader exists.
        assertSame(_folio, get(FolioViewModel.class).getCurrentFolio());

        // setup() runs create, start and resume on a reader built from the recorded intent.
        _controller = Robolectric.buildActivity(FolioActivity.class, started).setup();
        _activity = _controller.get();
    }

    /**
     * Depth-first search; a CoverView with another number ends that branch with null without
     * looking inside it.
     */
    private static CoverView findCover(View view, String folioNumber) {
        if (view instanceof CoverView) {
            TextView number = (TextView) view.findViewById(R.id.cover_number);
            return folioNumber.equals(number.getText().toString()) ? (CoverView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CoverView cover = findCover(((ViewGroup) view).getChildAt(i), folioNumber);
                if (cover != null) {
                    return cover;
                }
            }
        }
        return null;
    }

    private ViewGroup root() {
        // The first child of the activity's content frame, holding the pager and the chrome.
        return (ViewGroup) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ScrollView2D pager() {
        return (ScrollView2D) root().getChildAt(0);
    }

    /**
     * "article:page" of the tiles on screen (at the pager's left edge) with their page drawn; the
     * page is the tile's front layer, after the thumbnail when it has one.
     */
    private List<String> tilesInView() {
        List<String> shown = new ArrayList<String>();
        // Child 0 of the pager is the strip of ArticleViews, one per article, side by side.
        ViewGroup strip = (ViewGroup) pager().getChildAt(0);
        int width = pager().getWidth();
        for (int i = 0; i < strip.getChildCount(); i++) {
            ArticleView article = (ArticleView) strip.getChildAt(i);
            // Articles whose first child is not a ScrollView2D are skipped.
            if (!(article.getChildAt(0) instanceof ScrollView2D)) {
                continue;
            }
            ScrollView2D scroll = (ScrollView2D) article.getChildAt(0);
            ViewGroup content = (ViewGroup) scroll.getChildAt(0);
            for (int j = 0; j < content.getChildCount(); j++) {
                View tile = content.getChildAt(j);
                int y = tile.getTop() - scroll.getScrollY();
                // A tile counts when it is a CrossfadeView, its article is aligned with the pager,
                // it is aligned horizontally with its scroll view and spans that view's top edge
                // (top at or above it, bottom below it), the content is visible, and its front
                // layer drew something.
                if (tile instanceof CrossfadeView && content.getVisibility() == View.VISIBLE && y <= 0
                        && article.getLeft() == pager().getScrollX() && tile.getLeft() == scroll.getScrollX()
                        && y + tile.getHeight() > 0 && drawn(((ViewGroup) tile).getChildAt(((ViewGroup) tile).getChildCount() > 1 ? 1 : 0))) {
                    // Worked: with pager width W, a1's second horizontal page has left W in
                    // article 0, giving "0:1"; a2's first tile, in the article at left W, gives
                    // "1:0"; a vertical tile adds its top divided by its height instead.
                    shown.add(article.getLeft() / width + ":" + (tile.getLeft() / width + tile.getTop() / tile.getHeight()));
                }
            }
        }
        return shown;
    }

    /** Draws the layer as the screen would; Robolectric's canvas keeps a description of what was drawn. */
    private static boolean drawn(View layer) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888));
        layer.draw(canvas);
        // The description is searched for a drawing placed at (0,0), the layer's top-left corner.
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription().contains(" at (0,0)");
    }

    private void waitForTiles(final String... expected) throws Exception {
        waitFor("tiles in view " + asList(expected), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list must match exactly, order included, within 20 s.
                return tilesInView().equals(asList(expected));
            }
        }, 20000);
    }

    private void swipeLeft() {
        // Five steps of -40 from x 250 end at x 50, a 200 px drag to the left.
        swipe(250, 300, -40, 0);
    }

    /** Five steps of (dx, dy) from (x, y). */
    private void swipe(float x, float y, int dx, int dy) {
        // All events share the down time t; the moves follow in 10 ms steps, and the up comes at t
        // + 60 at the last move's point.
        long t = SystemClock.uptimeMillis();
        _activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            _activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
        }
        _activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 5 * dx, y + 5 * dy, 0));
    }

    /**
     * Taps the view's centre in window coordinates through the activity, so hit-testing decides
     * which view receives it, unlike performClick.
     */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        _activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        _activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void viewActionShowsTheFirstPageAndSwipesToTheNextArticle() throws Exception {
        openSampleFromLibrary();
        assertFalse(_activity.isFinishing());
        // a1 is horizontal with two pages (a picture, then a PDF page), a2 vertical with one.
        waitForTiles("0:0");
        assertEquals(0, pager().getScrollX());

        swipeLeft();
        waitForTiles("0:1");
        // The folio's focus stays on article 0 while the article's own focus moves to its page 1.
        assertEquals(0, _folio.getScrollPosition().getFocusIndex());
        assertEquals(1, _folio.getArticles().get(0).getScrollPosition().getFocusIndex());

        swipeLeft();
        waitForTiles("1:0");
        assertEquals(1, _folio.getScrollPosition().getFocusIndex());
        // One article to the right means the pager has scrolled exactly one width.
        assertEquals(pager().getWidth(), pager().getScrollX());

        // Turned to landscape, the same screen lays the folio out again at the same article.
        RuntimeEnvironment.setQualifiers("+land");
        _controller.configurationChange(_activity.getResources().getConfiguration());
        // The controller still holds the same instance, so the change was handled without
        // recreating the activity.
        assertSame(_activity, _controller.get());
        waitForTiles("1:0");
        assertTrue(pager().getWidth() > pager().getHeight());
        assertEquals(Orientation.LANDSCAPE, get(FolioViewModel.class).getCurrentOrientation());

        // Closing the folio clears the current folio.
        _activity.onBackPressed();
        _controller.pause().stop().destroy();
        assertTrue(_activity.isFinishing());
        // After back and the end of the lifecycle, the view model holds no current folio.
        assertNull(get(FolioViewModel.class).getCurrentFolio());
    }

    /** The view of the overlay with that id on the first article. */
    private View overlay(String id) {
        // Strip child 0 is a1's ArticleView; child 0 of its scroll view holds the tiles and, as
        // direct children, the overlay views.
        ViewGroup a1 = (ViewGroup) ((ViewGroup) pager().getChildAt(0)).getChildAt(0);
        ViewGroup content = (ViewGroup) ((ViewGroup) a1.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only IOverlayView children match, by the id of their data.
            if (child instanceof IOverlayView && id.equals(((IOverlayView) child).getData().id)) {
                return child;
            }
        }
        throw new AssertionError("no overlay " + id);
    }

    @Test
    public void pageLinksOpenTheBrowserOrJumpAndBackReturns() throws Exception {
        openSampleFromLibrary();
        waitForTiles("0:0");
        // Found by position as chrome child 0, child 1, and hidden until a link jump leaves
        // somewhere to go back to.
        View backButton = ((ViewGroup) ((ViewGroup) root().getChildAt(1)).getChildAt(0)).getChildAt(1);
        assertEquals(View.GONE, backButton.getVisibility());

        // a1's first page links to the server's home in the app, and to a2.
        tap(overlay("link-web"));
        Intent started = nextStartedActivity("the in-app browser");
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        // The in-app browser gets the link's address as its "url" extra.
        assertEquals("http://127.0.0.1:18080/", started.getStringExtra("url"));

        tap(overlay("link-navto"));
        waitForTiles("1:0");
        // The jump to a2 shows the back button.
        assertEquals(View.VISIBLE, backButton.getVisibility());

        backButton.performClick();
        waitForTiles("0:0");
        assertEquals(View.GONE, backButton.getVisibility());
    }

    @Test
    public void backFromAReaderOpenedOnTopLeavesTheFirstReadersLinksWorking() throws Exception {
        openSampleFromLibrary();
        waitForTiles("0:0");
        // The unpacked sample opens on top, as a goto link opens another folio.
        get(FolioOpenController.class).openFolio(new File("stubs/server/content/folios/sample1"));
        Intent started = nextStartedActivity("the second reader");
        _controller.pause();
        ActivityController<FolioActivity> second = Robolectric.buildActivity(FolioActivity.class, started).setup();
        _controller.stop();

        // Going back reverses it: the second pauses, the first restarts and resumes, then the
        // second is stopped and destroyed.
        second.get().onBackPressed();
        second.pause();
        _controller.restart().start().resume();
        second.stop().destroy();
        // Polled for up to 10 s until the view model points at the first reader's folio again.
        waitFor("the first folio current again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return get(FolioViewModel.class).getCurrentFolio() == _folio;
            }
        }, 10000);
        _activity = _controller.get();
        waitForTiles("0:0");
        // The link still jumps, so the first reader keeps working after the second is gone.
        tap(overlay("link-navto"));
        waitForTiles("1:0");
    }

    @Test
    public void scrollingAVerticalArticleToItsEndMakesItsLastPageCurrent() throws Exception {
        openSampleFromLibrary();
        waitForTiles("0:0");
        tap(overlay("link-navto"));
        waitForTiles("1:0");
        // a2's second tile is shorter than the screen: the scroll ends before its top.
        swipe(250, 300, 0, -50);
        // Focus index 1 is a2's second tile, reached even though that tile never gets to the top
        // of the screen.
        waitFor("a2's last page current", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _folio.getArticles().get(1).getScrollPosition().getFocusIndex() == 1;
            }
        }, 10000);
    }

    @Test
    public void leftwardSwipeOnThePanImagePansItAndTheArticleStays() throws Exception {
        openSampleFromLibrary();
        waitForTiles("0:0");
        View pan = overlay("pan");
        int[] at = new int[2];
        pan.getLocationInWindow(at);
        // Starts 1 px inside the pan's right edge at half its height and drags 5 × -40 = 200 px to
        // the left.
        swipe(at[0] + pan.getWidth() - 1, at[1] + pan.getHeight() / 2f, -40, 0);
        // The pan's scroll equals the drag distance, 200.
        assertEquals(200, pan.getScrollX());
        // The pager did not turn: a1's first page is still the only one shown.
        assertEquals(asList("0:0"), tilesInView());
    }

    @Test
    public void tableOfContentsJumpsToTheChosenArticle() throws Exception {
        openSampleFromLibrary();
        waitForTiles("0:0");
        ViewGroup chrome = (ViewGroup) root().getChildAt(1);
        TocListView toc = (TocListView) chrome.getChildAt(1);
        ((ViewGroup) chrome.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, toc.getVisibility());
        assertEquals(2, toc.getCount());

        // Position 1 with id 1 picks a2; choosing it jumps there and hides the list.
        toc.performItemClick(null, 1, 1);
        waitForTiles("1:0");
        assertEquals(View.GONE, toc.getVisibility());
    }

    @Test
    public void noCurrentFolioFinishes() {
        // A fresh test has no current folio in the view model, so the reader finishes during
        // setup.
        assertNull(get(FolioViewModel.class).getCurrentFolio());
        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
