/*
 * Stores each preview as a PNG file in one directory and tracks it with a database record holding
 * folio id, orientation, size, server version and file. Writes go file first, then record; reads
 * and contains go through getCurrentRecord, which accepts a record only if its file exists and its
 * version equals the folio's current server version. Trimming removes records of folios outside
 * the keep list at once and hands their files to the background executor. The public methods are
 * synchronized on the cache, so a write and a read of the same descriptor never interleave.
 */
package mx.org.cydemex.gaceta.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

/**
 * Keeps preview images as files in the cache directory, one FolioPreviewRecord row per file. A
 * record made for an older server version of the folio counts as missing, so an updated issue
 * gets a fresh cover.
 */
public class DiskPreviewCache implements PreviewCache {

    private final File _directory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    public DiskPreviewCache(File directory,
                            RecordManager recordManager,
                            FileUtils fileUtils,
                            StreamFactory streamFactory,
                            BitmapFactory bitmapFactory,
                            BackgroundExecutor executor) {
        _directory = directory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    @Override
    public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) throws Exception {
        // An existing row is reused so createOrUpdate rewrites it instead of adding a second row
        // for the same descriptor.
        FolioPreviewRecord record = _recordManager.getRecord(descriptor);
        if (record == null) {
            record = new FolioPreviewRecord();
            record.folioId = descriptor.folio.getId();
            record.orientation = descriptor.orientation;
            record.width = descriptor.dimensions.width;
            record.height = descriptor.dimensions.height;
        }
        // Stamping the current server version is what lets getCurrentRecord accept the record; the
        // file name depends only on the descriptor, so re-caching overwrites the same file.
        record.version = descriptor.folio.getCurrentServerVersion();
        record.cachedImageFile = _fileUtils.createFile(_directory, getFileName(descriptor));

        OutputStream out = _streamFactory.createFileOutputStream(record.cachedImageFile);
        try {
            bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally so a failed compress does not leave the stream open; the exception
            // still propagates and the record below is not saved.
            out.close();
        }
        _recordManager.saveRecord(record);
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] Cached %s", descriptor);
    }

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws Exception {
        FolioPreviewRecord record = getCurrentRecord(descriptor);
        if (record == null) {
            // Covers both a missing row and a stale or fileless one.
            return null;
        }
        return _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
    }

    @Override
    public synchronized boolean contains(PreviewDescriptor descriptor) {
        try {
            return getCurrentRecord(descriptor) != null;
        } catch (SQLException e) {
            // A failed lookup is reported as not cached, so a prefetcher requests the preview
            // again instead of failing.
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] Lookup failed for %s", descriptor);
            return false;
        }
    }

    /**
     * Records go at once; their files are deleted in the background.
     */
    @Override
    public synchronized void trimCache(List<Folio> foliosToKeep) throws InterruptedException {
        Set<String> idsToKeep = new HashSet<String>();
        // Locking the list keeps writers that synchronize on it from changing it during the copy;
        // only ids are kept, so folios match by id here.
        synchronized (foliosToKeep) {
            for (Folio folio : foliosToKeep) {
                idsToKeep.add(folio.getId());
            }
        }

        final List<File> filesToDelete = new ArrayList<File>();
        try {
            for (FolioPreviewRecord record : _recordManager.getAllRecords()) {
                // Checked once per record; interrupted() clears the flag before the exception is
                // thrown.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (!idsToKeep.contains(record.folioId)) {
                    _recordManager.deleteRecord(record);
                    if (record.cachedImageFile != null) {
                        filesToDelete.add(record.cachedImageFile);
                    }
                }
            }
        } catch (SQLException e) {
            // A database error stops the scan but is only logged; files gathered before it are
            // still deleted below.
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e);
        }

        if (!filesToDelete.isEmpty()) {
            // Deleting on the executor keeps disk work out of this synchronized method.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (File file : filesToDelete) {
                        file.delete();
                    }
                }
            });
        }
    }

    private FolioPreviewRecord getCurrentRecord(PreviewDescriptor descriptor) throws SQLException {
        FolioPreviewRecord record = _recordManager.getRecord(descriptor);
        if (record == null || record.cachedImageFile == null || !record.cachedImageFile.exists()) {
            return null;
        }
        // Example: a row cached at version 3 for a folio now at server version 4 returns null, so
        // contains is false and the next cachePreview rewrites that row with version 4.
        if (record.version != descriptor.folio.getCurrentServerVersion()) {
            return null;
        }
        return record;
    }

    private static String getFileName(PreviewDescriptor descriptor) {
        // Folio ids may hold characters that are not safe in file names.
        String folioId = descriptor.folio.getId().replaceAll("[^A-Za-z0-9._-]", "_");
        // Example: id "a/b:1" in portrait at 300x400 gives a_b_1_portrait_300x400.png, so each
        // descriptor maps to one file.
        return String.format("%s_%s_%dx%d.png", folioId, descriptor.orientation.name().toLowerCase(),
                descriptor.dimensions.width, descriptor.dimensions.height);
    }

    /**
     * Reads and writes FolioPreviewRecord rows. The DAO is made on first use, since the open
     * helper is injected into the dependency factory after it is constructed.
     */
    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * Synchronized so concurrent first calls do not build two DAOs and the assigned DAO is
         * visible to other threads.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                _dao = _helper.getDao(FolioPreviewRecord.class);
            }
            return _dao;
        }

        FolioPreviewRecord getRecord(PreviewDescriptor descriptor) throws SQLException {
            Map<String, Object> values = new HashMap<String, Object>();
            // The keys are the FolioPreviewRecord field names the query matches on; when several
            // rows match, the first one returned is used.
            values.put("folioId", descriptor.folio.getId());
            values.put("orientation", descriptor.orientation);
            values.put("width", descriptor.dimensions.width);
            values.put("height", descriptor.dimensions.height);
            // The Args form binds the values as statement arguments.
            List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(values);
            return records.isEmpty() ? null : records.get(0);
        }

        List<FolioPreviewRecord> getAllRecords() throws SQLException {
            return getDao().queryForAll();
        }

        void saveRecord(FolioPreviewRecord record) throws SQLException {
            // Inserts a record new to the table and updates one that already has a row, which is
            // why cachePreview reuses a fetched record.
            getDao().createOrUpdate(record);
        }

        void deleteRecord(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }
    }
}
