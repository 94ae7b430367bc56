/*
 * Renders one page of a PDF asset into a reference-counted bitmap, off the main thread. Callers
 * first set the scaling factors, viewport, window size, justification and scaling behavior.
 * render() then packs this state into a PdfPageBitmapRequest, with a source rect from
 * calculateSrcRect, and sends it to either a synchronous MuPDF path or an asynchronous path that
 * waits on a sink callback. Both paths create and open the PdfDocument lazily and keep it across
 * renders until unload releases it. The response status becomes either a bitmap or an exception: 7
 * gives OutOfMemoryError, 5 or 6 gives CancellationException, and any other non-zero status gives
 * IllegalStateException.
 */
package mx.org.cydemex.gaceta.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.HorizontalJustification;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.foliomodel.ScalingBehavior;
import mx.org.cydemex.gaceta.foliomodel.VerticalJustification;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.image.RefCountedPdfBitmap;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.pdf.PdfDocument;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.pdf.PdfPageBitmapRequest;
import mx.org.cydemex.gaceta.pdf.PdfPageBitmapResponse;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.PdfUtils;
import mx.org.cydemex.gaceta.utils.concurrent.PrioritizedTaskScheduler;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

public class PdfAssetRenderer extends AbstractRenderer {
    /*
     * Variables that control rendering
     */
    private boolean _isOverlay = false;
    /**
     * Fixed at construction; it decides whether setViewport is allowed and whether
     * setScalingFactor honours the separate scalingFactor.
     */
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    /**
     * Upper bound for the anchor scaling factor when the renderer is not viewport scalable,
     * computed once from the asset.
     */
    private final float _maxAnchorScalingFactor;
    /**
     * Viewport used by the previous render; render compares against it to catch viewport changes
     * on a non-scalable renderer.
     */
    private Rect _prevViewportRect = new Rect();
    private Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;

    /**
     * Sink for the asynchronous request currently in flight; it is null between requests.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created on the first render and reused until unload sets it back to null.
     */
    private PdfDocument _pdfDoc = null;

    private final PdfAsset _asset;
    private PdfManager _pdfManager;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(Article article, PdfAsset asset,
                            PrioritizedTaskScheduler<LoadPriority> scheduler, PdfManager pdfManager,
                            boolean isViewportScalable, FolioViewUtils folioViewUtils,
                            ThreadUtils threadUtils, BitmapFactory bitmapFactory,
                            FileUtils fileUtils) {
        super(scheduler);

        // Only null checks are made on the article and its folio here; nothing from them is
        // stored.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        // Depends on the asset, so it is computed once rather than on each setScalingFactor call.
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Both render paths block the caller, and the asynchronous one can wait up to 15 seconds,
        // so running on the main thread is refused.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // Once a render has used a non-empty viewport, a non-scalable renderer must keep that same
        // viewport on every later render.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        // Recorded only after the check passes, so a rejected render leaves the previous viewport
        // in place.
        _prevViewportRect.set(_viewportRect);

        final String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());

        // Convert the asset's page index to a zero-based page number
        final int pageNum = Math.max(_asset.pageIndex - 1, 0);

        // pageNum above maps pageIndex 1 to 0 and 3 to 2; a pageIndex of 0 or a negative value
        // also yields 0 because of the max.
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // The source rect is derived from the current scaling factor and viewport, so the setters
        // must be called before render.
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        PdfPageBitmapResponse response = null;

