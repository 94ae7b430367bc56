package mx.org.cydemex.gaceta.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * A part of a section that is not an article, such as the folio's own Folio.xml or its shared
 * HTMLResources. It has no columns of its own, and it unpacks into the folio's root.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

    /**
     * The constructor reads _signalFactory, so static injection must happen before any part is
     * made, whether by the factory or from a database row.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    private static Dao<OtherFolioPart, String> _dao = null;

    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        // Made on first use and reused after that.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        return _dao;
    }

    public OtherFolioPart() {
        super(_signalFactory);
    }

    @Override
    public File getRoot() {
        synchronized (this) {
            if (_localRoot != null) {
                return _localRoot;
            }
        }
        // Unlike an article, it has no subfolder: its files unpack straight into the folio's root.
        return getFolio().getRoot();
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }
}
