package mx.org.cydemex.gaceta.image;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

/**
 * Keeps released bitmaps, by size and config, so that decodes and copies can reuse their memory.
 * The pool holds at most {@link #MAX_POOLED_BYTES}; a bitmap that does not fit is recycled.
 */
@Singleton
public class BitmapPool {

    /**
     * 16 MiB is 16,777,216 bytes, e.g. four 1024x1024 ARGB_8888 bitmaps at 4 bytes per pixel.
     */
    private static final long MAX_POOLED_BYTES = 16L * 1024 * 1024;

    /**
     * Keyed by "WxH:CONFIG". Each list is used oldest first, and empty lists stay in the map.
     */
    private final Map<String, LinkedList<Bitmap>> _pool = new HashMap<String, LinkedList<Bitmap>>();
    private long _pooledBytes = 0;

    @Inject
    public BitmapPool() {
    }

    /**
     * A pooled mutable bitmap of exactly this size and config, removed from the pool, or null.
     */
    public synchronized Bitmap get(int width, int height, Bitmap.Config config) {
        final LinkedList<Bitmap> bitmaps = _pool.get(key(width, height, config));
        if (bitmaps == null || bitmaps.isEmpty()) {
            return null;
        }
        final Bitmap bitmap = bitmaps.removeFirst();
        // _pooledBytes stays equal to the bytes of the bitmaps still listed.
        _pooledBytes -= byteCount(bitmap);
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "Reusing %dx%d bitmap, %d bytes left pooled", width, height, _pooledBytes);
        return bitmap;
    }

    /**
     * Takes a bitmap nobody uses any more: it is pooled when it is mutable and fits, else recycled.
     */
    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        final long bytes = byteCount(bitmap);
        // An immutable bitmap cannot be decoded or drawn into. When the budget would be passed,
        // the newcomer is recycled and the pooled ones are kept.
        if (!bitmap.isMutable() || bitmap.getConfig() == null || _pooledBytes + bytes > MAX_POOLED_BYTES) {
            bitmap.recycle();
            return;
        }
        final String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        LinkedList<Bitmap> bitmaps = _pool.get(key);
        if (bitmaps == null) {
            bitmaps = new LinkedList<Bitmap>();
            _pool.put(key, bitmaps);
        }
        bitmaps.add(bitmap);
        _pooledBytes += bytes;
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "Pooled %s bitmap, %d bytes pooled", key, _pooledBytes);
    }

    private static String key(int width, int height, Bitmap.Config config) {
        return width + "x" + height + ":" + config;
    }

    private static long byteCount(Bitmap bitmap) {
        // Long, so rowBytes times height cannot overflow; e.g. 1024 rows of 4096 bytes is
        // 4,194,304.
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
