package mx.org.cydemex.gaceta.foliomodel;

/**
 * Where content shorter than its frame sits vertically.
 */
public enum VerticalJustification {
    /**
     * Only matters when the content is shorter than its frame.
     */
    TOP,
    CENTER,
    BOTTOM
}
