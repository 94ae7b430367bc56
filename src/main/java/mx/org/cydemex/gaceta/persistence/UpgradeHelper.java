/*
 * Brings the app up to date after an install or upgrade, both for the viewer's stored state and
 * for the SQLite schema of its content tables. upgradeViewer compares the version saved in the
 * "UpgradePrefs" preferences with the running viewer version and queues entitlement work for older
 * installs. Along the way it starts file cleanups on the background executor. upgradeDatabase
 * applies schema migrations step by step according to the database version being upgraded from.
 * The two entry points share the "UpgradePrefs" store: the saved version and two done flags that
 * keep each cleanup from being queued again after it has finished. A bundled
 * "cleanDataOnFirstUpgrade" marker in the library assets also switches on the destructive data and
 * table wipes in both paths. All injected fields must be set before any method or runnable runs.
 */
package mx.org.cydemex.gaceta.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.SharedPreferencesFactory;
import mx.org.cydemex.gaceta.utils.Version;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * A single shared instance is kept, and every method depends on the injected fields, so instances
 * must come from the object graph rather than bare construction.
 */
@Singleton
public class UpgradeHelper {

    @Inject
    SharedPreferencesFactory    _sharedPreferencesFactory;
    @Inject
    EntitlementService          _entitlementService;
    @Inject
    FileUtils                   _fileUtils;

    @Inject
    BackgroundExecutor          _backgroundExecutor;

    public UpgradeHelper() {

    }

    /**
     * Deletes the three legacy hidden folders under the app's external files directory, skipping
     * any that are missing or are not directories. The done flag is written only after the loop,
     * so if the process dies mid-cleanup the next launch queues the whole job again.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable() {
        public void run() {
            final SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            final File externalDataDir = MainApplication.getAppContext().getExternalFilesDir(null);
            final String[] directoryList = { ".library", ".previews", ".temp" };
            for (int i = 0; i < directoryList.length; i++) {
                final String directory = directoryList[i];
                File directoryFile = _fileUtils.createFile(externalDataDir, directory);
                if (!directoryFile.exists() || !directoryFile.isDirectory()) continue;
                _fileUtils.recursiveDelete(directoryFile, null);
            }
            final SharedPreferences.Editor prefEditor = upgradePrefs.edit();
            prefEditor.putBoolean("cleanUpLegacyFoliosDone", true);
            prefEditor.apply();
        }
    };

    /**
     * Wipes the entire external files directory and the cache directory, not just selected
     * folders. The done flag is saved afterwards, so once it is set this wipe is never queued
     * again.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable() {
        public void run() {
            final SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            final File externalDataDir = MainApplication.getAppContext().getExternalFilesDir(null);
            final File cacheDir = MainApplication.getAppContext().getCacheDir();
            _fileUtils.recursiveDelete(externalDataDir, null);
            _fileUtils.recursiveDelete(cacheDir, null);
            final SharedPreferences.Editor prefEditor = upgradePrefs.edit();
            prefEditor.putBoolean("cleanUpAbrilFoliosDone", true);
            prefEditor.apply();
        }
    };

    /**
     * The legacy cleanup is checked before the version comparison, so it is queued on every
     * launch, including unchanged versions, until its done flag is saved.
     */
    public void upgradeViewer() {
        final Version currentVersion = MainApplication.VIEWER_VERSION;
        final Version oldVersion = getOldVersion();

        cleanUpLegacyViewerFoliosIfNeeded();

        boolean shouldCleanData = false;
        try {
            // The marker is detected only by its name in the "library" asset folder; if listing
            // fails, no wipe is done.
            final List<String> assets = Arrays.asList(MainApplication.getAppContext().getAssets().list("library"));
            shouldCleanData = assets.contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {
            shouldCleanData = false;
        }

        if (shouldCleanData) {
            cleanUpAbrilFoliosIfNeeded();
        }

        // The stored version changes only through setCurrentVersion, so after one successful pass
        // later launches with the same build stop here.
        if (oldVersion.equals(currentVersion)) {
            return;
        }

        else if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) { /* first install */
            // 0.0.0 is the default when no version was stored. With no entitlement ticket either,
            // this is a fresh install, so only the current version is recorded and no entitlement
            // work is queued.
            setCurrentVersion();
        }

        else {

            // An old version of 0.0.0 that does have an entitlement ticket reaches this branch
            // and, being below both thresholds, queues both the re-registration and the
            // authentication. The same holds for any version below 31.3, since it also lies below
            // 31.4.
            if (oldVersion.compareTo(new Version(31, 3)) < 0) {
                _entitlementService.queueReregisterDevice();
            }

            if (oldVersion.compareTo(new Version(31, 4)) < 0) {
                _entitlementService.queueAuthenticate();
            }

            setCurrentVersion();
        }
    }

