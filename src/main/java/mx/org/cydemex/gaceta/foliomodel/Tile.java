package mx.org.cydemex.gaceta.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an article in one orientation: its content, thumbnails and the overlays on it.
 */
public class Tile {

    /**
     * Never null after reading: readTile fails a tile without content.
     */
    public Asset content;
    public Asset browseThumbnail;
    public Asset scrubberThumbnail;
    public List<Overlay> overlays = new ArrayList<Overlay>();
}
