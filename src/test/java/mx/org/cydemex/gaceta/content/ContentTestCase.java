/*
 * Base for content tests. openArticle parses a folio folder and one of its articles, running each
 * operation to completion on the background executor, then keeps the folio in _folio and makes it
 * current in portrait. The static helpers find an overlay on a tile, bring content into view and
 * focus, and wait until content is fully ready. Content is built from the article openArticle
 * returns.
 */
package mx.org.cydemex.gaceta.content;

import java.io.File;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * Opens the sample folio folder as the app opens a folio folder (FolioFactory, FolioParse,
 * ArticleParse), makes it the current folio in portrait, and drives content as the article
 * controller does.
 */
public abstract class ContentTestCase extends AppTestCase {

	/**
	 * Set by each openArticle call; null until then.
	 */
	protected Folio _folio;

	protected Article openSampleArticle(String articleId) throws Exception {
		return openArticle(new File("stubs/server/content/folios/sample1"), articleId);
	}

	protected Article openArticle(File folioDirectory, String articleId) throws Exception {
		_folio = get(FolioFactory.class).createLocalFolio(folioDirectory);
		// The folio parse completes before the article list is searched.
		run(get(OperationFactory.class).createFolioParse(_folio, 0));
		Article article = null;
		// There is no break, so if ids repeat, the last matching article is used.
		for (Article a : _folio.getArticles()) {
			if (a.getId().equals(articleId)) {
				article = a;
			}
		}
		run(get(OperationFactory.class).createArticleParse(article, false));
		FolioViewModel folioViewModel = get(FolioViewModel.class);
		folioViewModel.setCurrentFolio(_folio);
		folioViewModel.setCurrentOrientation(Orientation.PORTRAIT);
		return article;
	}

	/**
	 * Starts the operation, waits until it is no longer active, and throws with its throwable
	 * unless it completed, so a cancelled or failed parse stops the test.
	 */
	private void run(final Operation<?> operation) throws Exception {
		operation.start(get(BackgroundExecutor.class));
		waitFor(operation + " done", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !operation.isActive();
			}
		}, 10000);
		if (operation.getState() != OperationState.COMPLETED) {
			throw new AssertionError(operation + " failed: " + operation.getThrowable());
		}
	}

	/**
	 * Throws an AssertionError naming the id when the tile has no overlay with it.
	 */
	protected static Overlay overlay(Tile tile, String id) {
		for (Overlay overlay : tile.overlays) {
			if (overlay.id.equals(id)) {
				return overlay;
			}
		}
		throw new AssertionError("no overlay " + id);
	}

	/** Brings the content in view and focused, as the article controller does for the page shown. */
	protected static void showInView(IContent content) {
		content.getLifecycleDelegate().setLifecycleState(IContentLifecycle.LifecycleState.IN_VIEW, 0, null);
		content.getLifecycleDelegate().onFocus();
	}

	protected static void waitReady(final IContent content) throws Exception {
		waitFor(content + " ready", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return content.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULLY_READY;
			}
		}, 10000);
	}
}
