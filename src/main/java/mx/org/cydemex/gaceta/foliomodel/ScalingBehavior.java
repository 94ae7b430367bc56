package mx.org.cydemex.gaceta.foliomodel;

/**
 * How content is scaled into its frame: FIT keeps it whole (aspect fit), FILL covers the frame
 * (aspect fill).
 */
public enum ScalingBehavior {
    /**
     * FIT may leave empty bands inside the frame; FILL may crop the content.
     */
    FIT,
    FILL
}
