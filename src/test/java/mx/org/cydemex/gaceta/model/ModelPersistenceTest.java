/*
 * Checks what survives a process restart for library folios, operations and subscriptions. A
 * library is filled by an update, the ModelObjectCache is cleared, and the app's LibraryModel is
 * read back from the database. Other tests check that a fresh ModificationKey cannot change
 * folios, articles or the library, and that only one state-changing operation can take a folio's
 * key. The last test checks that PersistenceUtils' map writer waits for the lock of a collection
 * inside the map. Every operation is awaited through complete, which polls for up to 20 seconds
 * until the state is COMPLETED or FAILED and then requires COMPLETED.
 */
package mx.org.cydemex.gaceta.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.FolioArchive;
import mx.org.cydemex.gaceta.library.operation.FolioDownload;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.library.operation.PersistenceUtils;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.purchasing.PurchasingService.PurchaseResponse;
import mx.org.cydemex.gaceta.purchasing.PurchasingService.Response;
import mx.org.cydemex.gaceta.purchasing.Receipt;
import mx.org.cydemex.gaceta.persistence.ModelObjectCache;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.ModificationKey;

import org.junit.Test;

public class ModelPersistenceTest extends AppTestCase {

    /**
     * Unlike finish in the library jobs test, this polls only the operation's state, not its
     * release by the OperationManager.
     */
    private static void complete(final Operation<?> operation) throws Exception {
        assertNotNull(operation);
        waitFor(operation.toString(), new Callable<Boolean>() {
            public Boolean call() {
                return operation.getState() == OperationState.COMPLETED || operation.getState() == OperationState.FAILED;
            }
        }, 20000);
        assertEquals(String.valueOf(operation.getThrowable()), OperationState.COMPLETED, operation.getState());
    }

    /** Runs the app's library update against the replacement server's catalog. */
    private static LibraryModel update(LibraryModel library) throws Exception {
        complete(library.update());
        return library;
    }

    /** The library of a process that saved its folios and ended. */
    private static LibraryModel earlierLibrary() {
        // Built with new and injected through the application graph, so this is a separate object
        // from the one restart returns. That lets assertNotSame show that the restarted library's
        // folios were read back from the database.
        LibraryModel library = new LibraryModel(get(SignalFactory.class), get(EntitlementService.class));
        app().getApplicationGraph().inject(library);
        return library;
    }

    /** A new process: no row in memory; the app's library model loads from the database. */
    private static LibraryModel restart() {
        get(ModelObjectCache.class).clearAll();
        return get(LibraryModel.class);
    }

    @Test
    public void folioAddedToTheLibraryIsBackAfterRestart() throws Exception {
        // The folio is read after the update, and its sections must be non-empty so the section
        // and part comparisons below cover real data.
        Folio added = update(earlierLibrary()).getFolios().get("sample2");
        assertFalse(added.getSections().isEmpty());

        LibraryModel library = restart();
        Folio loaded = library.getFolios().get("sample2");
        assertNotSame(added, loaded);
        assertEquals("mx.org.cydemex.gaceta.sample2", loaded.getProductId());
        assertEquals(added.getDate(), loaded.getDate());
        assertEquals(added.getCurrentServerVersion(), loaded.getCurrentServerVersion());
        // -1 is the installed version that a never-downloaded folio reports, the same value that
        // archiving leads to in archivedFolioIsBackToNotInstalled.
        assertEquals(-1, loaded.getInstalledVersion());
        assertFalse(loaded.isFree());
        assertEquals(added.getPrice(), loaded.getPrice());
        assertEquals(added.getSections().keySet(), loaded.getSections().keySet());
        assertEquals(added.getArticles().size(), loaded.getArticles().size());
        Article article = loaded.getArticles().get(0);
        Section section = loaded.getSections().get(article.getSection().getId());
        // assertSame shows that the loaded graph shares instances: the article's folio and section
        // are the very objects held by the loaded folio.
        assertSame(loaded, article.getFolio());
        assertSame(section, article.getSection());
        assertEquals(added.getSections().get(section.getId()).getParts().size(), section.getParts().size());
        // The library's key changes the loaded folios: the next update refreshes them in place.
        update(library);
        // The same instance after the update means the folio was changed in place, not replaced.
        assertSame(loaded, library.getFolios().get("sample2"));
        assertEquals(2, library.getFolios().size());
    }

    @Test
    public void changeWithoutTheKeyIsRefused() throws Exception {
        LibraryModel library = update(get(LibraryModel.class));
        Folio folio = library.getFolios().get("sample1");
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.magazineTitle = "Changed";
        try {
            folio.updateWith(new ModificationKey(), descriptor);
            fail("a folio changed without its key");
        } catch (IllegalArgumentException expected) {
        }
        try {
            folio.getArticles().get(0).setInstalled(new ModificationKey(), true);
            fail("an article changed without its key");
        } catch (IllegalArgumentException expected) {
        }
        try {
            library.removeFolios(new ModificationKey(), Collections.singletonList(folio));
            fail("a folio removed from the library without its key");
        } catch (IllegalArgumentException expected) {
        }
        // One state-changing operation at a time holds the folio's key.
        OperationFactory factory = get(OperationFactory.class);
        // Creating the download already takes the folio's key, even though it is never started
        // here, and that alone blocks the second download.
        FolioDownload download = factory.createFolioDownload(folio);
        try {
            factory.createFolioDownload(folio);
            fail("a second download took the folio");
        } catch (IllegalArgumentException expected) {
        }
        assertSame(download, folio.getCurrentStateChangingOperation());
        assertFalse("Changed".equals(folio.getMagazineTitle()));
        assertFalse(folio.getArticles().get(0).isInstalled());
        assertSame(folio, library.getFolios().get("sample1"));
    }

