/*
 * Stores one bought subscription: marketplace, product, user, dates and purchase token. A
 * subscription made by the factory is filled from a receipt by init, which derives the row id from
 * the three identifying fields. Later receipts go through updateWith, which needs the library
 * model's key, updates the fields under the object's lock and dispatches the changes on the
 * changed signal. persist creates or updates the row by id, and unpersist deletes it.
 */
package mx.org.cydemex.gaceta.model;

import static com.google.common.base.Objects.equal;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.model.Marketplace;
import mx.org.cydemex.gaceta.persistence.Persistable;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.purchasing.Receipt;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ModificationKey;

/**
 * A subscription the user bought in a marketplace. One user's subscription to one product in one
 * marketplace is one row: its id is made from that triple, so saving a second object for the
 * same triple updates the same row. It is changed with the library's key only.
 */
@DatabaseTable
public class Subscription implements Persistable {

    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    private static Dao<Subscription, String> _dao = null;

    /**
     * Created on first use through the injected persistence manager.
     */
    public static Dao<Subscription, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Subscription.class);
        }
        return _dao;
    }

    /**
     * Identifies a subscription by marketplace, product and user.
     */
    public static class SubscriptionHashKey {
        private final Marketplace _marketplace;
        private final String _productId;
        private final String _userId;

        /**
         * Any field may be null; equals and hashCode treat two null fields as matching.
         */
        public SubscriptionHashKey(Marketplace marketplace, String productId, String userId) {
            _marketplace = marketplace;
            _productId = productId;
            _userId = userId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SubscriptionHashKey)) {
                return false;
            }
            SubscriptionHashKey other = (SubscriptionHashKey) o;
            // The marketplace is compared by identity, the two ids with a null-safe equals.
            return _marketplace == other._marketplace && equal(_productId, other._productId)
                    && equal(_userId, other._userId);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal keys hash alike; null fields count as
            // 0.
            int result = _marketplace == null ? 0 : _marketplace.hashCode();
            result = 31 * result + (_productId == null ? 0 : _productId.hashCode());
            return 31 * result + (_userId == null ? 0 : _userId.hashCode());
        }

        @Override
        public String toString() {
            // The three fields joined with slashes; init uses this string as the row id.
            return _marketplace + "/" + _productId + "/" + _userId;
        }
    }

    /**
     * Injected per object by the factory; updateWith refuses every change while it is null.
     */
    @Inject LibraryModel _libraryModel;

    @DatabaseField(columnName = "id", id = true)
    private String _id;
    @DatabaseField(columnName = "marketplace")
    private Marketplace _marketplace;
    @DatabaseField(columnName = "productId")
    private String _productId;
    @DatabaseField(columnName = "userId")
    private String _userId;
    @DatabaseField(columnName = "startDate")
    private Date _startDate;
    /**
     * Null while the subscription is active.
     */
    @DatabaseField(columnName = "endDate")
    private Date _endDate;
    @DatabaseField(columnName = "purchaseToken")
    private String _purchaseToken;

    /**
     * Made from the static factory when the object is built, so static injection must have run
     * before any Subscription is constructed.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal =
            _signalFactory.createSignal();

    public Subscription() {
    }

    /**
     * Sets what a new subscription is made of.
     */
    void init(Receipt receipt) {
        _marketplace = receipt.marketplace;
        _productId = receipt.productId;
        _userId = receipt.userId;
        // Must follow the three assignments above, since the key is built from them.
        _id = getHashKey().toString();
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
        _purchaseToken = receipt.purchaseToken;
    }

    public SubscriptionHashKey getHashKey() {
        // A new key each call, built from the current fields.
        return new SubscriptionHashKey(_marketplace, _productId, _userId);
    }

    public synchronized Date getEndDate() {
        return _endDate;
    }

    public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Takes the dates and token of a newer receipt. Needs the library's key. Returns true if
     * anything changed.
     */
    public boolean updateWith(ModificationKey key, Receipt receipt) {
        if (_libraryModel == null || !_libraryModel.validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
        synchronized (this) {
            // Null-safe: a stored null and a receipt null count as equal, while a null end date
            // turning into a date records an endDate change from null to that date.
            if (!equal(_startDate, receipt.subscriptionStartDate)) {
                changes.add(new PropertyChange<Subscription>(this, "startDate", _startDate, receipt.subscriptionStartDate));
                _startDate = receipt.subscriptionStartDate;
            }
            if (!equal(_endDate, receipt.subscriptionEndDate)) {
                changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
                _endDate = receipt.subscriptionEndDate;
            }
            if (!equal(_purchaseToken, receipt.purchaseToken)) {
                changes.add(new PropertyChange<Subscription>(this, "purchaseToken", _purchaseToken, receipt.purchaseToken));
                _purchaseToken = receipt.purchaseToken;
            }
        }
        // Dispatched after the lock is released, so listeners do not run while holding it; nothing
        // is sent when no field changed.
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
        return !changes.isEmpty();
    }

    @Override
    public void persist() throws SQLException {
        // Inserts the row if its id is new, otherwise overwrites its columns with this object's
        // values.
        getDao().createOrUpdate(this);
    }

    @Override
    public void unpersist() throws SQLException {
        // Deletes the row matching this object's id.
        getDao().delete(this);
    }

    @Override
    public String toString() {
        return "Subscription[" + _id + "]";
    }
}
