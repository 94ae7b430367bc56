package mx.org.cydemex.gaceta.utils;

import android.graphics.Rect;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.HorizontalJustification;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.foliomodel.ScalingBehavior;
import mx.org.cydemex.gaceta.foliomodel.VerticalJustification;

/**
 * PDF rendering choices and geometry.
 */
public final class PdfUtils {

    /** Renders PDF pages with MuPDF instead of the default library; off unless switched on. */
    public static boolean enableMuPDF = false;

    /** The most pixels one rendered page bitmap may have (16 MB at 4 bytes a pixel). */
    private static final float MAX_BITMAP_PIXELS = 2048f * 2048f;

    private PdfUtils() {
    }

    /**
     * The largest zoom at which the whole page still fits in one bitmap of at most
     * {@link #MAX_BITMAP_PIXELS}.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
        // A missing or non-positive size gives 1, which also avoids dividing by zero.
        if (asset == null || asset.size == null || asset.size.width <= 0 || asset.size.height <= 0) {
            return 1.0f;
        }
        // A zoom s scales both sides, so the pixel count grows with s squared. For example, a
        // 1024x768 page gives sqrt(4194304 / 786432), about 2.31.
        return (float) Math.sqrt(MAX_BITMAP_PIXELS / ((float) asset.size.width * asset.size.height));
    }

    /**
     * The part of an overlay's PDF page to render, in the pixels of the page as placed and scaled.
     * The page is fitted into the overlay frame by the scaling behaviour (FIT, FILL, or its natural
     * size), placed by the justifications, scaled by the zoom, then clipped to the frame and to
     * the viewport (which is in the zoomed frame's coordinates; empty means all of it).
     *
     * @return the rect relative to the placed page's top-left corner; empty when nothing shows
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension assetSize,
            Rect viewport, ScalingBehavior scalingBehavior, float scalingFactor,
            VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        // Without a frame size, the page is laid out at its own size.
        final Dimension window = windowSize != null ? windowSize : assetSize;
        final float widthRatio = (float) window.width / assetSize.width;
        final float heightRatio = (float) window.height / assetSize.height;
        // Any other scaling behaviour, including null, keeps the page at its natural size.
        float fit = 1.0f;
        if (scalingBehavior == ScalingBehavior.FIT) {
            fit = Math.min(widthRatio, heightRatio);
        } else if (scalingBehavior == ScalingBehavior.FILL) {
            fit = Math.max(widthRatio, heightRatio);
        }

        final float placedWidth = assetSize.width * fit;
        final float placedHeight = assetSize.height * fit;

        // LEFT, TOP and null keep the page at the frame's origin; a page larger than the frame
        // gets negative offsets when centred or aligned right or bottom.
        float left = 0;
        if (horizontalJustification == HorizontalJustification.CENTER) {
            left = (window.width - placedWidth) / 2;
        } else if (horizontalJustification == HorizontalJustification.RIGHT) {
            left = window.width - placedWidth;
        }
        float top = 0;
        if (verticalJustification == VerticalJustification.CENTER) {
            top = (window.height - placedHeight) / 2;
        } else if (verticalJustification == VerticalJustification.BOTTOM) {
            top = window.height - placedHeight;
        }

        // For example, a 100x100 frame with a 200x100 page under FIT gives a fit of 0.5 and a
        // placed size of 100x50. CENTER puts the top at 25, so at zoom 2 the placed rect is
        // (0,50,200,150).
        final Rect placed = new Rect(Math.round(left * scalingFactor), Math.round(top * scalingFactor),
                Math.round((left + placedWidth) * scalingFactor), Math.round((top + placedHeight) * scalingFactor));
        final Rect visible = new Rect(0, 0, Math.round(window.width * scalingFactor),
                Math.round(window.height * scalingFactor));
        // Rect.intersect narrows visible in place, and returns false, leaving it unchanged, when
        // the rects do not overlap.
        if (viewport != null && !viewport.isEmpty() && !visible.intersect(viewport)) {
            return new Rect();
        }
        if (!visible.intersect(placed)) {
            return new Rect();
        }
        // Shifted into page coordinates. Continuing the example, visible (0,0,200,200) clipped to
        // (0,50,200,150) and then offset gives (0,0,200,100).
        visible.offset(-placed.left, -placed.top);
        return visible;
    }
}
