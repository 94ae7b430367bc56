/*
 * Exercises FolioDownload, FolioUpdate and FolioArchive against the stub server, each created by
 * OperationFactory for a folio of a freshly refreshed library and run on the app's
 * BackgroundExecutor. Tests block on finish from LibraryJobsTest, then check the operation's
 * state, the folio's flags and the files under its root; some read database rows back after settle
 * to see what a restart would load. Pause, cancel, a second download and network loss are injected
 * from progress or add-signal handlers, which run while a download is in progress.
 */
package mx.org.cydemex.gaceta.library.operation;

import static mx.org.cydemex.gaceta.library.operation.LibraryJobsTest.finish;
import static mx.org.cydemex.gaceta.library.operation.LibraryJobsTest.refreshedLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Test;

/** The jobs on one folio, started through OperationFactory as the library's cover starts them. */
public class FolioJobsTest extends AppTestCase {

	/**
	 * Waits for queued background writes so one test's database changes do not carry into the
	 * next.
	 */
	@After
	public void awaitBackgroundWork() throws Exception {
		LibraryJobsTest.settle();
	}

	/**
	 * Returns the same operation so calls can chain, as in finish(start(op)).
	 */
	private static <O extends Operation<?>> O start(O op) throws Exception {
		op.start(get(BackgroundExecutor.class));
		return op;
	}

	/**
	 * For tests that need an installed folio first; the throwable is the assertion message so a
	 * failed download shows its cause.
	 */
	private static Folio downloaded(String id) throws Exception {
		Folio folio = refreshedLibrary().getFolios().get(id);
		FolioDownload download = start(get(OperationFactory.class).createFolioDownload(folio));
		finish(download);
		assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
		return folio;
	}

