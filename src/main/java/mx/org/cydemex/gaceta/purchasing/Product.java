package mx.org.cydemex.gaceta.purchasing;

/**
 * A product sold through a store.
 */
public class Product {

    /**
     * SINGLE is one folio; SUBSCRIPTION covers the folios of a period.
     */
    public enum Type {
        /**
         * Passed with the product id to PurchasingService.purchase.
         */
        SINGLE,
        SUBSCRIPTION
    }
}
