package mx.org.cydemex.gaceta.pdf;

import android.graphics.Rect;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.HorizontalJustification;
import mx.org.cydemex.gaceta.foliomodel.ScalingBehavior;
import mx.org.cydemex.gaceta.foliomodel.VerticalJustification;

/**
 * One page render as PdfAssetRenderer asks for it. The whole page maps to
 * round(declaredSize * zoomLevel) (the page size in points when there is no declared size), and
 * srcRect is the region of that scaled page to return. pageNum is zero-based.
 */
public class PdfPageBitmapRequest {
    public String filePath;
    /**
     * Zero-based. A negative value, or one at or past the page count, yields status 1
     * asynchronously or null synchronously.
     */
    public int pageNum;
    public float zoomLevel;
    public float anchorZoomLevel;
    public ScalingBehavior scalingBehavior;
    /**
     * Null or empty means the whole scaled page.
     */
    public Rect srcRect;
    public Dimension declaredSize;
    public Rect viewportRect;
    public Dimension windowSize;
    public HorizontalJustification horizontalJustification;
    public VerticalJustification verticalJustification;
    public boolean isOverlay;
}
