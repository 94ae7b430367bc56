/*
 * Represents a stored issue whose descriptive columns, install state and reading position live in
 * one row, while its sections and articles live in their own tables. A new folio gets empty part
 * collections from init, a folder-backed one is set up by initLocal, and a row read from the
 * database loads its parts from their tables on first use through getSections and getArticles.
 * Changes go through updateWith, reset and the keyed setters; each checks the key first, edits
 * fields under this object's monitor, collects PropertyChange entries and dispatches them after
 * the lock is released. persist and unpersist carry the work on to the sections and parts, and
 * getRoot derives the folder from the volume and caches it.
 */
package mx.org.cydemex.gaceta.model;

import static com.google.common.base.Objects.equal;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.SupportedOrientations;
import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.BaseFolioDownload;
import mx.org.cydemex.gaceta.library.operation.FolioArchive;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.signal.collection.SignalingArrayList;
import mx.org.cydemex.gaceta.signal.collection.SignalingHashMap;
import mx.org.cydemex.gaceta.signal.collection.SignalingMap;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.FolioDescriptorUtils;
import mx.org.cydemex.gaceta.utils.ModificationKey;
import mx.org.cydemex.gaceta.utils.StorageLocation;
import mx.org.cydemex.gaceta.utils.StorageUtils;
import mx.org.cydemex.gaceta.utils.Version;

/**
 * An issue of the library. It can be changed with its own key (held by its current
 * state-changing operation) or with the library's key.
 * <p/>
 * Its files are kept in "folios/&lt;id&gt;" on the storage location of its volume; its
 * sections, articles and other parts are stored in their own tables and loaded on first use.
 */
@DatabaseTable
public class Folio extends Content<Folio> {

    /**
     * These are static, so they must be injected before any Folio is built: both the constructor
     * and the scroll-position signal's initializer read _signalFactory.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    /**
     * Created by the persistence manager on the first getDao call and reused after that.
     */
    private static Dao<Folio, String> _dao = null;

