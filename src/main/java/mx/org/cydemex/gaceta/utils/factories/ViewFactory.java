package mx.org.cydemex.gaceta.utils.factories;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.folioview.view.ArticleView;

/**
 * Creates views behind an injectable object, so controllers can be tested with a substitute.
 */
@Singleton
public class ViewFactory {

    @Inject
    public ViewFactory() {
    }

    public ArticleView createArticleView(Context context) {
        // A new, unattached view on every call. The caller adds it to a hierarchy.
        return new ArticleView(context);
    }
}
