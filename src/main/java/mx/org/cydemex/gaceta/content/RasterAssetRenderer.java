/*
 * Decodes a raster image asset from its file path into a reference-counted bitmap, using the
 * bitmap factory; the scheduler is passed on to the base renderer.
 */
package mx.org.cydemex.gaceta.content;

import mx.org.cydemex.gaceta.foliomodel.RasterAsset;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset,
                               PrioritizedTaskScheduler<LoadPriority> scheduler,
                               BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * Decodes the whole file at its stored resolution; no sampling or viewport is applied.
     */
    @Override
    public RefCountedBitmap render() {
        // TODO sample the image
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
