package mx.org.cydemex.gaceta.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.ReplacementServer;

/**
 * Base of the tests that run the app as Robolectric starts it from the manifest: MainApplication builds
 * the graph, and the replacement server of stubs/server answers on the settings' port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * One server for the whole test run, started on first use and never stopped.
	 */
	private static ReplacementServer _server;

	// Entities and stored operations keep their DAO in a static field; each test has a new database.
	private static final String[] DAO_HOLDERS = {
		"mx.org.cydemex.gaceta.model.Folio", "mx.org.cydemex.gaceta.model.Article",
		"mx.org.cydemex.gaceta.model.Section", "mx.org.cydemex.gaceta.model.OtherFolioPart",
		"mx.org.cydemex.gaceta.model.Subscription", "mx.org.cydemex.gaceta.library.operation.FolioDownload",
		"mx.org.cydemex.gaceta.library.operation.FolioUpdate", "mx.org.cydemex.gaceta.library.operation.FolioArchive",
		"mx.org.cydemex.gaceta.library.operation.SectionDownload", "mx.org.cydemex.gaceta.library.operation.SectionUpdate"
	};

	/**
	 * Synchronized so that two callers cannot start two servers.
	 */
	public static synchronized ReplacementServer server() throws IOException {
		if (_server == null) {
			_server = new ReplacementServer(new File("stubs/server/content"), ReplacementServer.DEFAULT_PORT);
			_server.start();
		}
		return _server;
	}

	// Up before Robolectric builds the class's first app, whose start asks the configuration service.
	@BeforeClass
	public static void startServer() throws IOException {
		server();
	}

	@Before
	public void prepareDevice() {
		// The device reports 1,048,576 blocks on "/", with 524,288 free and 524,288 available.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		// Static like the process: an activity a former test left resumed is not this app's.
		MainApplication.setCurrentActivity(null);
	}

	@After
	public void forgetDatabase() throws Exception {
		forgetStaticDatabase();
	}

	/** Robolectric tests outside this base leave their app's helper and DAOs behind: gone before this class's first app. */
	@BeforeClass
	public static void forgetStaticDatabase() throws Exception {
		for (String name : DAO_HOLDERS) {
			// Each holder must have a static field named "_dao"; renaming one fails every test of
			// this base.
			Field field = Class.forName(name).getDeclaredField("_dao");
			field.setAccessible(true);
			field.set(null, null);
		}
		// DaoManager caches DAOs across connection sources; without clearing, the next test would
		// get DAOs of the old database.
		DaoManager.clearCache();
		// The open helper is static in OpenHelperManager, counted once per getHelper: without closing it
		// the next test reads this test's database.
		Field helper = OpenHelperManager.class.getDeclaredField("helper");
		helper.setAccessible(true);
		// Released until the counter reaches zero and the helper is dropped, however many times a
		// test asked for it.
		while (helper.get(null) != null) {
			OpenHelperManager.releaseHelper();
		}
	}

	protected static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	protected static <T> T get(Class<T> type) {
		return app().getApplicationGraph().get(type);
	}

	/** A copy of the sample folio, for a test that changes or deletes it. */
	protected static File copySampleFolio(File folder) throws IOException {
		// Resolved from the working directory, the module root.
		final Path from = Paths.get("stubs/server/content/folios/sample1");
		final Path to = folder.toPath();
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Each directory is created under the target before its files are copied.
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Without REPLACE_EXISTING this throws if the file is already there, so the target
				// must not already hold a copy.
				Files.copy(file, to.resolve(from.relativize(file).toString()));
				return FileVisitResult.CONTINUE;
			}
		});
		return folder;
	}

	/** Waits until the operation has completed, failed or been cancelled. */
	protected static void awaitEnd(final Operation<?> op) throws Exception {
		waitFor(op.toString(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				OperationState state = op.getState();
				// Any end state counts, the failed and cancelled included; the caller checks which
				// one.
				return state == OperationState.COMPLETED || state == OperationState.FAILED
						|| state == OperationState.CANCELLED;
			}
		}, 60000);
	}

	/**
	 * Refreshes the library from the server when it does not list the folio yet, then downloads
	 * the folio as the cover's Download button does.
	 */
	protected static Folio downloadFromLibrary(String folioId) throws Exception {
		LibraryModel model = get(LibraryModel.class);
		if (!model.getFolios().containsKey(folioId)) {
			// The server is asked only when the folio is not listed yet.
			awaitEnd(model.update());
		}
		final Folio folio = model.getFolios().get(folioId);
		get(OperationFactory.class).createFolioDownload(folio).start(get(BackgroundExecutor.class));
		waitFor("the download of " + folioId, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Viewable alone is not enough: the download must also have let go of the folio.
				return folio.isViewable() && folio.getCurrentStateChangingOperation() == null;
			}
		}, 30000);
		return folio;
	}

	/** Waits for the next activity the app starts. */
	protected static Intent nextStartedActivity(String what) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity takes the intent off the queue, so it is kept for the
				// return.
				started[0] = shadowOf(app()).getNextStartedActivity();
				return started[0] != null;
			}
		}, 20000);
		return started[0];
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	protected static void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Idling each turn runs what background work posted to the main thread; without it
			// such conditions never become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so even a zero timeout gets one check.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
