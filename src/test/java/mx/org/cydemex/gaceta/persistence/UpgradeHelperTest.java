/*
 * Checks UpgradeHelper from two starting points. The first is the fresh database that the app's
 * own start creates. The second is a hand-built version 6 database, a legacy folder, and the old
 * viewer version 31.2 in the "UpgradePrefs" preferences. After upgradeViewer the test waits for
 * the legacy clean-up, then reads through LibraryModel and the DAOs. A folio row with data must
 * survive with its values, a row with installedVersion -1 and shouldPersist 0 must be gone, and
 * the schema must be at version 7 with every table in TABLES.
 */
package mx.org.cydemex.gaceta.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;

public class UpgradeHelperTest extends AppTestCase {

    /**
     * Every table the version 7 schema must have; the check looks up each name in sqlite_master,
     * so extra tables do not fail it.
     */
    private static final String[] TABLES = { "folio", "article", "section", "otherfoliopart", "subscription",
            "foliodownload", "sectiondownload", "folioupdate", "folioarchive", "sectionupdate", "foliopreviewrecord" };

    private static SharedPreferences upgradePrefs() {
        return app().getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    }

    private static void assertVersion7WithAllTables() {
        // Read through the app's own helper, so the version checked is the one that helper leaves
        // on the file.
        SQLiteDatabase db = get(ApplicationOpenHelper.class).getReadableDatabase();
        assertEquals(7, db.getVersion());
        Set<String> tables = new HashSet<String>();
        // sqlite_master lists one row per table; the cursor is closed once all names are
        // collected.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : TABLES) {
            assertTrue(table, tables.contains(table));
        }
    }

    @Test
    public void upgradeOnAnEmptyDatabase() throws Exception {
        // The application has started: a first install remembers the running version.
        assertEquals(MainApplication.VIEWER_VERSION.toString(), upgradePrefs().getString("oldViewerVersion", null));
        // A first install lists no folios and no active subscription.
        assertTrue(get(LibraryModel.class).getFolios().isEmpty());
        assertFalse(get(LibraryModel.class).isCurrentlySubscribed());
        assertVersion7WithAllTables();
    }

    @Test
    public void upgradeOnAVersion6Database() throws Exception {
        // The app's start runs the clean-up itself; waiting until it has set its flag keeps that
        // run from overwriting the false written below.
        waitFor("the start's legacy clean-up", new Callable<Boolean>() {
            public Boolean call() {
                return upgradePrefs().getBoolean("cleanUpLegacyFoliosDone", false);
            }
        }, 5000);
        // What a viewer of 31.2 left: legacy folders, its version, and a database of version 6.
        final File legacy = new File(app().getExternalFilesDir(null), ".library/f1");
        // mkdirs returns true only if it created the folder, so this also checks that it did not
        // exist yet.
        assertTrue(legacy.mkdirs());
        // commit writes synchronously, so upgradeViewer reads the old version and the cleared
        // flag.
        upgradePrefs().edit().putString("oldViewerVersion", "31.2").putBoolean("cleanUpLegacyFoliosDone", false).commit();

        File path = app().getDatabasePath("library.db");
        path.getParentFile().mkdirs();
        // The old database is built straight into library.db with SQLite, without going through
        // the app's helper.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        // The folio and section tables come from today's entity classes through ORMLite; only the
        // article table is spelled out in its old form.
        TableUtils.createTable(source, Folio.class);
        TableUtils.createTable(source, Section.class);
        // The article table as version 2 made it, with the columns of versions 4 and 6.
        db.execSQL("CREATE TABLE `article` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
        // Both ALTER spellings, with and without COLUMN, are accepted by SQLite.
        db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
        db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
        db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
        // A folio with data: each of the values id, product id, installed version 3, installed and
        // volume "internal" is asserted after the upgrade.
        db.execSQL("INSERT INTO `folio` (`localStorageId`, `id`, `productId`, `installedVersion`, `isInstalled`, `shouldPersist`, `volumeId`)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] { "old1", "old1", "p.old1", 3, 1, 1, "internal" });
        // A folio never installed (installedVersion -1) and not to persist; after the upgrade it
        // is absent from both the model and the DAO.
        db.execSQL("INSERT INTO `folio` (`localStorageId`, `id`, `installedVersion`, `shouldPersist`) VALUES (?, ?, ?, ?)",
                new Object[] { "gone", "gone", -1, 0 });
        // One article with storage key "old1/a1" at index 0 of folio old1; it must come back as
        // that folio's first article.
        db.execSQL("INSERT INTO `article` (`localStorageId`, `id`, `folioId`, `index`, `installedVersion`, `shouldPersist`)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] { "old1/a1", "a1", "old1", 0, 3, 1 });
        // Sets SQLite's user_version to 6, the version the next open of the file will see; closing
        // releases the file before the app opens it.
        db.setVersion(6);
        db.close();

        // The start's upgrade, then the first use of the library.
        get(UpgradeHelper.class).upgradeViewer();
        // The stored version is replaced by the running one once the upgrade has run.
        assertEquals(MainApplication.VIEWER_VERSION.toString(), upgradePrefs().getString("oldViewerVersion", null));
        // The folder removal and the flag come later, so the test waits up to 5 s for both.
        waitFor("the legacy folders to go", new Callable<Boolean>() {
            public Boolean call() {
                return !legacy.exists() && upgradePrefs().getBoolean("cleanUpLegacyFoliosDone", false);
            }
        }, 5000);

        LibraryModel library = get(LibraryModel.class);
        // Folios are looked up by id.
        Folio folio = library.getFolios().get("old1");
        assertEquals("p.old1", folio.getProductId());
        assertEquals(3, folio.getInstalledVersion());
        assertTrue(folio.isInstalled());
        assertEquals("internal", folio.getVolumeId());
        assertNull(library.getFolios().get("gone"));
        assertNull(Folio.getDao().queryForId("gone"));
        Article article = folio.getArticles().get(0);
        assertEquals("a1", article.getId());
        // The article must point at the very folio object the library holds, not a second copy.
        assertSame(folio, article.getFolio());
        assertVersion7WithAllTables();
    }
}
