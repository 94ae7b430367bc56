/*
 * Renders tiles of article a1 and checks what their views draw. A raster page draws its PNG, and a
 * PDF page draws a rendered bitmap. A PDF the engine cannot open still reaches ready without the
 * full-size bitmap, and a PDF page without a browse thumbnail still draws. showTile builds the
 * content and waits on a ContentReadyHandler, and drawn turns a view into the shadow canvas's text
 * log of draw calls.
 */
package mx.org.cydemex.gaceta.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageContentTest extends ContentTestCase {

	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();

	/**
	 * Keys the ready handler currently shows; the listener adds and removes them.
	 */
	private final List<Object> _shown = new ArrayList<Object>();

	private final ContentReadyHandler.ContentReadyListener _listener = new ContentReadyHandler.ContentReadyListener() {
		@Override
		public void onShowContent(Object key) {
			_shown.add(key);
		}

		@Override
		public void onHideContent(Object key) {
			_shown.remove(key);
		}
	};

	/** Builds the tile's content and waits until the article would be shown, as the article controller does. */
	private IContent showTile(final Article article, int tileIndex) throws Exception {
		IContent content = get(ContentFactory.class).contentForTile(article, article.getPortraitTiles().get(tileIndex), app());
		List<IContent> contents = new ArrayList<IContent>();
		contents.add(content);
		ContentReadyHandler handler = new ContentReadyHandler(article, contents, _listener,
				IContentLifecycle.ReadyState.READY_TO_DISPLAY, get(ThreadUtils.class));
		// Both tiles come from the same article, so without clearing, the second showTile would
		// find the article still listed and stop waiting at once.
		_shown.clear();
		showInView(content);
		waitFor("article shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return _shown.contains(article);
			}
		}, 10000);
		waitReady(content);
		handler.setEnabled(false);
		return content;
	}

	/**
	 * Measures and lays out the view at exactly width by height, draws it into a fresh ARGB_8888
	 * bitmap, and returns the shadow canvas's description. For a 384 by 512 page, the last draw
	 * line ends " at (0,0) with height=512 and width=384".
	 */
	private static String drawn(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	@Test
	public void pageReachesReadyAndShowsItsBitmap() throws Exception {
		Article article = openSampleArticle("a1");
		// Raster page: its picture is drawn.
		IContent raster = showTile(article, 0);
		assertEquals("Bitmap (384 x 512)\nBitmap for file:" + new File("stubs/server/content/folios/sample1/a1/pages/p1.png").getAbsolutePath()
				+ " at (0,0) with height=512 and width=384", drawn(raster.getView(), 384, 512));
		// PDF page: the page the engine rendered (a bitmap of no file) is drawn, over its browse thumbnail.
		IContent pdf = showTile(article, 1);
		String pdfDrawn = drawn(pdf.getView(), 384, 512);
		// A bitmap with no file gives an empty description, so its draw line begins right after a
		// newline.
		assertTrue(pdfDrawn, pdfDrawn.endsWith("\n at (0,0) with height=512 and width=384"));
		// Leaving the memory window unloads it.
		pdf.getLifecycleDelegate().setLifecycleState(IContentLifecycle.LifecycleState.NONE, 0, null);
		// Setting the lifecycle state to NONE drops the ready state to NOT_READY at once, with no
		// wait.
		assertEquals(IContentLifecycle.ReadyState.NOT_READY, pdf.getLifecycleDelegate().getReadyState());
	}

	@Test
	public void contentThatFailsToLoadStillReportsReady() throws Exception {
		// These tests edit a folio folder under the temporary folder rather than the sample
		// folder.
		File folio = copySampleFolio(_temp.newFolder("sample1"));
		// A PDF page the engine cannot open: the page is ready, with at most its browse thumbnail drawn.
		Files.write(new File(folio, "a1/pages/p2.pdf").toPath(), "not a PDF".getBytes("UTF-8"));
		Article article = openArticle(folio, "a1");
		IContent pdf = showTile(article, 1);
		String pdfDrawn = drawn(pdf.getView(), 384, 512);
		// No full-size page bitmap is drawn at (0,0).
		assertFalse(pdfDrawn, pdfDrawn.contains("\n at (0,0)"));
	}

	@Test
	public void pdfPageWithoutBrowseThumbnailShowsThePage() throws Exception {
		File folio = copySampleFolio(_temp.newFolder("sample1"));
		Path xml = new File(folio, "a1/Folio.xml").toPath();
		// Removes only the first browseThumbnail element from the article's Folio.xml before the
		// folio is opened.
		Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replaceFirst("<browseThumbnail [^>]*/>", "").getBytes("UTF-8"));
		String pdfDrawn = drawn(showTile(openArticle(folio, "a1"), 1).getView(), 384, 512);
		assertTrue(pdfDrawn, pdfDrawn.endsWith("\n at (0,0) with height=512 and width=384"));
	}
}
