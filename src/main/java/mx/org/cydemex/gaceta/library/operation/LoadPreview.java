/*
 * Requests a folio cover preview at a given orientation and size from the preview provider, with a
 * priority taken from a shared generator. It then blocks the worker until the bitmap is ready. A
 * null bitmap fails the operation. Cancelling the operation also cancels the provider request once
 * it exists. The operation is not state-changing, so it needs no modification key.
 */
package mx.org.cydemex.gaceta.library.operation;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.library.preview.PreviewDescriptor;
import mx.org.cydemex.gaceta.library.preview.PreviewLoadPriority;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;

/**
 * Loads a folio's cover preview at the given size through the preview provider, which keeps it
 * in its caches for the library to show.
 */
public class LoadPreview extends Operation<Void> {

    /**
     * Shared by every LoadPreview instance, so each request takes the next value from one common
     * generator tied to the IN_VIEW reason.
     */
    private static final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator =
            new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    private final Folio _folio;
    private final Orientation _orientation;
    private final int _width;
    private final int _height;
    /**
     * The worker thread writes this field and cancel reads it from another thread, which is why it
     * is volatile.
     */
    private volatile FolioPreviewProvider.RequestFuture _future = null;

    protected LoadPreview(Folio folio, Orientation orientation, int width, int height) {
        super(false);
        _folio = folio;
        _orientation = orientation;
        _width = width;
        _height = height;
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        FolioPreviewProvider.RequestFuture future = _folioPreviewProvider.getPreviewFuture(
                new PreviewDescriptor(_folio, _orientation, new Dimension(_width, _height)), _priorityGenerator.next());
        // The future is published before it is submitted. A cancel that arrives after this line
        // can reach it, while an earlier cancel finds null and relies on the check below.
        _future = future;
        _folioPreviewProvider.submit(future);
        // Throws when a cancel arrived before or during the submit, before the worker blocks on
        // get.
        checkForInterruption();

        RefCountedBitmap bitmap = future.get();
        if (bitmap == null) {
            // A missing bitmap makes the run end FAILED. The message carries the folio id and the
            // requested size, for example 300x400.
            throw new IllegalStateException("No preview of " + _folio.getId() + " at " + _width + "x" + _height);
        }
    }

    @Override
    public boolean cancel() {
        // The request is touched only if the operation itself accepted the cancel. A completed,
        // already cancelled or terminally failed operation returns false and leaves the request
        // alone.
        if (super.cancel()) {
            FolioPreviewProvider.RequestFuture future = _future;
            if (future != null) {
                future.cancel(false);
            }
            return true;
        }
        return false;
    }
}
