package mx.org.cydemex.gaceta.library.preview;

import java.util.List;

import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.model.Folio;

/**
 * A store of preview bitmaps keyed by descriptor.
 */
public interface PreviewCache {

    /**
     * Stores the preview; the cache takes its own reference if it keeps the bitmap.
     */
    void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) throws Exception;

    /**
     * Returns a retained reference the caller must release, or null when the preview is not
     * cached.
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws Exception;

    /**
     * Used to skip requests; the disk cache answers false for a missing file or an older version.
     */
    boolean contains(PreviewDescriptor descriptor);

    /**
     * Drops every entry whose folio is not in the list; an empty list empties the cache.
     */
    void trimCache(List<Folio> foliosToKeep) throws InterruptedException;
}
