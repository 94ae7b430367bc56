package mx.org.cydemex.gaceta.pdf;

import android.graphics.Rect;

import mx.org.cydemex.gaceta.image.RefCountedPdfBitmap;

/**
 * The result of one page render. Status codes: 0 ok, 1 failed, 5 timed out, 6 canceled,
 * 7 out of memory.
 */
public class PdfPageBitmapResponse {
    /**
     * Status 1 is also what PdfDocument reports for a closed document or an unavailable page.
     */
    public int status;
    public int pageNum;
    public RefCountedPdfBitmap refPdfBitmap;
    public Rect cropBox;
}
