package mx.org.cydemex.gaceta.pdf;

import android.graphics.Bitmap;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;

/**
 * The MuPDF variant of the PDF library: its documents render synchronously on the calling
 * (PDF scheduler) thread and return the page wrapped as a RefCountedBitmap.
 */
public class MuPdfLibrary extends PdfLibrary {
    /**
     * This static field is set by injection. It must be set before any MuPdfDocument renders a
     * page.
     */
    @Inject
    static BitmapFactory _bitmapFactory;

    @Override
    protected PdfDocument createPdfDocument(String path) {
        return new MuPdfDocument(path);
    }

    static class MuPdfDocument extends PdfDocument {
        MuPdfDocument(String filePath) {
            super(filePath);
        }

        /**
         * Blocks until the page is drawn; null when the page is out of range or rendering fails.
         */
        @Override
        public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
            Bitmap bitmap = renderPageSync(request);
            // A failed or out-of-range render stays null and is not wrapped. Each bitmap that is
            // drawn gets its own reference-counted wrapper.
            return bitmap == null ? null : _bitmapFactory.createRefCountedBitmap(bitmap);
        }
    }
}
