// Stand-in for the outside PDF reader engine's application host (com.adobe.reader), which cannot
// be had here. It runs the engine's asynchronous page renders on one engine thread and reports
// each result to the attached sinks, well within the 15 s that PdfAssetRenderer waits.
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

public class ARApp {
    /** The application context; the engine sizes its page labels by the display density. */
    @Inject
    static Context sContext;

    private static final ExecutorService _engineThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ARApp-engine");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Queues a render of the region srcRect of page pageNum (zero-based) scaled to
     * fullWidth x fullHeight and returns at once. The engine thread then calls every sink with
     * status 0 and the bitmap, 1 when the page cannot be rendered, or 7 when memory runs out.
     * Cancelling the returned future drops a render that has not started.
     */
    public static Future<?> requestPageBitmap(final long handle, final int pageNum, final int fullWidth,
            final int fullHeight, final Rect srcRect, List<IPdfDocumentAdviseSink> sinks) {
        final List<IPdfDocumentAdviseSink> targets = new ArrayList<IPdfDocumentAdviseSink>(sinks);
        return _engineThread.submit(new Runnable() {
            @Override
            public void run() {
                int status;
                Bitmap bitmap = null;
                Rect cropBox = null;
                try {
                    bitmap = renderPage(handle, pageNum, fullWidth, fullHeight, srcRect);
                    cropBox = PdfEngine.getCropBox(handle, pageNum);
                    status = bitmap != null ? 0 : 1;
                } catch (OutOfMemoryError e) {
                    bitmap = null;
                    status = 7;
                }
                for (IPdfDocumentAdviseSink sink : targets) {
                    sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
                }
            }
        });
    }

    /** The synchronous render shared with the MuPDF path: the same page source and page labels. */
    public static Bitmap renderPage(long handle, int pageNum, int fullWidth, int fullHeight, Rect srcRect) {
        float density = sContext != null ? sContext.getResources().getDisplayMetrics().density : 1f;
        return PdfEngine.renderPage(handle, pageNum, fullWidth, fullHeight, srcRect, 24f * density);
    }
}
