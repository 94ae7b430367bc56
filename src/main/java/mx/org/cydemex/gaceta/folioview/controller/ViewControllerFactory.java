/*
 * Builds the reading screen's controllers by passing each argument unchanged to the matching
 * constructor. Callers that hold this singleton get new controllers without calling the
 * constructors themselves.
 */
package mx.org.cydemex.gaceta.folioview.controller;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;

/**
 * Creates the reading screen's controllers; each one injects itself.
 */
@Singleton
public class ViewControllerFactory {

    @Inject
    public ViewControllerFactory() {
    }

    public FolioViewController createFolioViewController(Folio folio, Context context) {
        return new FolioViewController(folio, context);
    }

    public ArticleViewController createArticleViewController(Article article, int index, Context context,
            int distanceFromFocusArticle, boolean visibleToUser, float scale,
            Dimension scaleHtmlArticlesToFillDimension) {
        return new ArticleViewController(article, index, context, distanceFromFocusArticle, visibleToUser,
                scale, scaleHtmlArticlesToFillDimension);
    }

    /**
     * Unlike createArticleViewController, this takes a cached ArticleDescriptor in place of an
     * index. The other arguments go to the constructor in the same order.
     */
    public ArticleContentViewController createArticleContentController(Article article,
            ArticleDescriptor cachedArticle, Context context, int distanceFromFocusArticle,
            boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
        return new ArticleContentViewController(article, cachedArticle, context, distanceFromFocusArticle,
                visibleToUser, scale, scaleHtmlArticlesToFillDimension);
    }
}
