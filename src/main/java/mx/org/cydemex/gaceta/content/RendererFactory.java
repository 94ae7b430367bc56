package mx.org.cydemex.gaceta.content;

import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.foliomodel.RasterAsset;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.pdf.PdfLibrary;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.PrioritizedTaskScheduler;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * A single instance shares one PDF queue and one raster queue across all renderers.
 */
@Singleton
public class RendererFactory {

    private final BackgroundExecutor _executor;

    /**
     * {@link PrioritizedTaskScheduler} instances allow tasks to be ordered and
     * run based on the priority requested.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    /**
     * Constructor
     *
     * @param executor
     *          The shared {@link BackgroundExecutor}
     */
    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // Each scheduler is given a value of 1, and PDF and raster work go through separate
        // schedulers. A slow PDF page therefore does not queue ahead of raster decodes.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Get a {@link AbstractRenderer} for the given {@link Asset}
     *
     * @param asset
     *           The asset to render; must be a {@link PdfAsset} or a {@link RasterAsset}
     *
     * @return {@link AbstractRenderer} that can render the given Asset
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer = null;

        if (asset instanceof PdfAsset) {
            renderer =
                    new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer =
                    new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset reaches this branch and fails with NullPointerException on getClass().
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }
    
    /**
     * Get a {@link AbstractRenderer} for the given {@link PdfAsset}, with the
     * given viewport scalability.
     *
     * @param asset
     *           The PDF asset to render
     *
     * @return {@link PdfAssetRenderer} that can render the given PdfAsset
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean isTextSelectable, boolean isViewportScalable) {

        AbstractRenderer pdfRenderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager, isViewportScalable, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);

        pdfRenderer.setContentDeclaredSize(asset.size);

        return pdfRenderer;
    }

    public void releaseResources() {
        // Cancel all the Futures from both the PDF, and Raster prioritizedTaskSchedulers.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // Create the listenable future/task that will be used to release all PDF
        // resources on the background executor.
        ListenableFutureTask releasePdfResourcesFutureTask = ListenableFutureTask.create(
                newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));

        // Schedule this Callable on the PrioritizedTaskScheduler for PDF items.
        _pdfScheduler.schedule(releasePdfResourcesFutureTask, null);
    }

    /**
     * Create and return a Callable that will release resources held by the
     * PDF Library.
     *
     * @param pdfLib
     *      The PdfLibrary object that resources will be released for once the
     *      Callable is executed.
     *
     * @return
     *      The newly created callable for running a PdfLibrary.releaseResources()
     *      task.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            /**
             * Releases resources reserved by the PdfLibrary.
             *
             * @return True once the resources have been released.
             */
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();

                return true;
            }
        };
    }

}
