package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * A bitmap image (png, jpg).
 */
public class RasterAsset extends Asset {

    /**
     * The fallback kind: any href not ending in .pdf, .htm or .html.
     */
    public RasterAsset(Uri uri, Dimension size) {
        super(uri, size);
    }
}
