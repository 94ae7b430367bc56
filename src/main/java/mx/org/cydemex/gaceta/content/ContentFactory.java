/*
 * Builds the view object (IContent) that displays one folio tile, choosing how to build it from
 * the runtime type of the tile's content asset. Raster and PDF content become a CrossfadeView: an
 * optional background made from the tile's raster browse thumbnail sits under a foreground view,
 * and PDFs add a third, viewport layer. HTML content becomes a single HtmlAssetView. Renderers
 * come from the injected RendererFactory, and every view receives the same injected SignalFactory.
 * Dependencies are injected into fields after the no-argument constructor runs, so contentForTile
 * needs injection to have finished first.
 */
package mx.org.cydemex.gaceta.content;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.HtmlAsset;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.foliomodel.RasterAsset;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;

@Singleton
public class ContentFactory
{
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    PdfManager _pdfManager;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * The constructor does nothing, so every field stays null until the injector fills it.
     */
    @Inject
    public ContentFactory()
    {
    }

    /**
     * Returns null when the tile is null, and also when its content is none of the three handled
     * asset types, so callers must accept a null result. A browse thumbnail that is not a
     * RasterAsset is treated like a missing one, and the background layer is skipped.
     */
    public IContent contentForTile(Article article, Tile tile, Context context)
    {
        IContent result = null;
        if (tile != null)
        {
            final RasterAsset browseAsset = tile.browseThumbnail instanceof RasterAsset
                    ? (RasterAsset)tile.browseThumbnail : null;

            if (tile.content instanceof RasterAsset)
            {
                result = contentForRasterAsset(article, (RasterAsset)tile.content, browseAsset, context);
            }
            else if (tile.content instanceof PdfAsset)
            {
                result = contentForPdfAsset(article, (PdfAsset)tile.content, browseAsset, context);
            }
            else if (tile.content instanceof HtmlAsset)
            {
                result = contentForHtmlAsset(article, (HtmlAsset)tile.content, browseAsset, context);
            }
        }
        return result;
    }

    /**
     * The background loads with TILE_BACKGROUND priority and the foreground with TILE_FOREGROUND.
     * Raster tiles pass null for the CrossfadeView's third layer, the slot the PDF path fills with
     * a viewport view.
     */
    private CrossfadeView contentForRasterAsset(Article article, RasterAsset asset, RasterAsset browseAsset, Context context)
    {
        final AssetView background = browseAsset == null ? null : new AssetView(context,
                browseAsset,
                _rendererFactory.rendererForAsset(article, browseAsset),
                LoadPriority.ContentType.TILE_BACKGROUND,
                _signalFactory);
        final AssetView foreground = new AssetView(context,
                asset,
                _rendererFactory.rendererForAsset(article, asset),
                LoadPriority.ContentType.TILE_FOREGROUND,
                _signalFactory);
        return new CrossfadeView(context,
                LoadPriority.ContentType.TILE_BACKGROUND,
                background,
                foreground,
                null,
                _signalFactory,
                -1);
    }

    /**
     * Builds three layers, two of them from the same PDF asset. The foreground and viewport
     * renderers differ only in the last boolean passed to rendererForPdfAsset, and each layer gets
     * its own load priority.
     */
    private CrossfadeView contentForPdfAsset(Article article, PdfAsset asset, RasterAsset browseAsset, Context context)
    {
        // As on the raster path, a tile with no raster browse thumbnail gets a null background.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(), browseAsset == null ? null : browseAsset.uri);
        final AssetView background = browseAsset == null ? null : new AssetView(context,
                                                   browseAsset,
                                                   _rendererFactory.rendererForAsset(article, browseAsset),
                                                   LoadPriority.ContentType.TILE_BACKGROUND,
                                                   _signalFactory);
        final AssetView foreground = new AssetView(context,
                                                   asset,
                                                   _rendererFactory.rendererForPdfAsset(article, asset, false, false),
                                                   LoadPriority.ContentType.TILE_FOREGROUND,
                                                   _signalFactory);
        // The viewport layer loads with TILE_VIEWPORT priority and goes into the CrossfadeView
        // slot that the raster path leaves null.
        final AssetView viewport = new AssetView(context,
                                                 asset,
                                                 _rendererFactory.rendererForPdfAsset(article, asset, false, true),
                                                 LoadPriority.ContentType.TILE_VIEWPORT,
                                                 _signalFactory);
        return new CrossfadeView(context,
                             LoadPriority.ContentType.TILE_BACKGROUND,
                             background,
                             foreground,
                             viewport,
                             _signalFactory,
                             -1);
    }

    /**
     * HTML tiles get no crossfade and no background layer; they become one view loaded with
     * TILE_FOREGROUND priority.
     */
    private IContent contentForHtmlAsset(Article article, HtmlAsset asset, RasterAsset browseAsset, Context context)
    {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        // Unlike the raster and PDF views, this view also receives the article's named anchor, its
        // trusted-content flag and the activity lifecycle service.
        return new HtmlAssetView(context,
                                 asset,
                                 LoadPriority.ContentType.TILE_FOREGROUND,
                                 article.getAndResetNamedAnchor(),
                                 article.isTrustedContent(),
                                 _signalFactory,
                                 _activityLifecycleService);
    }
}
