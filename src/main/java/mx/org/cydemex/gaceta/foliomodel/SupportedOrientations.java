package mx.org.cydemex.gaceta.foliomodel;

/**
 * The orientations a folio or article can be shown in. Stored by name.
 */
public enum SupportedOrientations {
    /**
     * Renaming a constant breaks values already stored by name.
     */
    BOTH,
    PORTRAIT_ONLY,
    LANDSCAPE_ONLY
}
