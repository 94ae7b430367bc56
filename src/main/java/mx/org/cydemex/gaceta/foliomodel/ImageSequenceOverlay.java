package mx.org.cydemex.gaceta.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of images shown one after another in its bounds.
 */
public class ImageSequenceOverlay extends Overlay {

    /**
     * Frames in document order; empty when the orientation has no asset elements.
     */
    public List<Asset> portraitAssets = new ArrayList<Asset>();
    public List<Asset> landscapeAssets = new ArrayList<Asset>();

    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
