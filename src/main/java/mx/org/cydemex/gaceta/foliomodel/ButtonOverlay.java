package mx.org.cydemex.gaceta.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A button with an image per state that runs the actions bound to its events.
 */
public class ButtonOverlay extends Overlay {

    /**
     * Shared by both orientations: filled from the first orientation whose button has any binding.
     */
    public List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();

    /**
     * Each state image is null when its element is absent in that orientation.
     */
    public Asset portraitNormalAsset;
    public Asset portraitDownAsset;
    public Asset portraitSelectedAsset;
    public Asset portraitDisabledAsset;
    public Asset landscapeNormalAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeSelectedAsset;
    public Asset landscapeDisabledAsset;

    public ButtonOverlay(String id) {
        super(id);
    }
}
