package mx.org.cydemex.gaceta.library.preview;

import mx.org.cydemex.gaceta.image.RefCountedBitmap;

/**
 * A source of preview bitmaps that are not cached locally.
 */
public interface PreviewProvider {

    /**
     * Returns a bitmap the caller owns (and must release), or null when none can be had.
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws Exception;
}
