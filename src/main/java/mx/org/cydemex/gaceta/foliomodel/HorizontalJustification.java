package mx.org.cydemex.gaceta.foliomodel;

/**
 * Where content narrower than its frame sits horizontally.
 */
public enum HorizontalJustification {
    /**
     * Declaration order gives LEFT ordinal 0, CENTER 1, RIGHT 2.
     */
    LEFT,
    CENTER,
    RIGHT
}
