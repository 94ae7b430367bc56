package mx.org.cydemex.gaceta.foliomodel;

/**
 * A large image the reader pans inside its bounds.
 */
public class ImagePanOverlay extends Overlay {

    /**
     * Only the first asset element of the orientation is kept; null when there is none.
     */
    public Asset portraitAsset;
    public Asset landscapeAsset;

    public ImagePanOverlay(String id) {
        super(id);
    }
}
