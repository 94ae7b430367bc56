package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * One page of a PDF file.
 */
public class PdfAsset extends Asset {

    /** The page within the file, counted from 1. */
    public int pageIndex;

    /**
     * pageIndex is 1 when the asset element has no page attribute.
     */
    public PdfAsset(Uri uri, int pageIndex, Dimension size) {
        super(uri, size);
        this.pageIndex = pageIndex;
    }
}
