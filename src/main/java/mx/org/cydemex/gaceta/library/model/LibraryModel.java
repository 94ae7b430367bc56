/*
 * Holds the library's folios and subscriptions and coordinates the operations that change them.
 * The two maps load lazily from the database on first access, guarded by an AtomicBoolean each,
 * and then stay in memory. Writes to them require the current ModificationKey. registerOperation()
 * gives that key to the single running state-changing operation, and operationComplete() replaces
 * it. Changes to sign-in state, to the running state-changing operation and to subscription status
 * are reported as PropertyChange lists on one changed signal. update, signIn, signOut and
 * subscribe each start an operation on the background executor only when no state-changing
 * operation is running.
 */
package mx.org.cydemex.gaceta.library.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.operation.LibraryUpdate;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationOwner;
import mx.org.cydemex.gaceta.library.operation.SignIn;
import mx.org.cydemex.gaceta.library.operation.SignOut;
import mx.org.cydemex.gaceta.library.operation.Subscribe;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.model.Subscription;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.purchasing.PurchasingService;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.signal.collection.SignalingHashMap;
import mx.org.cydemex.gaceta.signal.collection.SignalingMap;
import mx.org.cydemex.gaceta.utils.AssetUtils;
import mx.org.cydemex.gaceta.utils.ModificationKey;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * A Library keeps track of all of the folios that have been downloaded and all of the folios
 * that can be downloaded.
 */
@Singleton
public class LibraryModel implements OperationOwner {
    /*package*/ @Inject AssetUtils _assetUtils;
    /*package*/ @Inject BackgroundExecutor _executor;
    /*package*/ @Inject FolioFactory _folioFactory;
    /*package*/ @Inject OperationFactory _operationFactory;
    /*package*/ @Inject PersistenceManager _persistenceManager;
    /*package*/ @Inject SettingsService _settingsService;
    /**
     * The injected fields are set only after the constructor returns, so nothing in the
     * constructor may use them.
     */
    @Inject SignalFactory _signalFactory;

    /**
     * This key must be used to modify the library (most relevantly, its collection of folios).
     * There is only ever one valid modificationKey.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Every registered operation, keyed by its id; a second operation with the same id replaces
     * the first entry.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations =
            new SignalingHashMap<String, Operation<?>>();
    /**
     * At most one state-changing operation at a time; registerOperation() throws if another is
     * added while this is set.
     */
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * Set to true before the load begins, so a load that throws is logged and not tried again;
     * later calls get whatever the map holds.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    private final SignalingHashMap<String, Folio> _folios =
            new SignalingHashMap<String, Folio>();

    /**
     * Keyed by each subscription's hash key, so two subscriptions with equal keys keep only the
     * last one added.
     */
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions =
            new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();

    /**
     * Stored as an opaque string; it can only be set by a holder of the current key.
     */
    private String _serverLastModifiedDate = null;
    /**
     * The first loaded subscription without an end date, or null; refreshIsCurrentlySubscribed()
     * keeps it and its change handler in step.
     */
    private Subscription _activeSubscription = null;
    final AuthenticationProvider _authenticationProvider;


