package mx.org.cydemex.gaceta.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A rendered PDF region: the bitmap plus the viewport it shows, the scale it was rendered at and
 * the page's crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _viewport;
    private float _scalingFactor = 1.0f;
    private Rect _cropBox;

    /**
     * Starts with one reference, like its base. The viewport and crop box stay null until set, and
     * the scale stays 1.0.
     */
    public RefCountedPdfBitmap(Bitmap bitmap, BitmapPool bitmapPool) {
        super(bitmap, bitmapPool);
    }

    public void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    public void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    public void setCropBox(Rect cropBox) {
        _cropBox = cropBox;
    }
}
