package mx.org.cydemex.gaceta.analytics;

import mx.org.cydemex.gaceta.model.Folio;

/**
 * How the reader is entitled to a folio. The notation is the entitlement string the library
 * stores on the folio (entitlementType, and downloadEntitlementType which the upgrade fills with
 * 'free' or the entitlement type).
 */
public enum PurchaseType {
    FREE("free"),
    SUBSCRIPTION("subscription"),
    RECEIPT("receipt"),
    INTEGRATOR("integrator"),
    /** No entitlement known, stored as "". */
    UNKNOWN("");

    private final String _notation;

    PurchaseType(String notation) {
        _notation = notation;
    }

    public String getViewerPurchaseTypeNotation() {
        return _notation;
    }

    /**
     * A free folio is FREE whatever its entitlement; any other folio takes the type of its
     * entitlement.
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
        // isFree() wins over the stored entitlement type.
        return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
    }

    /**
     * Type for a stored notation; null or an unknown notation gives UNKNOWN.
     */
    public static PurchaseType getPurchaseType(String notation) {
        for (PurchaseType type : values()) {
            // Matched case-insensitively, so "Free" gives FREE and "" matches UNKNOWN.
            if (type._notation.equalsIgnoreCase(notation)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Type for a value sent by JavaScript, either a notation or a constant name; "" (a missing
     * value) or anything else gives UNKNOWN.
     */
    public static PurchaseType fromString(String value) {
        for (PurchaseType type : values()) {
            // Names are tried first, so "unknown" gives UNKNOWN by name; the other names equal
            // their notations except for case.
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return getPurchaseType(value);
    }
}
