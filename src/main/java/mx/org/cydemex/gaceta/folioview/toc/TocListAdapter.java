/*
 * Filters the folio's articles once, at construction, into a private list and serves positions
 * from that list. Each row is a TocListItemView, reused when the list passes one back.
 */
package mx.org.cydemex.gaceta.folioview.toc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;

/**
 * The folio's articles in order, leaving out those hidden from the table of contents.
 */
public class TocListAdapter extends BaseAdapter {
    private final Context _context;
    private final List<Article> _articles = new ArrayList<Article>();

    public TocListAdapter(Context context, Folio folio) {
        _context = context;
        // Filtering happens only here, so later changes to the folio's articles or their hidden
        // flag are not seen.
        for (Article article : folio.getArticles()) {
            if (!article.isHiddenFromToc()) {
                _articles.add(article);
            }
        }
    }

    @Override
    public int getCount() {
        return _articles.size();
    }

    @Override
    public Article getItem(int position) {
        return _articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; the list never changes after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is a TocListItemView; any other view is replaced by a
        // new row.
        TocListItemView itemView = convertView instanceof TocListItemView
                ? (TocListItemView) convertView : new TocListItemView(_context);
        itemView.setArticle(getItem(position));
        return itemView;
    }
}
