package mx.org.cydemex.gaceta.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.content.MediaPlaybackManager;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.exceptions.OperationException;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.persistence.Persistable;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * This operation represents the process of archiving a {@link Folio}.
 */
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

    /**
     * Assigned by the static injection adapter, so getDao fails until static injection has run.
     */
    @Inject static PersistenceManager _persistenceManager;

    private static Dao<FolioArchive,String> _dao = null;

    /**
     * Creates the DAO lazily on first use and reuses it afterwards; the check is not synchronized,
     * so two first callers may each create one.
     */
    public static Dao<FolioArchive,String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.<FolioArchive>createDao(FolioArchive.class);
        }
        return _dao;
    }

    @Inject AuthenticationProvider _authenticationProvider;
    @Inject DownloadManager _downloadManager;
    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;
    @Inject LibraryModel _libraryModel;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject SettingsService _settingsService;

    @DatabaseField(foreign = true, columnName = "folioId")
    private Folio _folio;


    /**
     * Starts false so that an instance loaded from the database re-reads its folio on first access
     * through _getFolio.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    private final Object _persistenceLock = new Object();
    /**
     * Once set, persist is a no-op, so a late persist cannot bring back a row that unpersist
     * already deleted.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    protected FolioArchive() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // An archive that was paused when it was saved is resumed as soon as it is rebuilt.
        if (getState().equals(OperationState.PAUSED)) {
            resume();
        }
    }

    /**
     * Marks the folio as loaded so _getFolio will not replace it with a database copy, and makes
     * the folio the owner of this operation.
     */
    public void setFolio(final Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
        this.setOwner(folio);
    }

    public void persist() throws SQLException {
        // The check runs under the lock, so an unpersist that lands before the write is seen.
        synchronized (_persistenceLock) {
            if(!_unpersisted.get()) {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
                getDao().createOrUpdate(this);
            }
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet makes the delete happen at most once, even when several threads finish
        // together.
        if (!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getDao().delete(this);
            }
        }
    }

    /**
     * We have two modes of operation in this class.  Everything that is triggered by some outside caller should
     * accept a Folio object without question.  However, everything internal should make sure to always grab the latest
     * persisted version of the folio itself since we can't guarantee that it is loaded during initialization.
     *
     * @return the folio object
     */
    protected Folio _getFolio() {
        //noinspection SynchronizeOnNonFinalField
        synchronized (_haveLoadedFolio) {
            // Only the first call reloads the folio. If the query fails, the flag stays set and
            // the field that was already held is returned from then on.
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    // The id comes from the field that the ORM filled from the folioId column.
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    @Override
    protected void doWork() throws Throwable {
        // Saved first, so an interrupted archive can be picked up again from the database.
        persist();

        //Cancel manual and quota ops.
        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);

        //Stop and remove the folio metadata update operation
        _folio.reset(_key);

        // The folio is removed from the library and its own record is deleted only when both
        // conditions hold; otherwise it remains in the library after its operations are reset.
        if (_settingsService.isAdobeContentViewer()
                && !_authenticationProvider.isAuthenticated()) {
            final List<Folio> folios = new ArrayList<>();
            folios.add(_folio);
            _libraryModel.removeFolios(_key, folios);
            _folio.unpersist();

            // Need to persist the model to save the fact that the folio has been unpersisted
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean haltBroadcastingUpdates) throws OperationException {
        super.triggerCompletion(haltBroadcastingUpdates);

        // The record is kept only for a failure that is neither terminal nor halted, so that
        // attempt can be resumed later. Every other outcome deletes it.
        if (haltBroadcastingUpdates || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }
}
