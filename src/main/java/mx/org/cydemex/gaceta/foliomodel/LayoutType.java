package mx.org.cydemex.gaceta.foliomodel;

/**
 * The direction in which an article's pages follow one another.
 */
public enum LayoutType {
    /**
     * Read by upper-casing the layout attribute; an absent one means HORIZONTAL.
     */
    HORIZONTAL,
    VERTICAL
}
