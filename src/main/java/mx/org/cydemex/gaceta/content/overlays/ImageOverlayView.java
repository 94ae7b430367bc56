/*
 * One layer of an image overlay: an AssetView that also reports its overlay and article. For a PDF
 * asset it sets up the renderer so the page is fitted into the overlay's bounds for the current
 * orientation, with landscape bounds used for any orientation other than portrait.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import mx.org.cydemex.gaceta.content.AbstractRenderer;
import mx.org.cydemex.gaceta.content.AssetView;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.ImageOverlay;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.foliomodel.ScalingBehavior;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * One layer of an image overlay: the asset drawn into the overlay's bounds.
 */
public class ImageOverlayView extends AssetView implements IOverlayView
{
    private final Article _article;
    private final ImageOverlay _overlay;

    /**
     * @param allowMemoryCaching whether the drawn bitmap may be kept when the overlay is unloaded
     */
    public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset,
            Orientation orientation, AbstractRenderer renderer, LoadPriority.ContentType contentType,
            SignalFactory signalFactory, boolean allowMemoryCaching)
    {
        super(context, asset, renderer, contentType, signalFactory);
        _article = article;
        _overlay = overlay;
        // Assigned after the super constructor has run. The field is inherited from AssetView.
        _keepBitmapOnUnload = allowMemoryCaching;

        if (asset instanceof PdfAsset)
        {
            // A PDF page is fitted into the overlay's frame.
            final Rect bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
            // If the orientation has no bounds, the window size is left as it was, but FIT is
            // still set below.
            if (bounds != null)
            {
                // For example, bounds 300 pixels wide and 200 high give the renderer a 300 x 200
                // window.
                renderer.setWindowSize(new Dimension(bounds.width(), bounds.height()));
            }
            renderer.setScalingBehavior(ScalingBehavior.FIT);
        }
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }
}
