/*
 * Persisted in its own table through a lazily made DAO. On restore, postConstruct puts the update
 * into the DAO's object cache before the superclass setup runs. shouldDownloadSection picks
 * sections that are not installed or are behind the server version, and downloadSection starts a
 * SectionUpdate for each one on the executor and watches the section. The tracking hooks report
 * progress events to the tracker service; completion only goes to the debug log.
 */
package mx.org.cydemex.gaceta.library.operation;

import static mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadErrorType.VIEWER_ERROR;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadPathingState;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.persistence.ModelObjectCache;

/**
 * Brings an installed {@link mx.org.cydemex.gaceta.model.Folio} up to the server's version: only
 * the sections that are missing or out of date are downloaded again, through
 * {@link SectionUpdate}.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {

    private static Dao<FolioUpdate, String> _dao = null;

    /**
     * Lazy and unsynchronized, in the same way as the DAO in FolioDownload.
     */
    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        // Made on first call from the static PersistenceManager inherited from
        // BaseSectionDownload.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    @Override
    public void postConstruct() {
        // As in FolioDownload: an update read from the database goes into the object cache before
        // the superclass setup runs.
        if (this.getId() != null) {
            try {
                ModelObjectCache modelObjectCache = (ModelObjectCache) FolioUpdate.getDao().getObjectCache();
                modelObjectCache.silentPut(FolioUpdate.class, this.getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem adding a FolioUpdate to the database cache");
            }
        }
        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // Example: installed version 3 with server version 4 is downloaded; an installed section
        // at 4 with server version 4 is skipped.
        return !section.isInstalled() || section.getInstalledVersion() < section.getCurrentServerVersion();
    }

    @Override
    protected void downloadSection(Section section) {
        Operation<?> sectionUpdate = _operationFactory.createSectionUpdate(section);
        watchOperation(section);
        try {
            sectionUpdate.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> sectionDownload) {
    }

    @Override
    protected void trackStartResume() {
        // A fresh start is reported as a resume too.
        _trackerService.trackFolioDownloadResume(_getFolio().getId());
    }

    @Override
    protected void trackComplete() {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "Update of %s complete", _getFolio());
    }

    @Override
    protected void trackFailure(Throwable throwable) {
        _trackerService.trackFolioDownloadFailed(_getFolio(), VIEWER_ERROR);
    }

    @Override
    protected void trackCancel() {
        // A cancel is reported only if bytes were downloaded.
        if (getProgress().getBytesDownloaded() > 0) {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
        _trackerService.trackFolioDownloadRecoverableError(_getFolio(), VIEWER_ERROR);
    }

    @Override
    protected void trackPaused() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
