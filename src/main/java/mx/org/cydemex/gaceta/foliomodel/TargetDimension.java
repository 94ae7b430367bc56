package mx.org.cydemex.gaceta.foliomodel;

import java.io.Serializable;

/**
 * The page size a rendition of a folio is made for, as its long (wide) and short (narrow) edge.
 * Its string form, e.g. 1024x768, is the token the server knows the rendition by.
 */
public class TargetDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int wideDimension;
    public final int narrowDimension;

    /**
     * @throws IllegalArgumentException when an edge is not positive or the narrow edge is the longer.
     */
    public TargetDimension(int wideDimension, int narrowDimension) {
        // Equal edges pass, so 768x768 is valid; 768x1024 is rejected because its narrow edge is
        // the longer.
        if (wideDimension <= 0 || narrowDimension <= 0 || narrowDimension > wideDimension) {
            throw new IllegalArgumentException("Invalid target dimension " + wideDimension + "x" + narrowDimension);
        }
        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    @Override
    public String toString() {
        // Changing this format changes the rendition token, for example 2048x1536.
        return wideDimension + "x" + narrowDimension;
    }
}
