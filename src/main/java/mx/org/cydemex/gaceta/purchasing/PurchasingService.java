package mx.org.cydemex.gaceta.purchasing;

import android.content.Intent;

/**
 * A store's billing service, as chosen by {@link PurchasingServiceFactory}.
 */
public interface PurchasingService {

    /**
     * Every PurchaseResponse carries one of these. Only OK comes with a receipt.
     */
    enum Response {
        OK,
        ITEM_ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        ERROR
    }

    /**
     * The outcome of a purchase; the receipt is set only when the response is OK.
     */
    class PurchaseResponse {
        /**
         * Public and mutable. With any response other than OK, the receipt is null.
         */
        public Response response;
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString() {
            return "PurchaseResponse[" + response + ", " + receipt + "]";
        }
    }

    /**
     * Runs the store's purchase flow from the given activity and waits for its outcome, so it must
     * not be called on the main thread.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, Product.Type type);

    /**
     * Passes on a result the store's purchase screen returned to the activity.
     *
     * @return true if the result belonged to this service
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
