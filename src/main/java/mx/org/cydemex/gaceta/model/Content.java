package mx.org.cydemex.gaceta.model;

import static com.google.common.base.Objects.equal;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationOwner;
import mx.org.cydemex.gaceta.persistence.Persistable;
import mx.org.cydemex.gaceta.persistence.PostConstruct;
import mx.org.cydemex.gaceta.persistence.datatypes.OperationType;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ModificationKey;

/**
 * Something of a folio that is stored, downloaded and installed: the folio itself, its sections
 * and their parts. It may only be changed by the holder of its ModificationKey, which the current
 * state-changing operation receives when it registers.
 * <p/>
 * The columns are in the order the database has always had them: currentServerVersion,
 * installedVersion, isInstalled, currentStateChangingOperation, tempFile, localStorageId,
 * localRoot, then shouldPersist and volumeId.
 */
public abstract class Content<T extends Content<T>> implements OperationOwner, Persistable, PostConstruct {

    /**
     * Starts at -1; only updateWith in the subclass sets it, from the descriptor's
     * currentServerVersion.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;
    /**
     * -1 while nothing is installed.
     */
    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;
    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;
    /**
     * The id of the current state-changing operation, written only for Persistable operations.
     * The operation itself is looked up again in postConstruct, once this object is in the cache.
     */
    @DatabaseField(columnName = "currentStateChangingOperation")
    protected String _currentStateChangingOperationId;
    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile;
    /**
     * The database id, unique among all content: the folio's id, or the folio's id and the part's
     * id joined by a slash.
     */
    @DatabaseField(columnName = "localStorageId", id = true)
    protected String _localStorageId;
    /**
     * Set only for content opened in place from a folder; otherwise the root is derived.
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _localRoot;
    @DatabaseField(columnName = "shouldPersist")
    protected boolean _shouldPersist = true;
    @DatabaseField(columnName = "volumeId")
    protected String _volumeId;

    /**
     * Only the holder of this key may change this content; a new one is made whenever the current
     * state-changing operation completes.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    protected Operation<?> _currentStateChangingOperation = null;

    protected final SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * The signal is created here, so a subclass must have its SignalFactory ready before this
     * constructor runs.
     */
    protected Content(SignalFactory signalFactory) {
        _changedSignal = signalFactory.createSignal();
    }

    protected abstract Dao<T, String> getInternalDao() throws SQLException;

    public abstract File getRoot();

