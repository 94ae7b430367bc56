// Stand-in for the outside Amazon in-app purchasing service, which cannot be had here. It sells
// nothing: every purchase answers ERROR with no receipt, so nothing is ever paid through it.
package mx.org.cydemex.gaceta.purchasing;

import android.content.Intent;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

public class AmazonPurchasingService implements PurchasingService {

    private final AmazonPurchasingManager _purchasingManager;

    public AmazonPurchasingService(AmazonPurchasingManager purchasingManager) {
        _purchasingManager = purchasingManager;
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, Product.Type type) {
        DpsLog.w(DpsLogCategory.PURCHASING, "Amazon purchasing is not available (user %s); %s %s not purchased",
                _purchasingManager.getUserId(), type, productId);
        return new PurchaseResponse(Response.ERROR, null);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