    //
    // Signals
    //

    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // Runs after a cancelled update is removed; _signOut() checks again and skips signing
            // out if another state-changing operation has started meanwhile.
            _signOut();
        }
    };

    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler =
            new Signal.Handler<List<PropertyChange<Subscription>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Subscription>> changes) {
                    // Only endDate changes matter; a list with several endDate changes triggers
                    // one refresh per change.
                    for (PropertyChange<Subscription> change : changes) {
                        if (change.getPropertyName().equals("endDate")) {
                            refreshIsCurrentlySubscribed();
                        }
                    }
                }
            };

    private final Signal.Handler<Boolean> _authenticationChangedHandler =
            new Signal.Handler<Boolean>() {
                @Override
                public void onDispatch(Boolean newValue) {
                    boolean authenticated = newValue;
                    // The provider passes only the new value, so the old value is taken to be its
                    // opposite.
                    boolean previousValue = !authenticated;
                    _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this,
                            "isSignedIn", previousValue, authenticated));
                }
            };

    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        // Registered in the constructor so sign-in changes are relayed as an isSignedIn change for
        // the whole life of this singleton.
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Persistent map of folios that are available in the library.
     *
     * @return the map of folios available in the library
     */
    public SignalingMap<String, Folio> getFolios() {
        // On a database error the map is still returned, possibly empty or partly loaded.
        try {
            return _getFolios();
        } catch (SQLException sqle) {
            DpsLog.e(DpsLogCategory.DATABASE, sqle,
                    "There was a problem accessing the Database");
            return _folios;
        }
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        synchronized(_haveLoadedFolios) {
            // getAndSet makes the load happen once: later callers find true and skip straight to
            // returning the map.
            if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized (this) {
                    try {
                        for (Folio folio : Folio.getDao()) {
                            // Folios that should not persist and have no installed version
                            // (installedVersion -1 or lower) are deleted from the database instead
                            // of being loaded.
                            if (!folio.shouldPersist() && folio.getInstalledVersion() <= -1) {
                                folio.unpersist();
                            } else {
                                _folios.put(folio.getId(), folio);
                            }
                        }
                    } catch (SQLException sqle) {
                        DpsLog.e(DpsLogCategory.DATABASE, sqle,
                                "There was a problem accessing the Database");
                    }
                }
            }
        }
        return _folios;
    }

    /**
     * Persistent map of Subscriptions that are active for the current user.
     *
     * @return the map of active users subscriptions
     */
    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        // Unlike getFolios(), database errors are handled inside _getSubscriptions(), so no
        // exception reaches the caller.
        return _getSubscriptions();
    }

    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized(_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    synchronized (this) {
                        for (Subscription subscription : Subscription.getDao()) {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }
                        // This calls _getSubscriptions() again; the flag is already true, so the
                        // nested call returns the map without reloading.
                        refreshIsCurrentlySubscribed();
                    }
                } catch (SQLException sqle) {
                    DpsLog.e(DpsLogCategory.DATABASE, sqle,
                            "There was a problem accessing the Database");
                }
            }
        }
        return _subscriptions;
    }

    /**
     * Signal that will be dispatched whenever an aspect of the Library is changed
     *
     * @return Changed signal
     */
    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    public void addFolios(ModificationKey key, List<Folio> folios) {
        // The key is checked before anything is read or written, so an invalid key leaves the
        // library untouched.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        try {
            // Building a map first removes duplicate ids: if two folios share an id, the later one
            // in the list is kept.
            Map<String, Folio> folioMap = new HashMap<String, Folio>();
            for (Folio folio: folios) {
                folioMap.put(folio.getId(), folio);
            }
            // The lazy load happens outside the object lock, so both maps are filled before this
            // put.
            SignalingHashMap<String, Folio> map = _getFolios();
            synchronized (this) {
                map.putAll(folioMap);
            }
        } catch (SQLException sqle) {
            DpsLog.e(DpsLogCategory.DATABASE, sqle,
                    "There was a problem accessing the Database");
        }
    }

    public void removeFolios(ModificationKey key, List<Folio> folios) {
        // Folios can be removed either with the library's key or when every listed folio accepts
        // the key.
        boolean valid = validateKey(key);
        if (!valid) {
            // Otherwise every folio must accept the key
            for (Folio folio : folios) {
                // The loop stops at the first folio that rejects the key. With an empty list and a
                // wrong library key, valid stays false and the method throws.
                valid = folio.validateKey(key);
                if (!valid)
                    break;
            }
        }
        if (!valid) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            List<String> ids = new ArrayList<String>();
            for (Folio folio : folios) {
                ids.add(folio.getId());


            }
            SignalingHashMap<String, Folio> map = _getFolios();
            synchronized (this) {
                map.removeAll(ids);
            }
        } catch (SQLException sqle) {
            DpsLog.e(DpsLogCategory.DATABASE, sqle,
                    "There was a problem accessing the Database");
        }
    }

    public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        Map<Subscription.SubscriptionHashKey, Subscription> map =
                new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription sub: subscriptions) {
            map.put(sub.getHashKey(), sub);
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subMap = _getSubscriptions();
        synchronized (this) {
            // Subscription status is recomputed under the same lock, so listeners see
            // isCurrentlySubscribed change right after the add.
            subMap.putAll(map);
            refreshIsCurrentlySubscribed();
        }
    }

    public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<Subscription.SubscriptionHashKey> hashKeyList = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription sub: subscriptions) {
            hashKeyList.add(sub.getHashKey());
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subMap = _getSubscriptions();
        synchronized (this) {
            // Removing the active subscription makes the refresh clear _activeSubscription and
            // dispatch a true-to-false change.
            subMap.removeAll(hashKeyList);
            refreshIsCurrentlySubscribed();
        }
    }



    //
    // Operations
    //

    public LibraryUpdate update() {
        // Returns null instead of queueing when a state-changing operation is already running;
        // callers must handle null.
        if (getCurrentStateChangingOperation() != null) {
            return null;
        }
        LibraryUpdate operation = _operationFactory.createUpdate(this);
        try {
            // Starting the update hands it to the executor; a DoubleStartException is logged and
            // null is returned.
            operation.start(_executor);
        } catch (Operation.DoubleStartException dse) {
            operation = null;
            DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
        }
        return operation;
    }

    public SignIn signIn(String userName, String password) {
        if (getCurrentStateChangingOperation() != null) {
            return null;
        }
        // The third argument to createSignIn is always null from this method.
        SignIn operation = _operationFactory.createSignIn(userName, password, null);
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException dse) {
            operation = null;
            DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
        }
        return operation;
    }

    public SignOut signOut() {
        SignOut result = null;
        Operation<?> stateChangingOp = getCurrentStateChangingOperation();
        if (stateChangingOp == null) {
            // With nothing running, sign-out starts at once and the operation is returned.
            result = _signOut();
        } else if (stateChangingOp instanceof LibraryUpdate) {
            // Sign out once the running update has been removed
            ((LibraryUpdate)stateChangingOp).getRemovedSignal().addOnce(_chainedSignOutHandler);
            // In this branch null is returned even though sign-out will follow once the cancelled
            // update is removed. If a different state-changing operation is running, nothing is
            // done and null is also returned.
            stateChangingOp.cancel();
        }
        return result;
    }

    private SignOut _signOut() {
        SignOut operation = null;
        if (getCurrentStateChangingOperation() != null) {
            return null;
        }
        operation = _operationFactory.createSignOut();
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException dse) {
            operation = null;
            DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
        }
        return operation;
    }

    public Subscribe subscribe(String subscriptionSkuId, PurchasingService.PurchaseResponse response) {
        // A null id is passed through to createSubscribe.
        return subscribe(null, subscriptionSkuId, response);
    }

    /** Subscribes under the given operation id, such as a page's transaction id. */
    public Subscribe subscribe(String id, String subscriptionSkuId, PurchasingService.PurchaseResponse response) {
        Subscribe operation = null;
        // When a state-changing operation is running, no operation is created and null is
        // returned.
        if (getCurrentStateChangingOperation() == null) {
            operation = _operationFactory.createSubscribe(id, this, subscriptionSkuId, response);
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException dse) {
                // Unlike update and signIn, the operation is still returned after a double-start
                // exception.
                DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
            }
        }
        return operation;
    }

    public boolean validateKey(ModificationKey key) {
        synchronized (this) {
            // Keys are compared by identity, so only the exact object last handed out passes; the
            // lock matters because operationComplete() replaces the key.
            return key == _modificationKey;
        }
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    @Override
    public synchronized void registerOperation(Operation<?> op) {
        List<PropertyChange<LibraryModel>> changes = null;
        // Only state-changing operations receive the key; other operations are tracked but cannot
        // modify the library.
        if (op.isStateChanging()) {
            if (null != _currentStateChangingOperation) {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
            _currentStateChangingOperation = op;
            op.provideKey(_modificationKey);
            changes = PropertyChange.createList(this, "currentStateChangingOperation",
                    null, _currentStateChangingOperation);
        }

        // The operation is recorded before the change is dispatched, so listeners can already find
        // it in _currentOperations.
        _currentOperations.put(op.getId(), op);

        if (changes != null) {
            // The dispatch runs inside this synchronized method, so handlers run while the model's
            // lock is held.
            _changedSignal.dispatch(changes);
        }
    }

    @Override
    public synchronized void operationComplete(Operation<?> op) {
        _currentOperations.remove(op.getId());

        // The current StateChanging Operation is allowed to revoke privileges if it needs
        if (_currentStateChangingOperation == op) {
            // Replacing the key revokes the one handed to the finished operation. For example, a
            // LibraryUpdate that finishes can no longer call addFolios with its old key without
            // getting an exception.
            _currentStateChangingOperation = null;
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this,
                    "currentStateChangingOperation", op, null);
            _changedSignal.dispatch(changes);
        }
    }

    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        synchronized (this) {
            _serverLastModifiedDate = serverLastModifiedDate;
        }
    }

    public boolean isSignedIn() {
        // Read straight from the provider on each call, not cached here.
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isCurrentlySubscribed() {
        // Forces the lazy subscription load so that _activeSubscription has been computed before
        // it is read.
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }
        return _activeSubscription != null;
    }

    private void refreshIsCurrentlySubscribed() {
        List<PropertyChange<LibraryModel>> changes = null;
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subMap = _getSubscriptions();
        boolean foundActiveSubscription = false;
        boolean changed = false;
        synchronized (this) {
            // The first subscription found with a null end date becomes active; the loop breaks
            // there, so later matches are ignored.
            for (Subscription sub : subMap.values()) {
                if (sub.getEndDate() == null) {
                    if (_activeSubscription != sub) {
                        changed = true;
                        if (_activeSubscription != null) {
                            // The handler moves from the old active subscription to the new one,
                            // so only one subscription's endDate is watched after a switch.
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = sub;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    foundActiveSubscription = true;
                    break;
                }
            }
            // No open-ended subscription remains, so the active one is cleared and a change is
            // reported.
            if (!foundActiveSubscription && _activeSubscription != null) {
                changed = true;
                _activeSubscription = null;
            }
        }
        if (changed) {
            // The reported old value is the opposite of the new one. A switch from one active
            // subscription to another is reported as false to true.
            changes = PropertyChange.createList(this, "isCurrentlySubscribed",
                    !foundActiveSubscription, foundActiveSubscription);
            // The dispatch happens after the lock is released, unlike the dispatches in
            // registerOperation() and operationComplete().
            _changedSignal.dispatch(changes);
        }
    }

    public void persist() {
        try {
            // Subscriptions are saved before folios; an SQLException stops the loop, so the
            // remaining items are not saved.
            for (Subscription sub : _getSubscriptions().values()) {
                sub.persist();
            }
            for (Folio folio : _getFolios().values()) {
                folio.persist();
            }
        } catch (SQLException sqle) {
            DpsLog.e(DpsLogCategory.DATABASE, sqle,
                    "Error when trying to persist LibraryModel state to database");
        }
    }
}
