package mx.org.cydemex.gaceta.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.ARApp;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;

/**
 * One PDF file opened in the reader engine. It is created unopened by PdfLibrary; open() and
 * close() may be repeated. Page renders are asynchronous: the engine reports each result to the
 * attached sinks. MuPdfLibrary's documents add the synchronous path.
 */
public class PdfDocument {
    protected final String _filePath;
    /** Engine handle; 0 while closed. */
    protected long _handle = 0;
    private final List<IPdfDocumentAdviseSink> _sinks = new ArrayList<IPdfDocumentAdviseSink>();
    /**
     * The future of the latest asynchronous render. cancelGetPageBitmap and close cancel it.
     */
    private Future<?> _pendingRequest = null;

    protected PdfDocument(String filePath) {
        _filePath = filePath;
    }

    public synchronized boolean isOpened() {
        return _handle != 0;
    }

    public synchronized boolean open() {
        // open() on an open document keeps its handle. A failed open leaves the handle at 0, so a
        // later call tries again.
        if (_handle == 0) {
            _handle = PdfEngine.open(_filePath);
            if (_handle == 0) {
                DpsLog.e(DpsLogCategory.PDF, "PdfDocument could not open %s", _filePath);
            }
        }
        return _handle != 0;
    }

    public synchronized void close() {
        // The pending render is cancelled first, so it is not left queued against the handle being
        // released.
        cancelGetPageBitmap();
        if (_handle != 0) {
            PdfEngine.close(_handle);
            _handle = 0;
        }
    }

    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so each sink is called once per result.
        if (sink != null && !_sinks.contains(sink)) {
            _sinks.add(sink);
        }
    }

    /**
     * Accepts null, which detaches nothing.
     */
    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null) {
            _sinks.remove(sink);
        }
    }

    synchronized void detachAllSinks() {
        _sinks.clear();
    }

    /**
     * Queues the render and returns at once; the attached sinks are called from the engine
     * thread. A page outside the document, or a closed document, reports status 1.
     */
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // Short-circuit order matters: the page count is asked for only after the handle is known
        // to be open.
        if (_handle == 0 || request.pageNum < 0 || request.pageNum >= PdfEngine.getPageCount(_handle)) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmapAsync: page %d unavailable in %s", request.pageNum, _filePath);
            // Iterate a copy. A sink that detaches itself in the callback runs on this thread
            // under the same reentrant lock, and would otherwise break the loop with
            // ConcurrentModificationException.
            for (IPdfDocumentAdviseSink sink : new ArrayList<IPdfDocumentAdviseSink>(_sinks)) {
                sink.onPageBitmapReady(1, request.pageNum, null, null);
            }
            return;
        }
        int[] full = getFullPageSize(request);
        _pendingRequest = ARApp.requestPageBitmap(_handle, request.pageNum, full[0], full[1],
                getSrcRect(request, full), _sinks);
    }

    public synchronized void cancelGetPageBitmap() {
        if (_pendingRequest != null) {
            // cancel(false) stops only a render that has not started. A render that is already
            // running is not interrupted.
            _pendingRequest.cancel(false);
            _pendingRequest = null;
        }
    }

    /**
     * The reader engine answers only asynchronously, so a synchronous render reports canceled
     * (null); MuPdfLibrary's documents render synchronously.
     */
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        return null;
    }

    /**
     * Renders synchronously through the engine; null for a closed document or a page out of
     * range.
     */
    protected synchronized Bitmap renderPageSync(PdfPageBitmapRequest request) {
        // The page count is read only after the handle check, as in getPageBitmapAsync.
        if (_handle == 0 || request.pageNum < 0 || request.pageNum >= PdfEngine.getPageCount(_handle)) {
            return null;
        }
        int[] full = getFullPageSize(request);
        return ARApp.renderPage(_handle, request.pageNum, full[0], full[1], getSrcRect(request, full));
    }

    /**
     * The size the whole page is scaled to: round(declaredSize * zoomLevel), or the page size in
     * points times zoomLevel when the request declares no size.
     */
    private int[] getFullPageSize(PdfPageBitmapRequest request) {
        float width;
        float height;
        // Example: a declared size of 768x1024 at zoomLevel 1.5 gives 1152x1536. With no declared
        // size, a 612x792 point page at 2.0 gives 1224x1584.
        if (request.declaredSize != null) {
            width = request.declaredSize.width;
            height = request.declaredSize.height;
        } else {
            float[] size = PdfEngine.getPageSize(_handle, request.pageNum);
            width = size[0];
            height = size[1];
        }
        return new int[] { Math.round(width * request.zoomLevel), Math.round(height * request.zoomLevel) };
    }

    /** The requested region, or the whole scaled page when none is given. */
    private static Rect getSrcRect(PdfPageBitmapRequest request, int[] full) {
        // A rect with zero or negative width or height counts as none, so the whole scaled page is
        // returned.
        if (request.srcRect == null || request.srcRect.isEmpty()) {
            return new Rect(0, 0, full[0], full[1]);
        }
        // Copied so that later changes to the request's Rect do not reach the engine.
        return new Rect(request.srcRect);
    }
}
