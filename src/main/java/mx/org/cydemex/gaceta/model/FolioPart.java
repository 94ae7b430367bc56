/*
 * Holds the stored fields shared by articles and other section files: id, owning folio and
 * section, sizes, checksum and download priority. A part made by init has its folio and section
 * set directly. One read from the database gets them lazily by id through getFolio and getSection,
 * which validateKey, getRoot and getTempDirectory rely on. updateWith copies manifest values under
 * the part's lock and reports whether anything changed. reset checks the key and then returns the
 * part to not installed.
 */
package mx.org.cydemex.gaceta.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ModificationKey;

/**
 * A downloadable part of a folio's section: an article or another file. It lives in its own
 * folder under the folio's root, named by its id.
 */
public abstract class FolioPart<T extends FolioPart<T>> extends Content<T> {

    @DatabaseField(columnName = "id")
    protected String _id;
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio;
    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section;
    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize;
    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize;
    @DatabaseField(columnName = "md5")
    protected String _md5;
    @DatabaseField(columnName = "downloadPriority")
    protected String _downloadPriority;

    /**
     * A part read on its own holds only the ids of its folio and section; the live objects are
     * looked up by id on first use.
     */
    private boolean _haveLoadedFolio = false;
    private boolean _haveLoadedSection = false;

    protected FolioPart(SignalFactory signalFactory) {
        super(signalFactory);
    }

    /**
     * Sets what a new part needs before it is stored.
     */
    void init(String id, Folio folio, Section section) {
        _id = id;
        _folio = folio;
        _section = section;
        // Both flags are set because the live objects are given here, so no later lookup replaces
        // them.
        _haveLoadedFolio = true;
        _haveLoadedSection = true;
        // Keyed under the folio, not the section: folio storage id "F1" and id "a3" give "F1/a3".
        _localStorageId = folio.getLocalStorageId() + "/" + id;
    }

    public String getId() {
        return _id;
    }

    public Folio getFolio() {
        synchronized (this) {
            // The flag is set before the query, so a missing row or a failed query is not tried
            // again. The folio that holds only the id is then kept.
            if (!_haveLoadedFolio) {
                _haveLoadedFolio = true;
                if (_folio != null) {
                    try {
                        // The object held here carries only the key, so the row is read by the
                        // folio's storage id.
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

    public Section getSection() {
        synchronized (this) {
            if (!_haveLoadedSection) {
                _haveLoadedSection = true;
                // Same lazy lookup as getFolio, by the section's storage id; a failed or empty
                // lookup keeps the id-only section.
                if (_section != null) {
                    try {
                        Section section = Section.getDao().queryForId(_section.getLocalStorageId());
                        if (section != null) {
                            _section = section;
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Could not load the section of %s", this);
                    }
                }
            }
            return _section;
        }
    }

    /**
     * The part's own key, its section's or its folio's.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Checked from the narrowest owner outward; the section and folio lookups may read the
        // database the first time they run.
        if (super.validateKey(key)) {
            return true;
        }
        Section section = getSection();
        if (section != null && section.validateKey(key)) {
            return true;
        }
        Folio folio = getFolio();
        return folio != null && folio.validateKey(key);
    }

    @Override
    public File getRoot() {
        synchronized (this) {
            // A root set on the part itself takes precedence over the folder under the folio.
            if (_localRoot != null) {
                return _localRoot;
            }
        }
        // For example a folio root of /data/F1 and id a3 give /data/F1/a3. The folio is fetched
        // outside this lock, and getFolio takes its own.
        return new File(getFolio().getRoot(), _id);
    }

    /**
     * The folio's: the parts' downloads are kept out of the folio's folder.
     */
    @Override
    protected File getTempDirectory() {
        return getFolio().getTempDirectory();
    }

    @Override
    public synchronized long getDownloadSize() {
        return _downloadSize;
    }

    public synchronized long getUncompressedSize() {
        return _uncompressedSize;
    }

    public synchronized String getMd5() {
        return _md5;
    }

    public synchronized String getDownloadPriority() {
        return _downloadPriority;
    }

    /**
     * Applies a manifest entry. Returns true if anything changed.
     */
    boolean updateWith(ModificationKey key, Section section, FolioDescriptor.PartDescriptor descriptor) {
        // The key is checked before anything is read or written.
        checkKey(key);
        boolean changed = false;
        synchronized (this) {
            // Compared by identity, so a different object for the same section also counts as a
            // change and replaces the held one.
            if (section != _section) {
                _section = section;
                _haveLoadedSection = true;
                changed = true;
            }
            // A null field in the descriptor leaves the stored value as it is; the same holds for
            // each check below.
            if (descriptor.version != null && descriptor.version != _currentServerVersion) {
                _currentServerVersion = descriptor.version;
                changed = true;
            }
            if (descriptor.downloadSize != null && descriptor.downloadSize != _downloadSize) {
                _downloadSize = descriptor.downloadSize;
                changed = true;
            }
            if (descriptor.uncompressedSize != null && descriptor.uncompressedSize != _uncompressedSize) {
                _uncompressedSize = descriptor.uncompressedSize;
                changed = true;
            }
            if (descriptor.md5 != null && !descriptor.md5.equals(_md5)) {
                _md5 = descriptor.md5;
                changed = true;
            }
            if (descriptor.downloadPriority != null && !descriptor.downloadPriority.equals(_downloadPriority)) {
                _downloadPriority = descriptor.downloadPriority;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Back to not installed. The files go with the folio's folder.
     */
    void reset(ModificationKey key) {
        checkKey(key);
        resetInstallState();
    }
}
