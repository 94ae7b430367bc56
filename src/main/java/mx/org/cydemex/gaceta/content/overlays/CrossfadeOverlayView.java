/*
 * Joins a crossfade view with the image overlay and article it shows, so it can stand wherever an
 * overlay view is expected. The fading itself is done by CrossfadeView.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;

import mx.org.cydemex.gaceta.content.AssetView;
import mx.org.cydemex.gaceta.content.CrossfadeView;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.foliomodel.ImageOverlay;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * An image overlay whose full-resolution layer fades in over its thumbnail, with a zoom layer on
 * top for PDF images.
 */
public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView
{
    private final Article _article;
    private final ImageOverlay _overlay;

    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType,
            ImageOverlayView thumbnail, IOverlayView fullRes, ImageOverlayView trimmed,
            SignalFactory signalFactory, Article article, ImageOverlay overlay, int crossfadeDuration)
    {
        // fullRes must be an AssetView at run time, or this cast throws ClassCastException. The
        // thumbnail and trimmed layers are passed through as they are.
        super(context, contentType, thumbnail, (AssetView) fullRes, trimmed, signalFactory, crossfadeDuration);
        _article = article;
        _overlay = overlay;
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
