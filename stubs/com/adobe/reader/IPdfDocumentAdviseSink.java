// Stand-in for the outside PDF reader engine's callback interface (com.adobe.reader), which
// cannot be had here. It has the one method the app's PdfAssetRenderer implements.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Receives the result of an asynchronous page render. Status codes: 0 ok, 1 failed, 6 canceled,
 * 7 out of memory. The bitmap belongs to the engine, so a receiver copies it.
 */
public interface IPdfDocumentAdviseSink {
    void onPageBitmapReady(int status, int pageNumber, Bitmap bitmap, Rect cropBox);
}
