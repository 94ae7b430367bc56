/*
 * Holds preview bitmaps in a map keyed by descriptor and balances references: storing retains one
 * for the cache, each read retains one for the caller, and replacing or trimming an entry releases
 * the cache's.
 */
package mx.org.cydemex.gaceta.library.preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.model.Folio;

/**
 * Keeps preview bitmaps in memory. Each stored bitmap holds one reference owned by the cache,
 * released when the entry is replaced or trimmed.
 */
public class MemoryPreviewCache implements PreviewCache {

    private final Map<PreviewDescriptor, RefCountedBitmap> _previews = new HashMap<PreviewDescriptor, RefCountedBitmap>();

    @Override
    public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        // Retaining before the put keeps the count above zero when the same bitmap is cached again
        // and comes back as the old entry.
        bitmap.retain();
        RefCountedBitmap old = _previews.put(descriptor, bitmap);
        if (old != null) {
            old.release();
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Memory Cache] Cached %s", descriptor);
    }

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        RefCountedBitmap bitmap = _previews.get(descriptor);
        if (bitmap != null) {
            bitmap.retain();
        }
        return bitmap;
    }

    @Override
    public synchronized boolean contains(PreviewDescriptor descriptor) {
        return _previews.containsKey(descriptor);
    }

    @Override
    public synchronized void trimCache(List<Folio> foliosToKeep) throws InterruptedException {
        // Iterating a copy of the keys lets entries be removed inside the loop.
        List<PreviewDescriptor> descriptors = new ArrayList<PreviewDescriptor>(_previews.keySet());
        for (PreviewDescriptor descriptor : descriptors) {
            // Entries trimmed before an interrupt stay removed.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Matching uses Folio equality through the list, not the folio id that descriptor
            // equality compares.
            if (!foliosToKeep.contains(descriptor.folio)) {
                _previews.remove(descriptor).release();
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Memory Cache] Trimmed %s", descriptor);
            }
        }
    }
}
