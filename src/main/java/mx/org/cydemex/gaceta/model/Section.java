/*
 * Stores a manifest section's id, owning folio, index and download size, and keeps the list of
 * parts that belong to it. A section made by init starts with its folio and an empty part list.
 * One read from the database gets its folio lazily by id or through associateFolio, and its parts
 * by querying the article and other-part tables on first use. updateWith applies manifest values,
 * reset clears the install state of the section and of each of its parts, and compareTo orders
 * sections by index.
 */
package mx.org.cydemex.gaceta.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.operation.BaseSectionDownload;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ModificationKey;

/**
 * A downloadable section of a folio's manifest. It groups parts (articles and other files) that
 * are downloaded together; sections are downloaded in the order of their index.
 */
@DatabaseTable
public class Section extends Content<Section> implements Comparable<Section> {

    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    private static Dao<Section, String> _dao = null;

    /**
     * Created once on first use through the injected persistence manager, so static injection must
     * have run before the first call.
     */
    public static Dao<Section, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Section.class);
        }
        return _dao;
    }

    @DatabaseField(columnName = "id")
    private String _id;
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    @DatabaseField(columnName = "index")
    private int _index;
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize;

    /**
     * A section read on its own holds only its folio's id until associateFolio is called or the
     * folio is looked up.
     */
    private boolean _haveLoadedFolio = false;
    /**
     * Loaded from the database on first use.
     */
    private List<FolioPart<?>> _parts = null;

    /**
     * The static signal factory must be injected before any section is constructed.
     */
    public Section() {
        super(_signalFactory);
    }

    void init(String id, Folio folio) {
        _id = id;
        _folio = folio;
        _haveLoadedFolio = true;
        // For folio storage id "F1" and id "s2" this gives "F1/s2", the value the parts' section
        // column is matched against in getParts.
        _localStorageId = folio.getLocalStorageId() + "/" + id;
        // A new section starts with an empty list, so getParts does not query the database for it.
        _parts = new ArrayList<FolioPart<?>>();
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return getDao();
    }

    public String getId() {
        return _id;
    }

    public synchronized int getIndex() {
        return _index;
    }

    /**
     * Sets the live folio on a section that was read by its id alone.
     */
    public synchronized void associateFolio(Folio folio) {
        _folio = folio;
        _haveLoadedFolio = true;
    }

    public Folio getFolio() {
        synchronized (this) {
            // As in the parts, the flag is set first, so a failed or empty lookup is not retried.
            if (!_haveLoadedFolio) {
                _haveLoadedFolio = true;
                if (_folio != null) {
                    try {
                        Folio folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                        if (folio != null) {
                            _folio = folio;
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Could not load the folio of %s", this);
                    }
                }
            }
            return _folio;
        }
    }

    /**
     * The section's parts, articles first, each in index order.
     */
    public List<FolioPart<?>> getParts() {
        synchronized (this) {
            if (_parts == null) {
                List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
                try {
                    // Articles are sorted by index; other parts follow in the order the query
                    // returns them.
                    parts.addAll(Article.getDao().queryBuilder().orderBy("index", true)
                            .where().eq("section", _localStorageId).query());
                    parts.addAll(OtherFolioPart.getDao().queryForEq("section", _localStorageId));
                } catch (SQLException e) {
                    // The error is logged and whatever was read is kept as the list, which is not
                    // queried again.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Could not load the parts of %s", this);
                }
                _parts = parts;
            }
            // A copy, so callers can iterate while parts are added.
            return new ArrayList<FolioPart<?>>(_parts);
        }
    }

    synchronized void addPart(FolioPart<?> part) {
        // Loads the list first, because _parts may still be null for a section read from the
        // database.
        getParts();
        // Duplicates are skipped by equals.
        if (!_parts.contains(part)) {
            _parts.add(part);
        }
    }

    /**
     * The section's own key or its folio's.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Own key first, then the folio's, which may read the folio from the database.
        if (super.validateKey(key)) {
            return true;
        }
        Folio folio = getFolio();
        return folio != null && folio.validateKey(key);
    }

    /**
     * A section has no folder of its own: its parts live in the folio's folder.
     */
    @Override
    public File getRoot() {
        return getFolio().getRoot();
    }

    @Override
    public synchronized long getDownloadSize() {
        return _downloadSize;
    }

    boolean updateWith(ModificationKey key, FolioDescriptor.SectionDescriptor descriptor) {
        checkKey(key);
        boolean changed = false;
        synchronized (this) {
            // A null descriptor field leaves the stored value unchanged; this holds for all three
            // checks.
            if (descriptor.index != null && descriptor.index != _index) {
                _index = descriptor.index;
                changed = true;
            }
            if (descriptor.version != null && descriptor.version != _currentServerVersion) {
                _currentServerVersion = descriptor.version;
                changed = true;
            }
            if (descriptor.downloadSize != null && descriptor.downloadSize != _downloadSize) {
                _downloadSize = descriptor.downloadSize;
                changed = true;
            }
        }
        return changed;
    }

    void reset(ModificationKey key) {
        checkKey(key);
        resetInstallState();
        // Each part is reset with the same key; a part accepts it because it also checks its
        // section's and folio's keys.
        for (FolioPart<?> part : getParts()) {
            part.reset(key);
        }
    }

    @Override
    protected void adoptOperation(Operation<?> op) {
        // A section download is handed this section instead of being registered; every other
        // operation is registered.
        if (op instanceof BaseSectionDownload) {
            ((BaseSectionDownload<?>) op).setSection(this);
        } else {
            registerOperation(op);
        }
    }

    /**
     * Sections are queued for download in the order of their index.
     */
    @Override
    public int compareTo(Section other) {
        int a = getIndex();
        int b = other.getIndex();
        // Compares rather than subtracts, so extreme indices cannot overflow; indices 2 and 5 give
        // -1.
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