    /**
     * Each step is guarded by fromVersion below its target, so steps run cumulatively in order:
     * starting from 1 runs every block, while starting from 5 runs only the steps for 6 and 7.
     * tableExists guards let a step skip tables that are not present.
     */
    public void upgradeDatabase(SQLiteDatabase db, int fromVersion, int toVersion) {

        if (fromVersion < 2) {
            if (tableExists(db, "article")) {
                // The table is rebuilt through a temporary copy that declares localStorageId as
                // the primary key. SELECT * copies by column position, so the old table must have
                // exactly these columns in this order or the insert fails.
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // Unlike the other drops, this one is unconditional, and IF EXISTS keeps it from
            // failing when the table is absent.
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        if (fromVersion < 3) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (fromVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Backfills only installed folios (installedVersion above -1). For example, isFree
                // 1 gives 'free', isFree 0 copies entitlementType, and any other isFree value, or
                // an uninstalled folio, leaves the column NULL.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }

        if (fromVersion < 5) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (fromVersion < 6) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Existing folios are all marked persistent. Uninstalled ones (installedVersion
                // -1) lose their localRoot, and installed ones are assigned the 'internal' volume.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }
            if (tableExists(db, "article")) {
                // Articles, sections and other folio parts get shouldPersist set to 1, but their
                // new volumeId stays NULL.
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "section")) {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // This is the same asset-marker check as in upgradeViewer; it is repeated here because
        // this method can run on its own when the database is opened.
        boolean shouldCleanData = false;
        try {
            final List<String> assets = Arrays.asList(MainApplication.getAppContext().getAssets().list("library"));
            shouldCleanData = assets.contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {
            shouldCleanData = false;
        }

        if (fromVersion < 7) {
            if (shouldCleanData) {
                // When the marker is present, upgrading from below 7 drops every content table,
                // discarding the migrated data above. IF EXISTS lets this succeed even when some
                // tables were never created.
                db.execSQL("DROP TABLE IF EXISTS `folio`;");
                db.execSQL("DROP TABLE IF EXISTS `article`;");
                db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
                db.execSQL("DROP TABLE IF EXISTS `section`;");
                db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
                db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
                db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
                db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
                db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
                db.execSQL("DROP TABLE IF EXISTS `subscription`;");
                db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
            }
        }
    }

    /**
     * A stored entitlement ticket shows the app was used before, which tells an older install that
     * never saved a version apart from a fresh install, since both read as 0.0.0.
     */
    private boolean oldPreferencesFound() {
        SharedPreferences securePrefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        String authTicket = securePrefs.getString("entitlementTicket", null);
        return (authTicket != null);
    }

    /**
     * Falls back to "0.0.0" when no version was saved; upgradeViewer treats that value as either a
     * first install or an older install, depending on oldPreferencesFound.
     */
    private Version getOldVersion() {
        return Version.fromString(
                _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).getString("oldViewerVersion", "0.0.0")
        );
    }

    private void setCurrentVersion() {
        final SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = upgradePrefs.edit();
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // later read in the same process already sees the new version.
        prefEditor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        prefEditor.apply();
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // Binds the name as a query parameter and matches any schema object with that name in
        // sqlite_master, not only tables.
        final Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { tableName });
        // A null cursor is treated as the table being absent; otherwise the cursor is closed
        // before the result is returned.
        if (cursor != null) {
            final boolean hasData = cursor.getCount() > 0;
            cursor.close();
            return hasData;
        } else {
            return false;
        }
    }

    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        final SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // The flag is set by the runnable only after its deletes finish, so until then each call
        // queues the cleanup again.
        if (!upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false)) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    protected void cleanUpAbrilFoliosIfNeeded() {
        final SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // Reached only when the cleanDataOnFirstUpgrade marker is bundled. After its done flag is
        // saved, the full wipe never runs again, even on later upgrades.
        if (!upgradePrefs.getBoolean("cleanUpAbrilFoliosDone", false)) {
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }

}
