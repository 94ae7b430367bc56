/*
 * A white list over a TocListAdapter. Choosing a row asks the injected NavigationController to
 * handle a navto URI for that article, then tells the optional listener.
 */
package mx.org.cydemex.gaceta.folioview.toc;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;

/**
 * The table of contents of a folio: its articles, and a tap goes to the chosen one as a navto
 * link does.
 */
public class TocListView extends ListView {
    @Inject
    NavigationController _navigationController;

    public interface OnArticleChosenListener {
        void onArticleChosen();
    }

    private OnArticleChosenListener _listener = null;

    public TocListView(Context context, Folio folio) {
        super(context);
        // Injection runs in the constructor, before any click can arrive, so _navigationController
        // is set by the time a row is tapped.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setBackgroundColor(Color.WHITE);

        final TocListAdapter adapter = new TocListAdapter(context, folio);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Article article = adapter.getItem(position);
                _navigationController.handleNavToUri(Uri.parse("navto://" + article.getId()));
                // Navigation comes before the listener is told; with no listener set, only
                // navigation happens.
                if (_listener != null) {
                    _listener.onArticleChosen();
                }
            }
        });
    }

    /**
     * Only one listener is kept, and null removes it.
     */
    public void setOnArticleChosenListener(OnArticleChosenListener listener) {
        _listener = listener;
    }
}
