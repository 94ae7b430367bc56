package mx.org.cydemex.gaceta.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

/**
 * Decodes and copies bitmaps into {@link RefCountedBitmap}s, reusing memory from the
 * {@link BitmapPool}. (Not to be confused with android.graphics.BitmapFactory, which it uses.)
 */
@Singleton
public class BitmapFactory {

    @Inject
    static BitmapPool _bitmapPool;

    @Inject
    public BitmapFactory() {
    }

    /**
     * Decodes the image file, reusing a pooled bitmap of the same size when there is one.
     *
     * @return the bitmap, or null when the file cannot be decoded
     */
    public RefCountedBitmap decodeFile(String path) {
        final android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        // Reading only the bounds allocates no pixels. A size of zero or less means the file is
        // missing or not an image, so nothing is taken from the pool.
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "Cannot decode %s", path);
            return null;
        }

        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // A reused bitmap must be mutable, and a mutable result is one the pool will take back
        // once released.
        options.inMutable = true;
        // Only an exact size and ARGB_8888 match is reused; null leaves the decoder to allocate.
        options.inBitmap = _bitmapPool.get(bounds.outWidth, bounds.outHeight, Bitmap.Config.ARGB_8888);
        Bitmap bitmap;
        try {
            bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
        } catch (IllegalArgumentException e) {
            // The pooled bitmap could not take this image; decode into a fresh one.
            _bitmapPool.put(options.inBitmap);
            // The pooled bitmap now belongs to the pool again, so the retry must not decode into
            // it.
            options.inBitmap = null;
            bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
        }
        return bitmap != null ? new RefCountedBitmap(bitmap, _bitmapPool) : null;
    }

    /**
     * Decodes an image stream (which is not closed), or returns null when it cannot be decoded.
     */
    public RefCountedBitmap decodeStream(InputStream stream) {
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        final Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(stream, null, options);
        return bitmap != null ? new RefCountedBitmap(bitmap, _bitmapPool) : null;
    }

    /**
     * Wraps a bitmap the caller made; it goes to the pool once released.
     */
    public RefCountedBitmap createRefCountedBitmap(Bitmap bitmap) {
        return new RefCountedBitmap(bitmap, _bitmapPool);
    }

    /**
     * Copies a bitmap the PDF library keeps using into a PDF bitmap of its own.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap source) throws OutOfMemoryError {
        // getConfig can be null, and the pool recycles config-less bitmaps, so the copy falls back
        // to ARGB_8888.
        final Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap copy = _bitmapPool.get(source.getWidth(), source.getHeight(), config);
        if (copy != null) {
            // A pooled bitmap still holds its last owner's pixels, which would show through
            // transparent areas of the source.
            copy.eraseColor(Color.TRANSPARENT);
            new Canvas(copy).drawBitmap(source, 0, 0, null);
        } else {
            copy = source.copy(config, true);
        }
        return new RefCountedPdfBitmap(copy, _bitmapPool);
    }
}
