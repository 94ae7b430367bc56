package mx.org.cydemex.gaceta.image;

import android.graphics.Bitmap;

/**
 * A bitmap shared by several owners. It starts with one reference; each owner that keeps it calls
 * {@link #retain()} and later {@link #release()}. When the last reference goes, the bitmap returns
 * to the pool (or is recycled when there is none).
 */
public class RefCountedBitmap {

    private final Bitmap _bitmap;
    private final BitmapPool _bitmapPool;
    /**
     * The creator holds the first reference, so a new wrapper needs one release and no retain.
     */
    private int _refCount = 1;

    public RefCountedBitmap(Bitmap bitmap, BitmapPool bitmapPool) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap must not be null");
        }
        _bitmap = bitmap;
        _bitmapPool = bitmapPool;
    }

    /**
     * The bitmap; only valid while the caller holds a reference.
     */
    public Bitmap getBitmap() {
        return _bitmap;
    }

    public synchronized void retain() {
        // At zero the bitmap may already be pooled and reused elsewhere, so it cannot be revived.
        if (_refCount <= 0) {
            throw new IllegalStateException("Bitmap already released");
        }
        _refCount++;
    }

    public synchronized void release() {
        if (_refCount <= 0) {
            throw new IllegalStateException("Bitmap already released");
        }
        _refCount--;
        if (_refCount == 0) {
            // Without a pool the pixels are freed at once.
            if (_bitmapPool != null) {
                _bitmapPool.put(_bitmap);
            } else {
                _bitmap.recycle();
            }
        }
    }

    /**
     * A new PDF bitmap holding a copy of this one, with its own reference; this one is unchanged,
     * so the caller may release it right after.
     */
    public RefCountedPdfBitmap toPdf() throws OutOfMemoryError {
        final Bitmap copy;
        // The lock keeps a concurrent last release from pooling or recycling the bitmap mid-copy.
        synchronized (this) {
            if (_refCount <= 0) {
                throw new IllegalStateException("Bitmap already released");
            }
            copy = _bitmap.copy(_bitmap.getConfig() != null ? _bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
        }
        return new RefCountedPdfBitmap(copy, _bitmapPool);
    }
}
