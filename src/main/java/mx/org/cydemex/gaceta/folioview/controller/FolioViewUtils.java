package mx.org.cydemex.gaceta.folioview.controller;

import android.graphics.Rect;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.utils.DeviceUtils;

/**
 * Reads the folio and article data that applies to the current orientation. "Current" always
 * means the orientation FolioViewModel holds (the device's when none is set yet).
 */
@Singleton
public class FolioViewUtils {
    /**
     * The static methods below read these fields, so they must be injected before any getter is
     * called.
     */
    @Inject
    static FolioViewModel _folioViewModel;
    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils() {
    }

    private static boolean isPortrait() {
        Orientation orientation = _folioViewModel.getCurrentOrientation();
        if (orientation == null) {
            orientation = _deviceUtils.getCurrentOrientation();
        }
        // Any orientation other than LANDSCAPE, including an unknown one, counts as portrait.
        return orientation != Orientation.LANDSCAPE;
    }

    /**
     * The article's layout policy for the current orientation. Before the manifest is loaded it
     * comes from the cached descriptor, if one is given; otherwise null.
     */
    public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor cachedArticle) {
        if (article.isArticleManifestLoaded()) {
            // A loaded manifest always takes precedence over the cached descriptor.
            return isPortrait() ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
        } else if (cachedArticle != null) {
            return isPortrait() ? cachedArticle.portraitLayoutPolicy : cachedArticle.landscapeLayoutPolicy;
        }
        return null;
    }

    /**
     * The article's tiles for the current orientation. Before the manifest is loaded they come
     * from the cached descriptor, if one is given. null means the article cannot be displayed yet.
     */
    public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor cachedArticle) {
        if (article.isArticleManifestLoaded()) {
            // The returned list is used as given; an empty list is not turned into null.
            return isPortrait() ? article.getPortraitTiles() : article.getLandscapeTiles();
        } else if (cachedArticle != null) {
            return isPortrait() ? cachedArticle.portraitTiles : cachedArticle.landscapeTiles;
        }
        return null;
    }

    /**
     * The folio's page size for the current orientation: (narrow, wide) in portrait and
     * (wide, narrow) in landscape. A folio without target dimensions uses the display space.
     */
    public Dimension getCurrentFolioDimensions(Folio folio) {
        TargetDimension target = folio.getTargetDimensions();
        if (target == null) {
            return isPortrait() ? _deviceUtils.getPortraitDisplaySpace() : _deviceUtils.getLandscapeDisplaySpace();
        }
        // For example, narrow 768 and wide 1024 give 768x1024 in portrait and 1024x768 in
        // landscape.
        return isPortrait() ? new Dimension(target.narrowDimension, target.wideDimension)
                : new Dimension(target.wideDimension, target.narrowDimension);
    }

    /**
     * The overlay's bounds in article space for the current orientation; null when the overlay
     * is absent in it.
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        return isPortrait() ? overlay.portraitBounds : overlay.landscapeBounds;
    }

    public boolean isCurrentArticleSmoothscrolling(Article article) {
        return isPortrait() ? article.isPortraitSmoothScrolling() : article.isLandscapeSmoothScrolling();
    }
}
