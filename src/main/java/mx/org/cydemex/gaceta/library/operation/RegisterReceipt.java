/*
 * Records a purchase receipt with the entitlement service, then marks the folio's entitlement and
 * saves the folio. The factory builds it, injects _entitlementService, and postConstruct makes the
 * folio its owner before doWork runs.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.sql.SQLException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.purchasing.Product;
import mx.org.cydemex.gaceta.purchasing.Receipt;

/**
 * Represents an {@link Operation Operation} for a {@link Folio} that registers a purchase
 * {@link Receipt} and updates the entitlement of the folio accordingly.
 */
public class RegisterReceipt extends Operation<Void> {

    private Folio   _folio;
    private Receipt _receipt;

    @Inject
    EntitlementService _entitlementService;

    protected RegisterReceipt(Folio folio, Receipt receipt) {
        super(true);
        _folio = folio;
        _receipt = receipt;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {

        // Subscription receipts are registered without the folio id; any other receipt type is
        // registered against this folio's id.
        if (_receipt.type == Product.Type.SUBSCRIPTION) {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        } else {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }

        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        descriptor.entitlementType = (_receipt.type == Product.Type.SUBSCRIPTION) ? "subscription" : "receipt";

        _folio.updateWith(_key, descriptor);

        // A database failure is only logged, so doWork still returns normally after the folio has
        // been updated in memory.
        try {
            _folio.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }
}
