/*
 * Applies a store purchase response for a subscription to the library model. The operation is
 * built with the model, product id and response, and postConstruct makes the model its owner. On
 * an OK response with a receipt, doWork builds a Subscription through the folio factory. If that
 * subscription is new, doWork registers the receipt with the entitlement service and adds the
 * subscription to the model; otherwise it updates the subscription the model already keeps under
 * the same hash key. Already-owned, unavailable and error responses are only logged, and any other
 * response throws a PurchasingException.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.util.Arrays;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.exceptions.PurchasingException;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.model.Subscription;
import mx.org.cydemex.gaceta.purchasing.PurchasingService;
import mx.org.cydemex.gaceta.purchasing.Receipt;

public class Subscribe extends Operation<Void> {

    @Inject
    EntitlementService _entitlementService;
    @Inject
    FolioFactory _folioFactory;

    private LibraryModel _libraryModel;
    private String _productId;
    private PurchasingService.PurchaseResponse _response;

    protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
        super(true);
        _libraryModel = libraryModel;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Ties this operation to the library model passed to the constructor.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // A missing response fails the operation at once instead of falling into the
        // unhandled-response branch.
        if (_response == null) {
            throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
        }

        if (_response.response == PurchasingService.Response.OK) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
            // A subscription can't be built without the receipt, so an OK response that lacks one
            // fails the operation.
            if (_response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
            }
            Subscription newSubscription = _folioFactory.createSubscription(_response.receipt);
            // For an unknown hash key the receipt is registered first, so if registration throws,
            // the subscription is neither added to the model nor persisted.
            if (!_libraryModel.getSubscriptions().containsKey(newSubscription.getHashKey())) {
                registerSubscriptionReceipt(_response.receipt);
                _libraryModel.addSubscriptions(_key, Arrays.asList(new Subscription[]{newSubscription}));
                newSubscription.persist();
            } else {
                Subscription oldSubscription = _libraryModel.getSubscriptions().get(newSubscription.getHashKey());
                // The boolean from updateWith decides the write: the existing subscription is
                // persisted only when it reports a change.
                if (oldSubscription.updateWith(_key, _response.receipt)) {
                    oldSubscription.persist();
                }
            }
        } else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            // This branch and the next two only log, so doWork returns normally and the model is
            // left unchanged.
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
        } else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
        } else if (_response.response == PurchasingService.Response.ERROR) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
            throw new PurchasingException("Reponse: " + _response);
        }
    }

    /**
     * Wraps any exception from the entitlement service in a PurchasingException. INVALID_PURCHASE
     * and PUBLICATION_CONFIGURATION map to distinct numeric alert ids; NOT_FOUND and every other
     * failure carry a text message and alert id 0.
     */
    private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
        try {
            _entitlementService.registerSubscriptionReceipt(receipt);
        } catch (Exception e) {
            if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
                // A null message becomes "Unknown purchasing exception" in the PurchasingException
                // constructor.
                throw new PurchasingException(null, 2131296357);
            } else if (e instanceof ViewerException
                    && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
                throw new PurchasingException(null, 2131296360);
            } else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
                throw new PurchasingException("Account ID not found");
            } else {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
                throw new PurchasingException("Subscription receipt validation failed.");
            }

        }
    }
}
