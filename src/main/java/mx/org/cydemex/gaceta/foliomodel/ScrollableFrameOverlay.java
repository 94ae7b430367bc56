package mx.org.cydemex.gaceta.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame whose child overlays scroll inside its bounds; their bounds are relative to the frame.
 */
public class ScrollableFrameOverlay extends Overlay {

    /**
     * These bounds stay relative to the frame; readSection shifts only a tile's top-level
     * overlays.
     */
    public List<Overlay> portraitChildren = new ArrayList<Overlay>();
    public List<Overlay> landscapeChildren = new ArrayList<Overlay>();

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
