// Stand-in for the outside Google Play billing service, which cannot be had here. It sells nothing:
// every purchase answers ERROR with no receipt, so nothing is ever paid through it.
package mx.org.cydemex.gaceta.purchasing;

import android.content.Intent;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.logging.LoggingService;

public class GooglePurchasingService implements PurchasingService {

    public GooglePurchasingService(LoggingService loggingService) {
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, Product.Type type) {
        DpsLog.w(DpsLogCategory.PURCHASING, "Google Play billing is not available; %s %s not purchased", type, productId);
        return new PurchaseResponse(Response.ERROR, null);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