        RefCountedPdfBitmap bitmap = null;
        // The MuPDF path is synchronous; the other path goes through an advise sink and a wait
        // loop with its own timeout.
        if (PdfUtils.enableMuPDF) {
            response = getPageBitmapViaMuPDF(request);
        } else {
            response = getPageBitmapViaTetra(request);
        }
        if (response != null) {
            if (response.status == 7) {
                // out of memory
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6 || response.status == 5) {
                // canceled or timed out
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status == 0) {
                // A success status with no bitmap makes render return null instead of throwing.
                if (response.refPdfBitmap != null) {
                    // The region, scale and crop box are attached to the bitmap so its consumers
                    // know which part of the page it covers; the MuPDF path always supplies a null
                    // crop box.
                    response.refPdfBitmap.setViewport(request.srcRect);
                    response.refPdfBitmap.setScalingFactor(_scalingFactor);
                    response.refPdfBitmap.setCropBox(response.cropBox);

                    bitmap = response.refPdfBitmap;
                }
            } else {
                throw new IllegalStateException("getPageBitmap failed");
            }
        }
        return bitmap;
    }

    /**
     * Sends the request asynchronously and blocks until the sink reports, the thread is
     * interrupted, or 15 seconds pass, then converts the sink's fields into a response.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        // Creates the document once; later calls reuse it until unload clears it.
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // A fresh lock object for each request, shared only with this request's sink, so
        // notifications from different requests cannot wake each other.
        final Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        // The sink is attached before the asynchronous call so a callback that arrives quickly is
        // still recorded.
        _pdfDoc.attachSink(_sink);

        // Open doc lazily here
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        // Start of the overall 15 second budget that the wait loop checks.
        final long startTime = System.currentTimeMillis();
        _pdfDoc.getPageBitmapAsync(request);

        // wait can return early because of a notify or spuriously, so the loop rechecks the status
        // and the elapsed time. For example, a wake-up at 4000 ms with the status still -1 leaves
        // 4000 < 15000 and the loop waits again.
        synchronized (responseReadySignal) {
            // -1 means no response has arrived yet
            while (_sink._status == -1) {
                try {
                    // wait for a maximum time of 15 seconds.
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                    // The pending request is cancelled so the library stops working on it; status
                    // 6 then makes render throw CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6; // Canceled
                    break;
                }
                final long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                        request.filePath, request.pageNum, elapsedTime);
                    _sink._status = 5; // Timed out
                }
    
                // Status 7 can come from the sink callback itself; together with a timeout, it
                // leads to closing and releasing the document.
                if (_sink._status == 5 || _sink._status == 7) {
                    // On timeout or out of memory, close the PDF so it is reopened the next time it's needed.
                    _pdfDoc.close();

                    // Release the document; it is recreated on the next request
                    unload();
                    break;
                }
            }
        }

        // After a timeout or out-of-memory, unload has already detached the sink and nulled the
        // document, so this detach is skipped.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }
    
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0) {
            // A callback for a different page is treated as a failure; status 1 makes render throw
            // IllegalStateException.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    // Make a copy of the bitmap delivered to the sink
                    try {
                        // A copy failing with OutOfMemoryError is turned into status 7, so render
                        // still reports it as OutOfMemoryError.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                // get page is failed!
                response.status = 1;
            }
        }
    
        // don't need the sink anymore
        _sink = null;
        return response;
    }

    /**
     * Renders synchronously on the calling thread with no timeout; a null bitmap from the document
     * is reported as status 6 (cancelled).
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        // Open doc lazily here
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        RefCountedBitmap bitmap = _pdfDoc.getPageBitmapSync(request);

        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        if (bitmap != null) {
            response.status = 0;
            try {
                // On OutOfMemoryError the conversion result is dropped and status 7 is returned.
                response.refPdfBitmap = bitmap.toPdf();
                response.cropBox = null;
            }
            catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                response.refPdfBitmap = null;
                response.status = 7;
            }
            // Releases this method's reference to the intermediate bitmap in both the success case
            // and the out-of-memory case.
            bitmap.release();
        } else {
            response.refPdfBitmap = null;
            response.status = 6;
        }
        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        if (!_isViewportScalable) {
            // When we aren't viewport scalable only the (capped) anchor scaling
            // factor is used, so we ignore the given scalingFactor
           _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
           _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. " +
                                            "Non-viewport scalable renderers will render the entire pdf");
        }
        if (viewport != null && !viewport.isEmpty()) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        // Returns the renderer's own Rect, so a caller that changes it also changes the viewport
        // used by later renders.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        _contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Setting a scaling behavior switches calculateSrcRect to overlay clipping for every later
        // render; nothing sets the flag back to false.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;       
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;  
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }


    @Override
    public void unload() {
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Builds the page region to render in scaled pixels. For example, a 768x1024 asset at factor
     * 2.0 gives (0,0,1536,2048), and a viewport (0,0,800,600) clips it to (0,0,800,600).
     */
    private Rect calculateSrcRect() {
        final int scaledWidth = Math.round(_asset.size.width * _scalingFactor);
        final int scaledHeight = Math.round(_asset.size.height * _scalingFactor);

        Rect srcRect = new Rect(0, 0, scaledWidth, scaledHeight);
        if (_isOverlay) {
            // For overlays the source rect is computed and clipped to the viewport
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            // If the viewport does not overlap the page, intersect returns false and leaves
            // srcRect unclipped.
            srcRect.intersect(_viewportRect);
        }

        // Null window size or viewport values are logged as 0 so the message can still be
        // formatted.
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)", 
        		srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
        		_windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0, 
        		_viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0, 
        				_viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);

        return srcRect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the library's callback on another thread and wakes the request thread that waits on
     * the shared lock.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        /**
         * The value -1 is what the wait loop polls for; any callback overwrites it with the
         * library's status.
         */
        public int _status = -1; // pending until the callback arrives
        public int _pageNum = -1; // sentinel
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNumber, Bitmap bitmap, Rect cropBox) {
            _status = status;
            _pageNum = pageNumber;
            _cropBox = cropBox;
            _bitmap = bitmap;
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
}
