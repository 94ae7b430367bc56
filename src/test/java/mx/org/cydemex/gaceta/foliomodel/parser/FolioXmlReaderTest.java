/*
 * Checks the model the folio reader builds from article manifests, mostly through the same
 * operations the app runs. article() opens a folio folder and runs a folio parse; parse() then
 * runs an article parse with the folio's binding direction. Both start an operation on the
 * background executor and poll until it is no longer active, so article() must come first. Edited
 * manifests go to copies made by sampleWith, leaving the sample under stubs unchanged. The last
 * tests feed a one-tile article straight to FolioXmlReader to check single elements and rejected
 * input.
 */
package mx.org.cydemex.gaceta.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.foliomodel.*;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Article manifests read as the app reads them: a folio folder is opened (FolioFactory, FolioParse) and
 * an article parsed by ArticleParse with the folio's binding, as FolioViewController starts it.
 */
public class FolioXmlReaderTest extends AppTestCase {

	/**
	 * Relative to the working directory of the test run; tests only read it and edit copies.
	 */
	private static final File SAMPLE = new File("stubs/server/content/folios/sample1");

	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();

	/** Parses the article of the folio folder; returns the finished ArticleParse's throwable (null when completed). */
	private static Throwable parse(Article article) throws Exception {
		// The right-binding flag comes from the folio, so its folio parse must already have run;
		// the operation is started here and awaited for up to 10 s.
		final Operation<?> op = get(OperationFactory.class).createArticleParse(article, article.getFolio().isRightBinding());
		op.start(get(BackgroundExecutor.class));
		waitFor("article parse", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !op.isActive();
			}
		}, 10000);
		return op.getThrowable();
	}

	/**
	 * Parses the folio folder, then searches its articles for the id; if none matches, the error
	 * message carries the folio parse's throwable.
	 */
	private static Article article(File folioDir, String id) throws Exception {
		final Folio folio = get(FolioFactory.class).createLocalFolio(folioDir);
		final Operation<?> op = get(OperationFactory.class).createFolioParse(folio, 0);
		op.start(get(BackgroundExecutor.class));
		waitFor("folio parse", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !op.isActive();
			}
		}, 10000);
		for (Article a : folio.getArticles()) {
			if (a.getId().equals(id)) {
				return a;
			}
		}
		throw new AssertionError("no article " + id + ": " + op.getThrowable());
	}

	/** A copy of the sample folio with one text replaced in one of its files. */
	private File sampleWith(String file, String from, String to) throws Exception {
		final Path dest = copySampleFolio(_temp.newFolder("sample1")).toPath();
		Path edited = dest.resolve(file);
		String text = new String(Files.readAllBytes(edited), StandardCharsets.UTF_8);
		// Fails at once if the text to replace is absent, so a changed sample cannot leave the
		// test running on an unedited copy.
		assertTrue(text.contains(from));
		// String.replace changes every occurrence, not just the first.
		Files.write(edited, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return dest.toFile();
	}

	/**
	 * Returns the first overlay of the tile with that id, failing the test if there is none.
	 */
	private static Overlay overlay(Tile tile, String id) {
		for (Overlay o : tile.overlays) {
			if (o.id.equals(id)) {
				return o;
			}
		}
		throw new AssertionError("no overlay " + id);
	}

	/**
	 * Worked: for href "pages/p1.png" the asset must be a file Uri whose path is the absolute path
	 * of root/pages/p1.png.
	 */
	private static void assertFileUnder(File root, String href, Asset asset) {
		assertEquals("file", asset.uri.getScheme());
		assertEquals(new File(root, href).getAbsolutePath(), asset.uri.getPath());
	}

	@Test
	public void sampleArticleGivesTilesOverlaysAndMergedIds() throws Exception {
		Article a1 = article(SAMPLE, "a1");
		// Null means the article parse completed without a throwable.
		assertNull(parse(a1));
		File root = a1.getRoot();
		List<Tile> portrait = a1.getPortraitTiles();
		List<Tile> landscape = a1.getLandscapeTiles();
		assertEquals(2, portrait.size());
		assertEquals(1, landscape.size());
		assertEquals(LayoutType.HORIZONTAL, a1.getPortraitLayoutPolicy());

		// Pages: a bitmap, then page 1 of a PDF with its browse thumbnail; relative hrefs are file Uris under the root.
		assertTrue(portrait.get(0).content instanceof RasterAsset);
		assertFileUnder(root, "pages/p1.png", portrait.get(0).content);
		PdfAsset pdf = (PdfAsset) portrait.get(1).content;
		assertFileUnder(root, "pages/p2.pdf", pdf);
		assertEquals(1, pdf.pageIndex);
		assertEquals(768, pdf.size.width);
		assertEquals(1024, pdf.size.height);
		assertTrue(portrait.get(1).browseThumbnail instanceof RasterAsset);

		// Overlays present in both orientations are one object with both bounds, in article space.
		ImageOverlay photo = (ImageOverlay) overlay(portrait.get(0), "photo");
		assertSame(photo, overlay(landscape.get(0), "photo"));
		// The same overlay has different places in each orientation: x 234 in portrait and x 100
		// in landscape, both 300 by 200.
		assertEquals(new Rect(234, 100, 534, 300), photo.portraitBounds);
		assertEquals(new Rect(100, 100, 400, 300), photo.landscapeBounds);
		assertFileUnder(root, "img/photo.png", photo.portraitAsset);
		assertTrue(photo.landscapeAsset instanceof RasterAsset);
		HyperlinkOverlay web = (HyperlinkOverlay) overlay(portrait.get(0), "link-web");
		assertSame(web, overlay(landscape.get(0), "link-web"));
		assertEquals(Uri.parse("http://127.0.0.1:18080/"), web.uri);
		assertTrue(web.openInApplication);
		assertEquals(Uri.fromFile(new File(root, "img/link-up.png")), web.upStateAssetUri);
		assertEquals(Uri.parse("navto://a2"), ((HyperlinkOverlay) overlay(portrait.get(0), "link-navto")).uri);

		// Second page: its overlays are offset by the first page's width; only in portrait.
		MultiStateOverlay slides = (MultiStateOverlay) overlay(portrait.get(1), "slides");
		// Worked: the slides sit at x 234 on their own page, so after the 768-wide first page they
		// start at 768 + 234 = 1002 in article space; y is unchanged.
		assertEquals(new Rect(768 + 234, 300, 768 + 534, 500), slides.portraitBounds);
		assertNull(slides.landscapeBounds);
		// Comparing the key set's string also checks the order of the states, s1 before s2.
		assertEquals("[s1, s2]", slides.states.keySet().toString());
		ImageOverlay slide1 = (ImageOverlay) slides.states.get("s1").portraitChildren.get(0);
		// A state's children keep bounds relative to the state, with no page offset.
		assertEquals(new Rect(0, 0, 300, 200), slide1.portraitBounds);

		// The button's click runs: nextState on the slideshow, a sleep, then a navto link.
		ButtonOverlay next = (ButtonOverlay) overlay(portrait.get(1), "next");
		assertFileUnder(root, "img/button-up.png", next.portraitNormalAsset);
		assertEquals(1, next.bindings.size());
		assertEquals(OnEventOverlayBinding.Type.CLICK, next.bindings.get(0).type);
		// The single click binding holds one SEQUENCE group, whose three actions are checked in
		// order.
		OverlayActionGroup sequence = (OverlayActionGroup) next.bindings.get(0).action;
		assertEquals(OverlayActionGroup.Type.SEQUENCE, sequence.type);
		assertEquals(3, sequence.actions.size());
		OverlayAction action = (OverlayAction) sequence.actions.get(0);
		assertEquals("slides", action.target);
		assertEquals("nextState", action.name);
		assertEquals(500, ((SleepOverlayAction) sequence.actions.get(1)).timeInMs);
		assertEquals(Uri.parse("navto://a2"), ((OpenLinkAction) sequence.actions.get(2)).uri);

		// The other kinds (a2): web view, video, audio, image sequence, pan image, scrollable frame.
		Article a2 = a1.getFolio().getArticles().get(1);
		assertNull(parse(a2));
		Tile page = a2.getPortraitTiles().get(0);
		WebviewOverlay webview = (WebviewOverlay) overlay(page, "web");
		assertSame(webview, overlay(a2.getLandscapeTiles().get(0), "web"));
		assertEquals(Uri.fromFile(new File(a2.getRoot(), "web/index.html")), webview.uri);
		assertTrue(webview.isTrustedContent);
		assertEquals(Uri.fromFile(new File(a2.getRoot(), "media/sound.wav")), ((VideoOverlay) overlay(page, "video")).uri);
		AudioOverlay audio = (AudioOverlay) overlay(page, "audio");
		assertEquals(1, audio.portraitPlayAssets.size());
		assertEquals(1, audio.portraitPauseAssets.size());
		assertEquals(2, ((ImageSequenceOverlay) overlay(page, "sequence")).portraitAssets.size());
		assertEquals(1200, ((ImagePanOverlay) overlay(page, "pan")).portraitAsset.size.width);
		ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay(page, "frame");
		assertEquals(new Rect(0, 0, 300, 600), frame.portraitChildren.get(0).portraitBounds);
	}

	@Test
	public void rightBoundFolioReversesHorizontalSectionsOnly() throws Exception {
		// Only the folio-level Folio.xml changes, turning left binding into right.
		File folio = sampleWith("Folio.xml", "bindingDirection=\"left\"", "bindingDirection=\"right\"");
		Article a1 = article(folio, "a1");
		assertTrue(a1.getFolio().isRightBinding());
		assertNull(parse(a1));
		List<Tile> portrait = a1.getPortraitTiles();
		// The PDF page comes first; bounds follow the pages' new places.
		assertTrue(portrait.get(0).content instanceof PdfAsset);
		// Worked: the slides, now on the first page, lose the 768 offset (x 234), while the photo,
		// now second, gains it (768 + 234 = 1002).
		assertEquals(234, overlay(portrait.get(0), "slides").portraitBounds.left);
		assertEquals(768 + 234, overlay(portrait.get(1), "photo").portraitBounds.left);

		// A vertical section keeps its order and stacks its pages' overlays downwards.
		Path manifest = new File(folio, "a1/Folio.xml").toPath();
		String text = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
		Files.write(manifest, text.replace("<portrait layout=\"horizontal\"", "<portrait layout=\"vertical\"")
				.getBytes(StandardCharsets.UTF_8));
		assertNull(parse(a1));
		portrait = a1.getPortraitTiles();
		assertEquals(LayoutType.VERTICAL, a1.getPortraitLayoutPolicy());
		assertTrue(portrait.get(0).content instanceof RasterAsset);
		// Vertical pages stack by height: the slides, at y 300 to 500 on the second page, land at
		// 1024 + 300 = 1324 to 1024 + 500 = 1524, with x still 234.
		assertEquals(new Rect(234, 1024 + 300, 534, 1024 + 500), overlay(portrait.get(1), "slides").portraitBounds);
	}

	/**
	 * One article with one portrait tile; %s is filled with the tile's inner XML.
	 */
	private static final String TILE = "<article id=\"x\"><portrait><tile>%s</tile></portrait></article>";

	/**
	 * Reads the filled template straight through FolioXmlReader, with /tmp as root and false as
	 * the last argument, and returns the only portrait tile.
	 */
	private static Tile readTile(String xml) throws FolioReaderException {
		return get(FolioXmlReader.class).readArticleFolioXml(new ByteArrayInputStream(
				String.format(TILE, xml).getBytes(StandardCharsets.UTF_8)), new File("/tmp"), false).portraitTiles.get(0);
	}

	/**
	 * Only FolioReaderException counts as a rejection; any other exception propagates and fails
	 * the test.
	 */
	private static void assertRejected(String xml) {
		try {
			readTile(xml);
			fail("read " + xml);
		} catch (FolioReaderException expected) {
		}
	}

	@Test
	public void htmlResourcesLinksStaySchemeLessForTheFolioRoot() throws Exception {
		// OverlayActionTasks resolves them against the folio's HTMLResources folder when tapped.
		Tile tile = readTile("<content href=\"p.png\" width=\"10\" height=\"10\"/>"
				+ "<overlay type=\"hyperlink\" id=\"h\" width=\"1\" height=\"1\" url=\"HTMLResources/a.html\"/>");
		Uri uri = ((HyperlinkOverlay) tile.overlays.get(0)).uri;
		assertNull(uri.getScheme());
		// The link is kept exactly as written, and no file Uri is made from it.
		assertEquals("HTMLResources/a.html", uri.toString());
	}

	@Test
	public void malformedManifestRaisesFolioReaderException() throws Exception {
		// Through the app: ArticleParse fails with the reader's exception.
		File folio = sampleWith("a1/Folio.xml", "</portrait>", "</landscape>");
		// The failure arrives as the parse's throwable rather than a thrown exception.
		assertTrue(parse(article(folio, "a1")) instanceof FolioReaderException);

		// Rejected in turn: a width that is not a number, content without href, a tile with only a
		// browse thumbnail, and an unknown overlay type.
		assertRejected("<content href=\"p.png\" width=\"wide\" height=\"10\"/>");
		assertRejected("<content width=\"10\" height=\"10\"/>");
		assertRejected("<browseThumbnail href=\"t.png\" width=\"10\" height=\"10\"/>");
		assertRejected("<content href=\"p.png\" width=\"10\" height=\"10\"/>"
				+ "<overlay type=\"hologram\" id=\"h\" width=\"1\" height=\"1\"/>");
	}
}
