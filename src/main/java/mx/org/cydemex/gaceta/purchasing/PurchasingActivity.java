package mx.org.cydemex.gaceta.purchasing;

import android.content.Intent;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.utils.DpsActivity;

/**
 * An activity a store's purchase flow can run from. Results of the store's screens are handed to
 * the purchasing service.
 */
public class PurchasingActivity extends DpsActivity {

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
        // With no service, or a result the service does not claim, the superclass handles the
        // result as usual.
        if (purchasingService == null || !purchasingService.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
