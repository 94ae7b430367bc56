package mx.org.cydemex.gaceta.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one article in the folio pager. ArticleViewController keeps it for the article's
 * lifetime and swaps its child between the placeholder and the content, which fill it.
 */
public class ArticleView extends FrameLayout {
    /**
     * There is only a code constructor with no AttributeSet, so this view cannot be inflated from
     * XML.
     */
    public ArticleView(Context context) {
        super(context);
    }
}