    public abstract long getDownloadSize();

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Dispatches outside of any lock; a null or empty list is not sent.
     */
    protected void dispatchChanges(List<PropertyChange<T>> changes) {
        if (changes != null && !changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * Throws IllegalArgumentException unless validateKey accepts the key; subclasses widen what is
     * accepted by overriding validateKey, not this method.
     */
    protected void checkKey(ModificationKey key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public boolean validateKey(ModificationKey key) {
        synchronized (this) {
            // Compared by identity, so only the very instance handed out by registerOperation
            // passes, not an equal copy.
            return key == _modificationKey;
        }
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /**
     * A second state-changing operation is refused, but the one already held (for example an
     * operation restored from the database) may register again and gets the key again.
     */
    @Override
    public void registerOperation(Operation<?> op) {
        // The change list is built under the lock and dispatched after it is released, so
        // listeners never run while this content is locked.
        List<PropertyChange<T>> changes = null;
        synchronized (this) {
            // Operations that do not change state are accepted without a key and leave no trace
            // here.
            if (op.isStateChanging()) {
                if (_currentStateChangingOperation != null && _currentStateChangingOperation != op) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }
                Operation<?> old = _currentStateChangingOperation;
                _currentStateChangingOperation = op;
                // Null when the operation cannot be turned into a database id; then nothing is
                // restored after the next load.
                _currentStateChangingOperationId = operationId(op);
                op.provideKey(_modificationKey);
                // Registering the same operation again hands out the key but sends no change.
                if (old != op) {
                    changes = PropertyChange.createList(self(), "currentStateChangingOperation", old, op);
                }
            }
        }
        dispatchChanges(changes);
    }

    @Override
    public void operationComplete(Operation<?> op) {
        List<PropertyChange<T>> changes = null;
        synchronized (this) {
            // Completion of any other operation is ignored, so the current key stays valid.
            if (_currentStateChangingOperation == op) {
                _currentStateChangingOperation = null;
                _currentStateChangingOperationId = null;
                // The finished operation's copy of the key stops validating.
                _modificationKey = new ModificationKey();
                changes = PropertyChange.createList(self(), "currentStateChangingOperation", op, null);
            }
        }
        dispatchChanges(changes);
    }

    /**
     * Called once this object has been read from the database and put in the cache. Finds the
     * state-changing operation that was running when it was saved and lets it own this content
     * again.
     */
    @Override
    public void postConstruct() {
        String id;
        synchronized (this) {
            // The id is read under the lock, but the lookup and the adoption run outside it.
            id = _currentStateChangingOperationId;
        }
        if (id != null) {
            Operation<?> op = null;
            try {
                op = (Operation<?>) OperationType.getSingleton().sqlArgToJava(null, id, 0);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Could not restore operation %s of %s", id, this);
            }
            if (op != null) {
                adoptOperation(op);
            } else {
                // Only the in-memory id is cleared; the stored row keeps the old id until this
                // content is persisted again.
                synchronized (this) {
                    _currentStateChangingOperationId = null;
                }
            }
        }
    }

    /**
     * Makes a restored operation this content's owner again. Subclasses hand it the object
     * through the operation's own setter, which registers it here.
     */
    protected void adoptOperation(Operation<?> op) {
        registerOperation(op);
    }

    private static String operationId(Operation<?> op) {
        try {
            return (String) OperationType.getSingleton().javaToSqlArg(null, op);
        } catch (SQLException e) {
            // A conversion failure yields null, which is kept as having no operation to restore.
            return null;
        }
    }

    public String getLocalStorageId() {
        return _localStorageId;
    }

    public synchronized boolean shouldPersist() {
        return _shouldPersist;
    }

    public synchronized String getVolumeId() {
        return _volumeId;
    }

    public void setVolumeId(ModificationKey key, String volumeId) {
        checkKey(key);
        List<PropertyChange<T>> changes = null;
        synchronized (this) {
            String old = _volumeId;
            if (!equal(old, volumeId)) {
                _volumeId = volumeId;
                changes = PropertyChange.createList(self(), "volumeId", old, volumeId);
            }
        }
        dispatchChanges(changes);
    }

    public synchronized int getCurrentServerVersion() {
        return _currentServerVersion;
    }

    public synchronized int getInstalledVersion() {
        return _installedVersion;
    }

    public void setInstalledVersion(ModificationKey key, int installedVersion) {
        checkKey(key);
        List<PropertyChange<T>> changes = null;
        synchronized (this) {
            int old = _installedVersion;
            if (old != installedVersion) {
                _installedVersion = installedVersion;
                changes = PropertyChange.createList(self(), "installedVersion", old, installedVersion);
            }
        }
        dispatchChanges(changes);
    }

    public synchronized boolean isInstalled() {
        return _isInstalled;
    }

    public void setInstalled(ModificationKey key, boolean installed) {
        checkKey(key);
        List<PropertyChange<T>> changes = null;
        synchronized (this) {
            boolean old = _isInstalled;
            if (old != installed) {
                _isInstalled = installed;
                changes = PropertyChange.createList(self(), "isInstalled", old, installed);
            }
        }
        dispatchChanges(changes);
    }

    /**
     * Where downloads are written before they are unpacked: a folder next to the root.
     */
    protected File getTempDirectory() {
        // With a root of /x/folios/abc this gives /x/folios/.download, shared by all content under
        // that folder.
        return new File(getRoot().getParentFile(), ".download");
    }

    /**
     * The file a download of this content is written to before it is unpacked. It is chosen on the
     * first call and kept until the content is reset. Its folder exists on return.
     */
    public File getTempFile(ModificationKey key) {
        checkKey(key);
        File tempFile;
        synchronized (this) {
            if (_tempFile == null) {
                // The slash of a part's id is replaced so that every content gets a flat file
                // name, for example "abc/art1" becomes "abc_art1.tmp".
                _tempFile = new File(getTempDirectory(), _localStorageId.replace('/', '_') + ".tmp");
            }
            tempFile = _tempFile;
        }
        File dir = tempFile.getParentFile();
        // The folder is made outside the lock; a failure is only logged, so writing to the
        // returned file can still fail.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            DpsLog.w(DpsLogCategory.MODEL, "Could not create the temp folder %s", dir);
        }
        return tempFile;
    }

    /**
     * Back to not installed: the temp file is forgotten and the version cleared. Files are not
     * touched here.
     */
    protected void resetInstallState() {
        List<PropertyChange<T>> changes = null;
        synchronized (this) {
            File temp = _tempFile;
            _tempFile = null;
            // Deleting under the lock means getTempFile cannot choose the same path again until
            // the old file is gone; a failed delete is only logged.
            if (temp != null && temp.exists() && !temp.delete()) {
                DpsLog.w(DpsLogCategory.MODEL, "Could not delete %s", temp);
            }
            // A change is sent when either field was set, for example installedVersion 3 while not
            // installed; it always names isInstalled with false as its new value.
            if (_isInstalled || _installedVersion != -1) {
                changes = PropertyChange.createList(self(), "isInstalled", _isInstalled, false);
            }
            _isInstalled = false;
            _installedVersion = -1;
        }
        dispatchChanges(changes);
    }

    /**
     * Inserts or updates this row.
     */
    @Override
    public void persist() throws SQLException {
        // The row is matched on localStorageId, so a second call updates the same row.
        getInternalDao().createOrUpdate(self());
    }

    @Override
    public void unpersist() throws SQLException {
        getInternalDao().delete(self());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _localStorageId + "]";
    }
}