	@Test
	public void downloadFreeFolioToViewable() throws Exception {
		final Folio folio = refreshedLibrary().getFolios().get("sample1");
		FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
		final List<Long> downloaded = new ArrayList<Long>();
		// Records the byte count at each progress dispatch: more than one entry shows progress was
		// reported as the download went, and the final count matches the folio's download size.
		Signal.Handler<Operation<FolioDownloadProgress>> onProgress = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> op) {
				downloaded.add(op.getProgress().getBytesDownloaded());
			}
		};
		// The local variable keeps the handler reachable for the whole download, since signals
		// hold handlers weakly.
		download.getProgressSignal().add(onProgress);
		finish(start(download));
		download.getProgressSignal().remove(onProgress);

		assertEquals(OperationState.COMPLETED, download.getState());
		assertTrue(folio.isViewable());
		assertTrue(folio.isInstalled());
		assertEquals(1, folio.getInstalledVersion());
		assertTrue(new File(folio.getRoot(), "a1/Folio.xml").isFile());
		assertTrue(downloaded.size() > 1);
		assertEquals(folio.getDownloadSize(), download.getProgress().getBytesDownloaded());
		// What a restart reads back: the folio and every part stored as installed.
		LibraryJobsTest.settle();
		// Raw query columns come back as strings, so installed, viewable and version 1 all read
		// "1".
		assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(Folio.getDao().queryRaw(
				"SELECT isInstalled, isViewable, installedVersion FROM folio WHERE id = ?", folio.getId()).getFirstResult()));
		// No article row of this folio may remain uninstalled after a complete download.
		assertEquals(0, Article.getDao().queryRawValue("SELECT COUNT(*) FROM article WHERE folioId = ? AND isInstalled = 0", folio.getId()));
	}

	@Test
	public void pauseAndResumeDownload() throws Exception {
		final Folio folio = refreshedLibrary().getFolios().get("sample1");
		final FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
		Runnable pause = new Runnable() {
			@Override
			public void run() {
				download.pause();
			}
		};
		// The pause fires from the first dispatch that reports bytes, so the download is paused
		// mid-transfer rather than before it begins.
		Signal.Handler<Operation<FolioDownloadProgress>> handler = whenBytesArrive(download, pause);
		start(download);
		waitFor("pause", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return download.getState() == OperationState.PAUSED;
			}
		}, 60000);
		// An extra second shows the pause holds: no bytes install the folio and the download stays
		// the folio's current state-changing operation.
		Thread.sleep(1000);
		assertEquals(OperationState.PAUSED, download.getState());
		assertFalse(folio.isInstalled());
		assertTrue(download == folio.getCurrentStateChangingOperation());

		download.getProgressSignal().remove(handler);
		// resume returns true for the paused download, which then completes with the full byte
		// count.
		assertTrue(download.resume());
		finish(download);
		assertEquals(OperationState.COMPLETED, download.getState());
		assertTrue(folio.isInstalled());
		assertTrue(folio.isViewable());
		assertEquals(folio.getDownloadSize(), download.getProgress().getBytesDownloaded());
	}

	@Test
	public void updateReplacesAnOlderInstalledVersion() throws Exception {
		Folio folio = downloaded("sample1");
		// As stored by an older version of the issue: installed version 0 of the folio, its
		// section and its first article (the app's own records; the server keeps version 1).
		Section section = folio.getSections().values().iterator().next();
		Article article = folio.getArticles().get(0);
		// Raw SQL rewinds the stored versions to 0 and the refresh calls reload the in-memory
		// objects, so the update sees the folio, section and first article as older.
		Folio.getDao().updateRaw("UPDATE folio SET installedVersion = 0");
		Section.getDao().updateRaw("UPDATE section SET installedVersion = 0");
		Article.getDao().updateRaw("UPDATE article SET installedVersion = 0 WHERE id = ?", article.getId());
		Folio.getDao().refresh(folio);
		Section.getDao().refresh(section);
		Article.getDao().refresh(article);
		File articleXml = new File(article.getRoot(), "Folio.xml");
		assertTrue(articleXml.delete());
		// An article already at the server's version is not fetched again.
		File currentXml = new File(folio.getArticles().get(1).getRoot(), "Folio.xml");
		assertTrue(currentXml.delete());

		// Only the article behind the server's version is refetched: its Folio.xml comes back
		// while the other article's stays deleted.
		FolioUpdate update = start(get(OperationFactory.class).createFolioUpdate(folio));
		finish(update);
		assertEquals(String.valueOf(update.getThrowable()), OperationState.COMPLETED, update.getState());
		assertEquals(1, folio.getInstalledVersion());
		assertEquals(1, section.getInstalledVersion());
		assertEquals(1, article.getInstalledVersion());
		assertTrue(articleXml.isFile());
		assertFalse(currentXml.exists());
		assertTrue(folio.isViewable());
	}

	@Test
	public void archiveRemovesTheContent() throws Exception {
		Folio folio = downloaded("sample1");
		File root = folio.getRoot();
		FolioArchive archive = start(get(OperationFactory.class).createFolioArchive(folio));
		finish(archive);
		assertEquals(OperationState.COMPLETED, archive.getState());
		assertFalse(folio.isInstalled());
		assertFalse(folio.isViewable());
		// Archiving deletes the folio's root directory and clears installed and viewable in memory
		// and, after settle, in the folio, article and section rows.
		assertFalse(root.exists());
		LibraryJobsTest.settle();
		assertEquals(Arrays.asList("0", "0"), Arrays.asList(Folio.getDao().queryRaw(
				"SELECT isInstalled, isViewable FROM folio WHERE id = ?", folio.getId()).getFirstResult()));
		assertEquals(0, Article.getDao().queryRawValue("SELECT COUNT(*) FROM article WHERE folioId = ? AND isInstalled = 1", folio.getId()));
		assertEquals(0, Section.getDao().queryRawValue("SELECT COUNT(*) FROM section WHERE folioId = ? AND isInstalled = 1", folio.getId()));

		// The archived folio downloads again in full.
		FolioDownload again = start(get(OperationFactory.class).createFolioDownload(folio));
		finish(again);
		assertEquals(String.valueOf(again.getThrowable()), OperationState.COMPLETED, again.getState());
		// The new download restores the second article's files too, and the folio stays in the
		// library model.
		assertTrue(new File(folio.getRoot(), "a2/Folio.xml").isFile());
		assertTrue(get(LibraryModel.class).getFolios().containsKey("sample1"));
	}

	@Test
	public void downloadOfflineFailsWithTheNetworkError() throws Exception {
		Folio folio = refreshedLibrary().getFolios().get("sample1");
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the download fails with a NETWORK_UNAVAILABLE ViewerException
		// whose user message is the app string resource checked below.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		FolioDownload download = start(get(OperationFactory.class).createFolioDownload(folio));
		finish(download);
		assertEquals(OperationState.FAILED, download.getState());
		ViewerException failure = (ViewerException) download.getThrowable();
		assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, failure.getErrorCode());
		assertEquals(app().getString(2131296310), failure.getUserFacingErrorMessage());
		assertFalse(folio.isInstalled());
	}

	/** Runs the action once bytes arrive; the caller keeps the handler (signals hold handlers weakly). */
	private static Signal.Handler<Operation<FolioDownloadProgress>> whenBytesArrive(final FolioDownload download,
			final Runnable action) {
		Signal.Handler<Operation<FolioDownloadProgress>> handler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> op) {
				// Removes itself before running the action, so the action runs once, at the first
				// dispatch that reports bytes.
				if (op.getProgress().getBytesDownloaded() > 0) {
					download.getProgressSignal().remove(this);
					action.run();
				}
			}
		};
		download.getProgressSignal().add(handler);
		return handler;
	}

	@Test
	public void cancelledDownloadLeavesNothingInstalled() throws Exception {
		Folio folio = refreshedLibrary().getFolios().get("sample1");
		final FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
		Runnable cancel = new Runnable() {
			@Override
			public void run() {
				download.cancel();
			}
		};
		Signal.Handler<Operation<FolioDownloadProgress>> handler = whenBytesArrive(download, cancel);
		// The cancel fires on the first bytes; finish returns once the download has stopped.
		finish(start(download));
		download.getProgressSignal().remove(handler);
		assertEquals(OperationState.CANCELLED, download.getState());
		assertFalse(folio.isInstalled());
		assertFalse(folio.isViewable());
		// Cancellation clears the folio's current operation and leaves no article content on disk.
		assertEquals(null, folio.getCurrentStateChangingOperation());
		assertFalse(new File(folio.getRoot(), "a1/Folio.xml").exists());
		// Once the background writes are done, the cancelled download is no longer stored.
		LibraryJobsTest.settle();
		// After settle no FolioDownload row is left in the database.
		assertTrue(FolioDownload.getDao().queryForAll().isEmpty());
	}

	@Test
	public void aNewDownloadSuspendsTheRunningOneUntilItEnds() throws Exception {
		LibraryModel model = refreshedLibrary();
		// Signs in first so the paid folio's download can complete.
		finish(model.signIn("suscriptor@gaceta.mx", "suscripcion"));
		Folio free = model.getFolios().get("sample1");
		Folio paid = model.getFolios().get("sample2");
		final FolioDownload first = get(OperationFactory.class).createFolioDownload(free);
		final FolioDownload second = get(OperationFactory.class).createFolioDownload(paid);
		// Runs inside the first download's progress dispatch: starting the second there and
		// looping keeps the first from going on until it is SUSPENDED, for at most 1500 × 20 ms =
		// 30 s.
		Runnable startSecond = new Runnable() {
			@Override
			public void run() {
				try {
					start(second);
					// Holds the first download here until the second has suspended it.
					for (int i = 0; i < 1500 && first.getState() != OperationState.SUSPENDED; i++) {
						Thread.sleep(20);
					}
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		};
		Signal.Handler<Operation<FolioDownloadProgress>> handler = whenBytesArrive(first, startSecond);
		start(first);
		waitFor("suspension of the first download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return first.getState() == OperationState.SUSPENDED;
			}
		}, 60000);
		first.getProgressSignal().remove(handler);
		// The second is awaited before the first, which stays suspended until the second ends and
		// then runs on to COMPLETED.
		finish(second);
		finish(first);
		assertEquals(String.valueOf(second.getThrowable()), OperationState.COMPLETED, second.getState());
		assertEquals(OperationState.COMPLETED, first.getState());
		assertTrue(paid.isViewable());
		assertTrue(free.isViewable());
	}

	@Test
	public void networkLostMidDownloadFailsTheSectionUntilResumed() throws Exception {
		final Folio folio = refreshedLibrary().getFolios().get("sample1");
		final ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored before resuming.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		final FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
		Runnable dropNetwork = new Runnable() {
			@Override
			public void run() {
				shadowOf(connectivity).setActiveNetworkInfo(null);
			}
		};
		// The network drops after the first bytes arrive, so the failure happens inside a
		// section's transfer.
		Signal.Handler<Operation<FolioDownloadProgress>> handler = whenBytesArrive(download, dropNetwork);
		finish(start(download));
		download.getProgressSignal().remove(handler);
		assertEquals(OperationState.FAILED, download.getState());
		ViewerException failure = (ViewerException) download.getThrowable();
		assertEquals(failure.toString(), ViewerExceptionCode.NETWORK_UNAVAILABLE, failure.getErrorCode());
		// A non-terminal failure can be resumed: once the network is back, resume returns true and
		// the download completes.
		assertFalse(download.isFailureTerminal());
		assertFalse(folio.isInstalled());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertTrue(download.resume());
		finish(download);
		assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
		assertTrue(folio.isViewable());
		assertTrue(folio.isInstalled());
	}

	@Test
	public void sectionFailingBeforeTheWorkLoopWaitsFailsTheDownload() throws Exception {
		Folio folio = refreshedLibrary().getFolios().get("sample1");
		final ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		final OperationManager manager = get(OperationManager.class);
		// sectionCreated signals the test that the section download exists; queuesHeld keeps the
		// thread that added it inside the handler until the test holds the lock.
		final CountDownLatch sectionCreated = new CountDownLatch(1);
		final CountDownLatch queuesHeld = new CountDownLatch(1);
		final List<Operation<?>> sections = new ArrayList<Operation<?>>();
		// The work thread creates the section's download, offline: it fails at its first part.
		Signal.Handler<List<Operation<?>>> onAdd = new Signal.Handler<List<Operation<?>>>() {
			@Override
			public void onDispatch(List<Operation<?>> added) {
				// Only the first SectionDownload added is captured; the network is dropped right
				// there so its first part fails, and the handler then blocks on queuesHeld.
				if (sections.isEmpty() && added.get(0) instanceof SectionDownload) {
					sections.add(added.get(0));
					shadowOf(connectivity).setActiveNetworkInfo(null);
					sectionCreated.countDown();
					try {
						queuesHeld.await();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
			}
		};
		manager.getCurrentOperations().getAddSignal().add(onAdd);
		FolioDownload download = start(get(OperationFactory.class).createFolioDownload(folio));
		assertTrue(sectionCreated.await(60, TimeUnit.SECONDS));
		// Reflection reaches the private lock object of BaseFolioDownload, which the work thread
		// must acquire before it waits.
		Field queues = BaseFolioDownload.class.getDeclaredField("_haveLoadedQueues");
		queues.setAccessible(true);
		// Holds the work thread before it reaches its wait until the section has failed.
		synchronized (queues.get(download)) {
			// Released only once the test owns the lock, so the work thread leaves the handler and
			// blocks on the lock while the section fails.
			queuesHeld.countDown();
			waitFor("the section's failure", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The section has failed once the manager has dropped it from its current
					// operations.
					return !manager.getCurrentOperations().containsValue(sections.get(0));
				}
			}, 20000);
		}
		manager.getCurrentOperations().getAddSignal().remove(onAdd);
		finish(download);
		// A section failing before the work loop waits still fails the whole download, and the
		// failure is not terminal.
		assertEquals(OperationState.FAILED, download.getState());
		assertFalse(download.isFailureTerminal());
	}
}
