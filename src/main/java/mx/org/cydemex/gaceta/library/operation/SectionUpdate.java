package mx.org.cydemex.gaceta.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import mx.org.cydemex.gaceta.model.FolioPart;

/**
 * Downloads the parts of an installed section that are missing or older than the server's.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {

    private static Dao<SectionUpdate, String> _dao = null;

    /**
     * Lazy and unsynchronized, in the same way as the DAO in FolioDownload.
     */
    public static Dao<SectionUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }
        return _dao;
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadPart(FolioPart<?> part) {
        // Missing parts are fetched whatever their version; installed ones only when the server
        // holds a strictly higher version.
        return !part.isInstalled() || part.getInstalledVersion() < part.getCurrentServerVersion();
    }
}
