/*
 * Models a stored folio article. Its table-of-contents fields are persisted through an ORMLite
 * DAO, which is created lazily from the injected PersistenceManager. Its page tiles and layout
 * policies are kept only in memory. updateWith merges a descriptor under a ModificationKey: it
 * records a PropertyChange for each tracked field that differs and dispatches the changes after
 * releasing the lock. reset drops the in-memory pages. Scroll-position changes go out on their own
 * signal, and a one-shot named anchor is held for the next display. Most accessors lock on the
 * instance, the same lock that writers hold.
 */
package mx.org.cydemex.gaceta.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ModificationKey;

/**
 * An article of a folio. Its table-of-contents data is stored; its pages (tiles) are read from its
 * own Folio.xml when it is opened and are kept in memory only.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

    /**
     * Static injection has to be done before any Article is constructed, because the constructor
     * and the scroll signal field both read _signalFactory.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    /**
     * Created on first use and shared by every instance.
     */
    private static Dao<Article, String> _dao = null;

    /**
     * A failed creation throws SQLException and leaves the field null, so the next call tries
     * again.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    /**
     * Serialized into the row; a null value here is read back as ScrollPosition.BEGINNING by
     * getScrollPosition.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;
    @DatabaseField(columnName = "title")
    private String _title;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;
    @DatabaseField(columnName = "author")
    private String _author;
    @DatabaseField(columnName = "kicker")
    private String _kicker;
    /**
     * The media flags are written only by updateWith and have no getter in this class.
     */
    @DatabaseField(columnName = "hasPhoto")
    private boolean _hasPhoto;
    @DatabaseField(columnName = "hasVideo")
    private boolean _hasVideo;
    @DatabaseField(columnName = "hasAudio")
    private boolean _hasAudio;
    @DatabaseField(columnName = "hasSlideshow")
    private boolean _hasSlideshow;
    @DatabaseField(columnName = "isAdvertisement")
    private boolean _isAdvertisement;
    @DatabaseField(columnName = "hideFromToc")
    private boolean _hideFromToc;
    @DatabaseField(columnName = "portraitSmoothScrolling")
    private boolean _portraitSmoothScrolling;
    @DatabaseField(columnName = "landscapeSmoothScrolling")
    private boolean _landscapeSmoothScrolling;
    /**
     * Relative to the folio's root, or a URI with a scheme.
     */
    @DatabaseField(columnName = "tocThumbnail")
    private String _tocThumbnail;
    @DatabaseField(columnName = "alwaysDisplayOverlays")
    private boolean _alwaysDisplayOverlays;
    @DatabaseField(columnName = "enableZooming")
    private boolean _enableZooming;
    /**
     * The article's position in the folio.
     */
    @DatabaseField(columnName = "index")
    private int _index;
    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent;

    /*
     * Read from the article's Folio.xml; not stored.
     */
    private boolean _isArticleManifestLoaded = false;
    /**
     * These are null until a descriptor carrying tiles is applied, and again after reset.
     */
    private List<Tile> _portraitTiles;
    private List<Tile> _landscapeTiles;
    private LayoutType _portraitLayoutPolicy;
    private LayoutType _landscapeLayoutPolicy;
    /**
     * A place inside the article to show the next time it is displayed.
     */
    private String _namedAnchor;

    /**
     * Kept apart from the property changes of updateWith, so scroll updates never appear as a
     * PropertyChange.
     */
    private final SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal =
            _signalFactory.createSignal();

    /**
     * Passes the static factory up; the scroll signal field above is initialized only after this
     * super call returns.
     */
    public Article() {
        super(_signalFactory);
    }

    /**
     * Returns the same shared DAO that getDao creates.
     */
    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * The id the server knows the article by.
     */
    public String getServerId() {
        // _id is not declared here, so it comes from FolioPart.
        return _id;
    }

    /**
     * Getters take the article's lock, the same one that updateWith and reset hold while writing.
     */
    public synchronized int getIndex() {
        return _index;
    }

    synchronized void setIndex(int index) {
        _index = index;
    }

    public synchronized String getTitle() {
        return _title;
    }

    public synchronized String getDescription() {
        return _description;
    }

    public synchronized boolean isHiddenFromToc() {
        return _hideFromToc;
    }

    public synchronized boolean isEnableZooming() {
        return _enableZooming;
    }

    public synchronized boolean isTrustedContent() {
        return _isTrustedContent;
    }

    public synchronized boolean isPortraitSmoothScrolling() {
        return _portraitSmoothScrolling;
    }

    public synchronized boolean isLandscapeSmoothScrolling() {
        return _landscapeSmoothScrolling;
    }

    /**
     * Null when the article has none.
     */
    public synchronized Uri getTocThumbnail() {
        // Parsed anew on each call; a stored relative path gives a Uri with no scheme.
        return _tocThumbnail == null ? null : Uri.parse(_tocThumbnail);
    }

    public synchronized boolean isArticleManifestLoaded() {
        return _isArticleManifestLoaded;
    }

    /**
     * Null until the manifest is loaded.
     */
    public synchronized List<Tile> getPortraitTiles() {
        return _portraitTiles;
    }

    public synchronized List<Tile> getLandscapeTiles() {
        return _landscapeTiles;
    }

    public synchronized LayoutType getPortraitLayoutPolicy() {
        return _portraitLayoutPolicy;
    }

    public synchronized LayoutType getLandscapeLayoutPolicy() {
        return _landscapeLayoutPolicy;
    }

    /**
     * Returns the pending anchor once; later calls give null until another is set.
     */
    public synchronized String getAndResetNamedAnchor() {
        // Reading and clearing happen under one lock, so two concurrent callers cannot both
        // receive the same anchor.
        String anchor = _namedAnchor;
        _namedAnchor = null;
        return anchor;
    }

    /**
     * Sets the anchor the article's HTML content goes to when it is next built (navto links).
     */
    public synchronized void setNamedAnchor(String namedAnchor) {
        _namedAnchor = namedAnchor;
    }

    /**
     * The pages go with the folio's files.
     */
    @Override
    void reset(ModificationKey key) {
        // The base reset runs before this lock is taken. Only the tiles and the loaded flag are
        // cleared; the layout policies and any pending anchor are kept.
        super.reset(key);
        synchronized (this) {
            _isArticleManifestLoaded = false;
            _portraitTiles = null;
            _landscapeTiles = null;
        }
    }

    public synchronized ScrollPosition getScrollPosition() {
        // Never returns null: a position that was never set reads as the beginning.
        return _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;
    }

    /**
     * @param sender whoever made the change, so that it can ignore its own message
     * @param notify whether the change is dispatched on the scroll-position signal
     */
    public void setScrollPosition(ScrollPosition position, Object sender, boolean notify) {
        ScrollPosition old;
        synchronized (this) {
            // The old value comes from getScrollPosition, so the first change reports BEGINNING as
            // the old value rather than null.
            old = getScrollPosition();
            _scrollPosition = position;
        }
        // Dispatch happens after the lock is released, so listeners can call this article's
        // synchronized getters.
        if (notify) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(old, position, sender));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * Applies the non-null fields of the descriptor: the table-of-contents entry from the folio's
     * Folio.xml, or the pages from the article's own Folio.xml, which marks the manifest as
     * loaded. Returns true if anything changed.
     */
    public boolean updateWith(ModificationKey key, ArticleDescriptor descriptor) {
        // The key is checked before any field is read or written.
        checkKey(key);
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        synchronized (this) {
            // A tracked field changes only when the descriptor has a value and it differs. For
            // example, title "A" over a stored "A" records nothing, while "B" records a change
            // from "A" to "B". A null in the descriptor never clears a stored value.
            if (descriptor.title != null && !descriptor.title.equals(_title)) {
                changes.add(new PropertyChange<Article>(this, "title", _title, descriptor.title));
                _title = descriptor.title;
            }
            if (descriptor.description != null && !descriptor.description.equals(_description)) {
                changes.add(new PropertyChange<Article>(this, "description", _description, descriptor.description));
                _description = descriptor.description;
            }
            if (descriptor.author != null && !descriptor.author.equals(_author)) {
                changes.add(new PropertyChange<Article>(this, "author", _author, descriptor.author));
                _author = descriptor.author;
            }
            if (descriptor.kicker != null && !descriptor.kicker.equals(_kicker)) {
                changes.add(new PropertyChange<Article>(this, "kicker", _kicker, descriptor.kicker));
                _kicker = descriptor.kicker;
            }
            if (descriptor.tocThumbnail != null && !descriptor.tocThumbnail.equals(_tocThumbnail)) {
                changes.add(new PropertyChange<Article>(this, "tocThumbnail", _tocThumbnail, descriptor.tocThumbnail));
                _tocThumbnail = descriptor.tocThumbnail;
            }
            // The descriptor's flags are boxed: null means absent, and a non-null value is unboxed
            // for the != comparison with the primitive field.
            if (descriptor.isAdvertisement != null && descriptor.isAdvertisement != _isAdvertisement) {
                changes.add(new PropertyChange<Article>(this, "isAdvertisement", _isAdvertisement, descriptor.isAdvertisement));
                _isAdvertisement = descriptor.isAdvertisement;
            }
            if (descriptor.hideFromToc != null && descriptor.hideFromToc != _hideFromToc) {
                changes.add(new PropertyChange<Article>(this, "hideFromToc", _hideFromToc, descriptor.hideFromToc));
                _hideFromToc = descriptor.hideFromToc;
            }
            if (descriptor.isTrustedContent != null && descriptor.isTrustedContent != _isTrustedContent) {
                changes.add(new PropertyChange<Article>(this, "isTrustedContent", _isTrustedContent, descriptor.isTrustedContent));
                _isTrustedContent = descriptor.isTrustedContent;
            }
            if (descriptor.hasPhoto != null && descriptor.hasPhoto != _hasPhoto) {
                changes.add(new PropertyChange<Article>(this, "hasPhoto", _hasPhoto, descriptor.hasPhoto));
                _hasPhoto = descriptor.hasPhoto;
            }
            if (descriptor.hasVideo != null && descriptor.hasVideo != _hasVideo) {
                changes.add(new PropertyChange<Article>(this, "hasVideo", _hasVideo, descriptor.hasVideo));
                _hasVideo = descriptor.hasVideo;
            }
            if (descriptor.hasAudio != null && descriptor.hasAudio != _hasAudio) {
                changes.add(new PropertyChange<Article>(this, "hasAudio", _hasAudio, descriptor.hasAudio));
                _hasAudio = descriptor.hasAudio;
            }
            if (descriptor.hasSlideshow != null && descriptor.hasSlideshow != _hasSlideshow) {
                changes.add(new PropertyChange<Article>(this, "hasSlideshow", _hasSlideshow, descriptor.hasSlideshow));
                _hasSlideshow = descriptor.hasSlideshow;
            }
            if (descriptor.alwaysDisplayOverlays != null && descriptor.alwaysDisplayOverlays != _alwaysDisplayOverlays) {
                changes.add(new PropertyChange<Article>(this, "alwaysDisplayOverlays", _alwaysDisplayOverlays,
                        descriptor.alwaysDisplayOverlays));
                _alwaysDisplayOverlays = descriptor.alwaysDisplayOverlays;
            }
            if (descriptor.enableZooming != null && descriptor.enableZooming != _enableZooming) {
                changes.add(new PropertyChange<Article>(this, "enableZooming", _enableZooming, descriptor.enableZooming));
                _enableZooming = descriptor.enableZooming;
            }
            // Smooth-scrolling flags and layout policies are applied without a PropertyChange, so
            // on their own they never make the method return true.
            if (descriptor.portraitSmoothScrolling != null) {
                _portraitSmoothScrolling = descriptor.portraitSmoothScrolling;
            }
            if (descriptor.landscapeSmoothScrolling != null) {
                _landscapeSmoothScrolling = descriptor.landscapeSmoothScrolling;
            }
            if (descriptor.portraitLayoutPolicy != null) {
                _portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
            }
            if (descriptor.landscapeLayoutPolicy != null) {
                _landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
            }
            // Only an article's own manifest has pages.
            if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null) {
                _portraitTiles = descriptor.portraitTiles;
                _landscapeTiles = descriptor.landscapeTiles;
                changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", _isArticleManifestLoaded, true));
                _isArticleManifestLoaded = true;
            }
        }
        // Dispatched outside the lock, after every field is set, so listeners see the finished
        // state.
        dispatchChanges(changes);
        // True when at least one tracked change was recorded.
        return !changes.isEmpty();
    }
}