    @Test
    public void downloadRestoredFromTheDatabaseIsOwnedAndKeyed() throws Exception {
        Folio folio = update(earlierLibrary()).getFolios().get("sample1");
        final FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
        // The download is paused before it is persisted, so the stored row and the restored
        // operation are in the PAUSED state.
        assertTrue(download.pause());
        download.persist();
        // The folio is persisted too, so after the restart it comes back with its current
        // state-changing operation.
        folio.persist();
        // The wait is needed because persisting writes the row on the background executor, and
        // restart would otherwise find no download row.
        waitFor("the download row", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return FolioDownload.getDao().idExists(download.getId());
            }
        }, 5000);

        final Folio loaded = restart().getFolios().get("sample1");
        assertNotSame(folio, loaded);
        // The restored download is a new object with the same id, and it points back at the loaded
        // folio, not at the one from before the restart.
        final FolioDownload restored = (FolioDownload) loaded.getCurrentStateChangingOperation();
        assertNotSame(download, restored);
        assertEquals(download.getId(), restored.getId());
        assertEquals(OperationState.PAUSED, restored.getState());
        assertSame(loaded, restored.getFolio());
        assertTrue(loaded.isDownloading());
        // Resumed, it changes the folio with the key the folio gave it back.
        assertTrue(restored.resume());
        waitFor("the resumed download", new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold, so the folio's flags are read only after the download
                // has left ACTIVE and the folio has released it.
                return restored.getState() != OperationState.ACTIVE && loaded.getCurrentStateChangingOperation() == null;
            }
        }, 30000);
        assertEquals(String.valueOf(restored.getThrowable()), OperationState.COMPLETED, restored.getState());
        assertTrue(loaded.isInstalled());
        assertTrue(loaded.isViewable());
    }

    @Test
    public void archivedFolioIsBackToNotInstalled() throws Exception {
        Folio folio = update(earlierLibrary()).getFolios().get("sample1");
        OperationFactory factory = get(OperationFactory.class);
        BackgroundExecutor executor = get(BackgroundExecutor.class);
        FolioDownload download = factory.createFolioDownload(folio);
        download.start(executor);
        complete(download);
        // The root is read before archiving, so the test can check afterwards that this same path
        // is gone.
        File root = folio.getRoot();
        assertTrue(folio.isInstalled() && root.isDirectory());

        FolioArchive archive = factory.createFolioArchive(folio);
        archive.start(executor);
        complete(archive);
        assertFalse(root.exists());
        assertFalse(folio.isInstalled() || folio.isViewable());
        assertNull(folio.getCurrentStateChangingOperation());
        Folio loaded = restart().getFolios().get("sample1");
        assertNotSame(folio, loaded);
        assertEquals(-1, loaded.getInstalledVersion());
        assertFalse(loaded.isInstalled() || loaded.isViewable() || loaded.getArticles().get(0).isInstalled());
    }

    /**
     * Builds an OK response whose receipt names the subscription with purchaseState 0 and the
     * given token. The token lets the test tell which purchase the stored row holds.
     */
    private static PurchaseResponse subscriptionBought(String token) throws Exception {
        return new PurchaseResponse(Response.OK, new Receipt("{\"productId\":\"" + SUBSCRIPTION
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}", "signature"));
    }

    private static final String SUBSCRIPTION = "mx.org.cydemex.gaceta.subscription";

    @Test
    public void subscriptionIsKeptAndKnownAfterRestart() throws Exception {
        LibraryModel earlier = earlierLibrary();
        complete(earlier.subscribe(SUBSCRIPTION, subscriptionBought("t1")));
        assertTrue(earlier.isCurrentlySubscribed());

        LibraryModel library = restart();
        assertTrue(library.isCurrentlySubscribed());
        // The same subscription bought again is known by its key: its row is updated, none added.
        complete(library.subscribe(SUBSCRIPTION, subscriptionBought("t2")));
        assertEquals(1, library.getSubscriptions().size());
        // queryRaw reads the purchaseToken column of the first row. "t2" shows that the row now
        // holds the second purchase's token.
        assertEquals("t2", Subscription.getDao().queryRaw("SELECT purchaseToken FROM subscription").getFirstResult()[0]);
        assertEquals(1, Subscription.getDao().countOf());
    }

    @Test
    public void mapWaitsForTheWriterThatHoldsAnEntrysCollection() throws Exception {
        final Section section = update(earlierLibrary()).getFolios().get("sample1").getSections().values().iterator().next();
        // The list starts with one element, so a writer that did not wait for the lock would
        // record size 1.
        final List<Section> parts = new ArrayList<Section>(Collections.singletonList(section));
        final PersistenceUtils utils = get(PersistenceUtils.class);
        final String[] written = new String[1];
        Thread writer = new Thread() {
            public void run() {
                try {
                    written[0] = utils.writeObjectMapForPersistence(Collections.singletonMap("s", parts));
                } catch (IOException e) {
                    // An IOException is rethrown as an AssertionError, which ends only the writer
                    // thread. written[0] then stays null, and the decode step fails.
                    throw new AssertionError(e);
                }
            }
        };
        // Another thread adds to the collection under the collection's own lock.
        synchronized (parts) {
            writer.start();
            // The loop also ends if the writer finishes without blocking. The add then comes too
            // late, and the second readInt reads 1, so the test fails instead of hanging.
            while (writer.isAlive() && writer.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            parts.add(section);
        }
        writer.join();
        // The writer returns Base64 text, and decoding it with DEFAULT gives the object stream
        // that readInt reads.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(written[0], Base64.DEFAULT)));
        // The stream starts with the map's entry count, 1, followed by the list's size.
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
    }
}
