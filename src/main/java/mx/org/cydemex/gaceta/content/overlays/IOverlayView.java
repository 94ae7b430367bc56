package mx.org.cydemex.gaceta.content.overlays;

import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.model.Article;

/**
 * The view of one overlay of an article.
 */
public interface IOverlayView extends IContent
{
    /**
     * The folio model of the overlay this view shows.
     */
    Overlay getData();

    Article getArticle();
}