    public static Dao<Folio, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Folio.class);
        }
        return _dao;
    }

    /**
     * Instance dependencies; when _libraryModel is null, validateKey accepts only the folio's own
     * key.
     */
    @Inject LibraryModel _libraryModel;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject FolioFactory _folioFactory;
    @Inject FolioDescriptorUtils _folioDescriptorUtils;

    /**
     * Set to the same value as _localStorageId by init.
     */
    @DatabaseField(columnName = "id")
    private String _id;
    @DatabaseField(columnName = "issueId")
    private String _issueId;
    @DatabaseField(columnName = "productId")
    private String _productId;
    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle;
    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber;
    @DatabaseField(columnName = "date")
    private Date _date;
    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    private String _storeDescription;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize;
    @DatabaseField(columnName = "isFree")
    private boolean _isFree;
    @DatabaseField(columnName = "isRightBinding")
    private boolean _isRightBinding;
    @DatabaseField(columnName = "isViewable")
    private boolean _isViewable;
    @DatabaseField(columnName = "isStage")
    private boolean _isStage;
    @DatabaseField(columnName = "isInstantViewable")
    private boolean _isInstantViewable;
    @DatabaseField(columnName = "orientations")
    private SupportedOrientations _supportedOrientations;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;
    @DatabaseField(columnName = "price")
    private String _price;
    @DatabaseField(columnName = "priceAmountMicros")
    private String _priceAmountMicros;
    @DatabaseField(columnName = "priceCurrencyCode")
    private String _priceCurrencyCode;
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType;
    @DatabaseField(columnName = "downloadEntitlementType")
    private String _downloadEntitlementType;
    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId;
    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType;
    /**
     * Stored serialized; a null value is read back as ScrollPosition.BEGINNING.
     */
    @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    /**
     * Loaded from the database on first use.
     */
    private SignalingArrayList<Article> _articles = null;
    /**
     * Keyed by section id; updateSection puts new sections here under this object's lock.
     */
    private SignalingHashMap<String, Section> _sections = null;
    /**
     * The derived root and the volume it was derived for.
     */
    private File _root = null;
    /**
     * The cached _root stays valid only while the effective volume id equals this one.
     */
    private String _rootVolumeId = null;

    /**
     * Separate from the changed signal: scroll moves are reported as ChangeSignalMessage, not as
     * PropertyChange lists.
     */
    private final SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal =
            _signalFactory.createSignal();

    /**
     * ORMLite builds rows through a no-argument constructor, so dependencies come from injection
     * rather than parameters.
     */
    public Folio() {
        super(_signalFactory);
    }

    /**
     * For a folio that is new rather than read from the database: the empty collections mean
     * getArticles and getSections will not query the part tables.
     */
    void init(String id) {
        _id = id;
        _localStorageId = id;
        _articles = new SignalingArrayList<Article>();
        _sections = new SignalingHashMap<String, Section>();
    }

    /**
     * For a folio whose files are already unpacked in a folder: it is there to be read, and is
     * not kept.
     */
    void initLocal(File folioDirectory) {
        // While _localRoot is set, getRoot returns it and ignores the volume.
        _localRoot = folioDirectory;
        _isInstalled = true;
        _isViewable = true;
        // _shouldPersist false marks this folio as not meant to be kept.
        _shouldPersist = false;
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * The folio's own key or the library's.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // The folio's own key is checked first under its lock; after that the library's key is
        // tried.
        return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
    }

    @Override
    protected void adoptOperation(Operation<?> op) {
        // Restored downloads and archives get the folio through their setters, which register the
        // operation here. Any other operation is registered directly.
        if (op instanceof BaseFolioDownload) {
            ((BaseFolioDownload<?>) op).setFolio(this);
        } else if (op instanceof FolioArchive) {
            ((FolioArchive) op).setFolio(this);
        } else {
            registerOperation(op);
        }
    }

    //
    // Parts
    //

    /**
     * The articles in the order of their index.
     */
    public SignalingArrayList<Article> getArticles() {
        // The lazy load happens inside the lock, so the list is built at most once. It selects
        // rows whose folioId equals _localStorageId, ordered by index ascending.
        synchronized (this) {
            if (_articles == null) {
                _articles = new SignalingArrayList<Article>();
                try {
                    _articles.addAll(Article.getDao().queryBuilder().orderBy("index", true)
                            .where().eq("folioId", _localStorageId).query());
                } catch (SQLException e) {
                    // The empty list is kept after a failure, so the load is not retried and the
                    // folio appears to have no articles.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Could not load the articles of %s", this);
                }
            }
            return _articles;
        }
    }

    /**
     * The sections by id.
     */
    public SignalingMap<String, Section> getSections() {
        synchronized (this) {
            if (_sections == null) {
                _sections = new SignalingHashMap<String, Section>();
                try {
                    // Each loaded section is linked back to this folio before it goes into the
                    // map.
                    for (Section section : Section.getDao().queryForEq("folioId", _localStorageId)) {
                        section.associateFolio(this);
                        _sections.put(section.getId(), section);
                    }
                } catch (SQLException e) {
                    // As with articles, the empty map is kept after a failure and the load is not
                    // repeated.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Could not load the sections of %s", this);
                }
            }
            return _sections;
        }
    }

    /**
     * Linear search by id, which may trigger the lazy load; returns null when no article has that
     * id.
     */
    private Article findArticle(String id) {
        for (Article article : getArticles()) {
            if (article.getId().equals(id)) {
                return article;
            }
        }
        return null;
    }

    /**
     * Keeps the list sorted by index by inserting after every article whose index is lower or
     * equal. For example, with indexes [0, 2, 2, 5], a new index 2 goes in at position 3, just
     * before 5.
     */
    private void addArticle(Article article) {
        SignalingArrayList<Article> articles = getArticles();
        synchronized (this) {
            int position = 0;
            while (position < articles.size() && articles.get(position).getIndex() <= article.getIndex()) {
                position++;
            }
            articles.add(position, article);
        }
    }

    /**
     * Sums the uncompressed size of the parts listed in the sections; an article counts only if it
     * is one of a section's parts.
     */
    public long calculateUncompressedSize() {
        long size = 0;
        for (Section section : getSections().values()) {
            for (FolioPart<?> part : section.getParts()) {
                size += part.getUncompressedSize();
            }
        }
        return size;
    }

    //
    // Descriptor
    //

    /**
     * Applies the descriptor's non-null fields; an empty string clears a text field. Manifest
     * sections and parts, and the articles of the folio's Folio.xml, are added or updated. Nothing
     * is persisted. Returns true if anything changed.
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor d) {
        // A key that does not validate throws IllegalArgumentException before anything is changed.
        checkKey(key);
        // Always non-null, so the return value can be computed from it even when nothing is
        // dispatched.
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        synchronized (this) {
            // Same pattern for every text field: a null descriptor value leaves the field alone,
            // and an empty one is compared after conversion to null. For example, with _issueId
            // "A" and d.issueId "", the change recorded is "A" to null; with _issueId null and
            // d.issueId "", nothing changes.
            if (d.issueId != null && !equal(_issueId, clear(d.issueId))) {
                // Java evaluates the arguments left to right, so the old value is read before the
                // assignment in the third argument replaces it.
                changes.add(change("issueId", _issueId, _issueId = clear(d.issueId)));
            }
            if (d.productId != null && !equal(_productId, clear(d.productId))) {
                changes.add(change("productId", _productId, _productId = clear(d.productId)));
            }
            if (d.magazineTitle != null && !equal(_magazineTitle, clear(d.magazineTitle))) {
                changes.add(change("magazineTitle", _magazineTitle, _magazineTitle = clear(d.magazineTitle)));
            }
            if (d.folioNumber != null && !equal(_folioNumber, clear(d.folioNumber))) {
                changes.add(change("folioNumber", _folioNumber, _folioNumber = clear(d.folioNumber)));
            }
            if (d.storeDescription != null && !equal(_storeDescription, clear(d.storeDescription))) {
                changes.add(change("storeDescription", _storeDescription, _storeDescription = clear(d.storeDescription)));
            }
            if (d.date != null && !d.date.equals(_date)) {
                changes.add(change("date", _date, _date = d.date));
            }
            // The descriptor's Integer is unboxed for the comparison, which is safe only because
            // of the null check before it.
            if (d.currentServerVersion != null && d.currentServerVersion != _currentServerVersion) {
                changes.add(change("currentServerVersion", _currentServerVersion, _currentServerVersion = d.currentServerVersion));
            }
            if (d.formatVersion != null && !d.formatVersion.equals(_formatVersion)) {
                changes.add(change("formatVersion", _formatVersion, _formatVersion = d.formatVersion));
            }
            if (d.targetViewerVersion != null && !d.targetViewerVersion.equals(_targetViewerVersion)) {
                changes.add(change("targetViewerVersion", _targetViewerVersion, _targetViewerVersion = d.targetViewerVersion));
            }
            if (d.downloadSize != null && d.downloadSize != _downloadSize) {
                changes.add(change("downloadSize", _downloadSize, _downloadSize = d.downloadSize));
            }
            if (d.isFree != null && d.isFree != _isFree) {
                changes.add(change("isFree", _isFree, _isFree = d.isFree));
            }
            if (d.isRightBinding != null && d.isRightBinding != _isRightBinding) {
                changes.add(change("isRightBinding", _isRightBinding, _isRightBinding = d.isRightBinding));
            }
            if (d.isInstantViewable != null && d.isInstantViewable != _isInstantViewable) {
                changes.add(change("isInstantViewable", _isInstantViewable, _isInstantViewable = d.isInstantViewable));
            }
            // Only checked when the descriptor has a subpath. The current value differs from the
            // evaluated one, so flipping _isStage stores the new value.
            if (d.subpath != null && _folioDescriptorUtils.isStage(d) != _isStage) {
                changes.add(change("isStage", _isStage, _isStage = !_isStage));
            }
            if (d.orientation != null) {
                // The evaluated orientations are compared with !=, that is, by reference.
                SupportedOrientations orientations = _folioDescriptorUtils.evaluateSupportedOrientations(d);
                if (orientations != _supportedOrientations) {
                    changes.add(change("supportedOrientations", _supportedOrientations, _supportedOrientations = orientations));
                }
            }
            // Guava's equal also handles a null current value.
            if (d.targetDimensions != null && !equal(d.targetDimensions, _targetDimensions)) {
                changes.add(change("targetDimensions", _targetDimensions, _targetDimensions = d.targetDimensions));
            }
            if (d.price != null && !equal(_price, clear(d.price))) {
                changes.add(change("price", _price, _price = clear(d.price)));
            }
            if (d.priceAmountMicros != null && !equal(_priceAmountMicros, clear(d.priceAmountMicros))) {
                changes.add(change("priceAmountMicros", _priceAmountMicros, _priceAmountMicros = clear(d.priceAmountMicros)));
            }
            if (d.priceCurrencyCode != null && !equal(_priceCurrencyCode, clear(d.priceCurrencyCode))) {
                changes.add(change("priceCurrencyCode", _priceCurrencyCode, _priceCurrencyCode = clear(d.priceCurrencyCode)));
            }
            if (d.entitlementType != null && !equal(_entitlementType, clear(d.entitlementType))) {
                changes.add(change("entitlementType", _entitlementType, _entitlementType = clear(d.entitlementType)));
            }
            if (d.downloadEntitlementType != null && !equal(_downloadEntitlementType, clear(d.downloadEntitlementType))) {
                changes.add(change("downloadEntitlementType", _downloadEntitlementType,
                        _downloadEntitlementType = clear(d.downloadEntitlementType)));
            }
            if (d.subscriberId != null && !equal(_subscriberId, clear(d.subscriberId))) {
                changes.add(change("subscriberId", _subscriberId, _subscriberId = clear(d.subscriberId)));
            }
            if (d.subscriberType != null && !equal(_subscriberType, clear(d.subscriberType))) {
                changes.add(change("subscriberType", _subscriberType, _subscriberType = clear(d.subscriberType)));
            }
        }

        // The parts lock themselves, so they are updated outside of this folio's lock.
        boolean partsChanged = false;
        // Sections go first, so articles they name are created with their section before the flat
        // article list is applied.
        if (d.sections != null) {
            for (FolioDescriptor.SectionDescriptor sd : d.sections) {
                partsChanged |= updateSection(key, sd);
            }
        }
        if (d.articles != null) {
            // A new article's index is its position in d.articles; an article found by id keeps
            // its index unless its own updateWith changes it.
            for (int i = 0; i < d.articles.size(); i++) {
                ArticleDescriptor ad = d.articles.get(i);
                Article article = findArticle(ad.id);
                if (article == null) {
                    article = _folioFactory.createArticle(this, null, ad.id);
                    article.setIndex(i);
                    addArticle(article);
                    partsChanged = true;
                }
                partsChanged |= article.updateWith(key, ad);
            }
        }
        // One marker change with null old and new values stands for any change among sections and
        // parts.
        if (partsChanged) {
            changes.add(change("parts", null, null));
        }

        // Dispatched outside the folio's lock, after the parts have been updated under their own
        // locks.
        dispatchChanges(changes);
        return !changes.isEmpty();
    }

    /**
     * Returns true when the section or any of its parts was created or changed by the descriptor.
     */
    private boolean updateSection(ModificationKey key, FolioDescriptor.SectionDescriptor sd) {
        boolean changed = false;
        // getSections ensures _sections is non-null before the put below.
        Section section = getSections().get(sd.id);
        if (section == null) {
            section = _folioFactory.createSection(this, sd.id);
            synchronized (this) {
                _sections.put(sd.id, section);
            }
            changed = true;
        }
        changed |= section.updateWith(key, sd);
        if (sd.parts != null) {
            for (FolioDescriptor.PartDescriptor pd : sd.parts) {
                FolioPart<?> part;
                // Articles are shared across the folio: one found by id is reused as is. A new one
                // is attached to this section and gets pd.index only when the descriptor gives
                // one.
                if (FolioDescriptor.PartDescriptor.KIND_ARTICLE.equals(pd.kind)) {
                    Article article = findArticle(pd.id);
                    if (article == null) {
                        article = _folioFactory.createArticle(this, section, pd.id);
                        if (pd.index != null) {
                            article.setIndex(pd.index);
                        }
                        addArticle(article);
                        changed = true;
                    }
                    part = article;
                } else {
                    // Other parts are looked up only within this section, by id among its
                    // OtherFolioPart entries; if several match, the last one wins.
                    part = null;
                    for (FolioPart<?> existing : section.getParts()) {
                        if (existing instanceof OtherFolioPart && existing.getId().equals(pd.id)) {
                            part = existing;
                        }
                    }
                    if (part == null) {
                        part = _folioFactory.createOtherFolioPart(this, section, pd.id);
                        changed = true;
                    }
                }
                // Every part, new or found, is updated from its descriptor and then passed to the
                // section's addPart.
                changed |= part.updateWith(key, section, pd);
                section.addPart(part);
            }
        }
        return changed;
    }

    private PropertyChange<Folio> change(String propertyName, Object oldValue, Object newValue) {
        return new PropertyChange<Folio>(this, propertyName, oldValue, newValue);
    }

    /**
     * An empty string clears a value.
     */
    private static String clear(String value) {
        // Callers pass only non-null values; an empty string becomes null, which means cleared.
        return value.isEmpty() ? null : value;
    }

    //
    // State
    //

    /**
     * Whether this viewer can show the folio.
     */
    public synchronized boolean isCompatible() {
        // Compatible when no target viewer version is known or the target is not newer than this
        // viewer. For example, a target equal to VIEWER_VERSION compares to 0 and passes.
        return _targetViewerVersion == null || _targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    /**
     * Whether the folio can be opened now.
     */
    public synchronized boolean isViewable() {
        return _isViewable;
    }

    public void setViewable(ModificationKey key, boolean viewable) {
        checkKey(key);
        List<PropertyChange<Folio>> changes = null;
        synchronized (this) {
            // The change entry is built before the assignment so it carries the old value.
            if (_isViewable != viewable) {
                changes = PropertyChange.createList(this, "isViewable", _isViewable, viewable);
                _isViewable = viewable;
            }
        }
        dispatchChanges(changes);
    }

    public synchronized boolean isInstantViewable() {
        return _isInstantViewable;
    }

    public void setInstantViewable(ModificationKey key, boolean instantViewable) {
        checkKey(key);
        List<PropertyChange<Folio>> changes = null;
        synchronized (this) {
            if (_isInstantViewable != instantViewable) {
                changes = PropertyChange.createList(this, "isInstantViewable", _isInstantViewable, instantViewable);
                _isInstantViewable = instantViewable;
            }
        }
        dispatchChanges(changes);
    }

    /**
     * True only while the registered state-changing operation is a download.
     */
    public boolean isDownloading() {
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    /**
     * Back to not installed: the folio's files are deleted, its parts reset and the result saved.
     */
    public void reset(ModificationKey key) {
        // The order matters: the files are deleted at the root derived for the current volume
        // before _volumeId and the cached root are cleared below.
        checkKey(key);
        File root = getRoot();
        if (root.exists()) {
            _fileUtils.recursiveDelete(root, null);
        }
        // Clears the temp file, isInstalled and the installed version, and dispatches its own
        // change.
        resetInstallState();
        setViewable(key, false);
        synchronized (this) {
            // With no volume, the next getRoot derives the path from the selected volume again.
            _volumeId = null;
            _root = null;
        }
        // Sections and articles are reset with the same key, which they must also accept.
        for (Section section : getSections().values()) {
            section.reset(key);
        }
        for (Article article : getArticles()) {
            article.reset(key);
        }
        // A failed save is logged and not thrown, so the in-memory reset stands even if the row
        // keeps the old state.
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not save the reset of %s", this);
        }
    }

    /**
     * The folder given when the folio was opened from one, otherwise "folios/&lt;id&gt;" on the
     * storage location of the folio's volume (the selected one while it has none).
     */
    @Override
    public File getRoot() {
        // The whole derivation runs under the lock, so _root and _rootVolumeId are always updated
        // together.
        synchronized (this) {
            if (_localRoot != null) {
                return _localRoot;
            }
            // Without its own volume, the folio follows whichever location is selected, and the
            // cached root is rebuilt when that selection changes.
            String volumeId = _volumeId != null ? _volumeId : _storageUtils.getSelectedLocationVolumeId();
            if (_root == null || !volumeId.equals(_rootVolumeId)) {
                StorageLocation location = _storageUtils.getLocation(volumeId);
                // Falls back to the app's external files folder when the volume has no known
                // location or file.
                File base = location != null && location.getFile() != null ? location.getFile()
                        : MainApplication.getAppContext().getExternalFilesDir(null);
                File folios = new File(base, "folios");
                // The folder of all folios must exist: free space is measured on it.
                if (!folios.isDirectory() && !folios.mkdirs()) {
                    DpsLog.w(DpsLogCategory.MODEL, "Could not create %s", folios);
                }
                // For example, on a location whose file is /x, a folio with id "abc" gets
                // /x/folios/abc.
                _root = new File(folios, _localStorageId);
                _rootVolumeId = volumeId;
            }
            return _root;
        }
    }

    @Override
    public synchronized long getDownloadSize() {
        return _downloadSize;
    }

    //
    // Persistence
    //

    /**
     * Saves the folio and whichever of its sections and parts are loaded.
     */
    @Override
    public void persist() throws SQLException {
        // The folio row is written first. The loaded collections are then copied under the lock
        // and saved outside it, and collections never loaded are not loaded just to be saved.
        super.persist();
        List<Section> sections;
        List<Article> articles;
        synchronized (this) {
            sections = _sections == null ? null : new ArrayList<Section>(_sections.values());
            articles = _articles == null ? null : new ArrayList<Article>(_articles);
        }
        if (sections != null) {
            for (Section section : sections) {
                // Each section is saved before its parts.
                section.persist();
                for (FolioPart<?> part : section.getParts()) {
                    part.persist();
                }
            }
        }
        if (articles != null) {
            for (Article article : articles) {
                article.persist();
            }
        }
    }

    /**
     * Deletes the folio with its sections and parts.
     */
    @Override
    public void unpersist() throws SQLException {
        // Unlike persist, this triggers the lazy loads, so part rows that were never loaded are
        // found and deleted too. Parts go before their section, and the folio row goes last.
        for (Section section : getSections().values()) {
            for (FolioPart<?> part : section.getParts()) {
                part.unpersist();
            }
            section.unpersist();
        }
        for (Article article : getArticles()) {
            article.unpersist();
        }
        super.unpersist();
    }

    //
    // Descriptive properties
    //

    public String getId() {
        return _id;
    }

    public synchronized String getIssueId() {
        return _issueId;
    }

    public synchronized String getProductId() {
        return _productId;
    }

    public synchronized String getMagazineTitle() {
        return _magazineTitle;
    }

    public synchronized String getFolioNumber() {
        return _folioNumber;
    }

    public synchronized Date getDate() {
        return _date;
    }

    public synchronized boolean isStage() {
        return _isStage;
    }

    public synchronized boolean isFree() {
        return _isFree;
    }

    /**
     * The price to show: the one given as text, otherwise the amount in micros formatted in its
     * currency. Null when there is none.
     */
    public synchronized String getPrice() {
        // A text price wins. Otherwise micros are divided by one million and formatted with the
        // default locale's currency format; for example, "4990000" with "USD" gives 4.99 in
        // dollars.
        if (_price == null && _priceAmountMicros != null && _priceCurrencyCode != null) {
            try {
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(_priceCurrencyCode));
                return format.format(Long.parseLong(_priceAmountMicros) / 1000000d);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return _price;
    }

    public synchronized String getEntitlementType() {
        return _entitlementType;
    }

    public synchronized String getDownloadEntitlementType() {
        return _downloadEntitlementType;
    }

    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
        checkKey(key);
        List<PropertyChange<Folio>> changes = null;
        synchronized (this) {
            if (!equal(_downloadEntitlementType, downloadEntitlementType)) {
                changes = PropertyChange.createList(this, "downloadEntitlementType", _downloadEntitlementType,
                        downloadEntitlementType);
                _downloadEntitlementType = downloadEntitlementType;
            }
        }
        dispatchChanges(changes);
    }

    public synchronized String getSubscriberId() {
        return _subscriberId;
    }

    public synchronized String getSubscriberType() {
        return _subscriberType;
    }

    public synchronized boolean isRightBinding() {
        return _isRightBinding;
    }

    /**
     * Null when the folio does not say; that means both.
     */
    public synchronized SupportedOrientations getSupportedOrientations() {
        return _supportedOrientations;
    }

    public synchronized TargetDimension getTargetDimensions() {
        return _targetDimensions;
    }

    public synchronized Version getFormatVersion() {
        return _formatVersion;
    }

    public synchronized Version getTargetViewerVersion() {
        return _targetViewerVersion;
    }

    //
    // Reading position
    //

    public synchronized ScrollPosition getScrollPosition() {
        // Never returns null: an unset position reads as the beginning.
        return _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;
    }

    /**
     * @param sender whoever made the change, so that it can ignore its own message
     * @param notify whether the change is dispatched on the scroll-position signal
     */
    public void setScrollPosition(ScrollPosition position, Object sender, boolean notify) {
        // No key is needed. The old value is read through the getter, so a first move reports
        // BEGINNING as old.
        ScrollPosition old;
        synchronized (this) {
            old = getScrollPosition();
            _scrollPosition = position;
        }
        // Dispatched outside the lock, and also when the new position equals the old one.
        if (notify) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(old, position, sender));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    @Override
    public String toString() {
        // Uses _id, whereas the inherited version uses _localStorageId.
        return "Folio[" + _id + "]";
    }
}
