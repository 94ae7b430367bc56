package mx.org.cydemex.gaceta.foliomodel;

/**
 * An image over the page. The asset is a raster image or a PDF page; a PDF page may have a
 * raster thumbnail shown while it renders.
 */
public class ImageOverlay extends Overlay {

    public Asset portraitAsset;
    public Asset landscapeAsset;
    /**
     * Null unless that orientation's overlay has a pdfThumbnail child.
     */
    public Asset portraitPdfThumbnail;
    public Asset landscapePdfThumbnail;

    public ImageOverlay(String id) {
        super(id);
    }
}
