/*
 * Gets the purchasing service from its factory and asks it to buy the folio's product id as a
 * single item through the given activity. A missing service or response, or an OK response with no
 * receipt, throws a PurchasingException and fails the operation. With a receipt, registerReceipt
 * records the entitlement with the service, applies a descriptor holding only the folio's id and
 * the entitlement type, and saves the folio. Already owned, unavailable, cancelled and failed
 * purchases end the operation normally, with only a log line.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.sql.SQLException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.library.operation.exceptions.PurchasingException;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.purchasing.Product;
import mx.org.cydemex.gaceta.purchasing.PurchasingActivity;
import mx.org.cydemex.gaceta.purchasing.PurchasingService;
import mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory;
import mx.org.cydemex.gaceta.purchasing.Receipt;

/**
 * Buys a folio through the store. Only an OK response with a receipt changes the folio: the
 * receipt is registered with the entitlement service and the folio gets the entitlement, as
 * {@link RegisterReceipt} does. The other responses are only logged, as in {@link Subscribe}.
 */
public class FolioPurchase extends Operation<Void> {

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;

    private final Folio _folio;
    private final PurchasingActivity _purchasingActivity;

    protected FolioPurchase(Folio folio, PurchasingActivity purchasingActivity) {
        super(true);
        _folio = folio;
        _purchasingActivity = purchasingActivity;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Called after super.postConstruct, making the folio the owner of this operation.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
        if (purchasingService == null) {
            throw new PurchasingException("Purchasing is not available");
        }

        PurchasingService.PurchaseResponse response =
                purchasingService.purchase(_purchasingActivity, _folio.getProductId(), Product.Type.SINGLE);
        if (response == null) {
            throw new PurchasingException("No PurchaseResponse for FolioPurchase operation to work with");
        }

        // Any response other than the three named here, such as a cancelled dialog, falls to the
        // final branch.
        if (response.response == PurchasingService.Response.OK) {
            if (response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
            }
            registerReceipt(response.receipt);
        } else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to purchase [%s], which is already owned.", _folio.getProductId());
        } else if (response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _folio.getProductId());
        } else {
            DpsLog.w(DpsLogCategory.PURCHASING, "Purchase dialog cancelled or failed.");
        }
    }

    /**
     * The folio is held by this operation, so the receipt is registered here rather than by a
     * separate RegisterReceipt.
     */
    private void registerReceipt(Receipt receipt) throws Exception {
        // The receipt's own type decides the path even though the purchase asked for a single
        // item: a subscription receipt is registered as a subscription, any other one against this
        // folio's id.
        if (receipt.type == Product.Type.SUBSCRIPTION) {
            _entitlementService.registerSubscriptionReceipt(receipt);
        } else {
            _entitlementService.registerReceipt(_folio.getId(), receipt);
        }

        // Only the id and entitlement type are set, so updateWith gets no other new values.
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        descriptor.entitlementType = (receipt.type == Product.Type.SUBSCRIPTION) ? "subscription" : "receipt";
        _folio.updateWith(_key, descriptor);

        // A failed save is only logged; the receipt is already registered and the operation still
        // succeeds.
        try {
            _folio.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }
}
