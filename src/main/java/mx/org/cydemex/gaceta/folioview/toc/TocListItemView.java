/*
 * Builds one horizontal row in code: a wrap-sized thumbnail, then a title that takes the remaining
 * width. A reused row is refilled by calling setArticle again.
 */
package mx.org.cydemex.gaceta.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.org.cydemex.gaceta.model.Article;

/**
 * One row of the table of contents: the article's thumbnail and title.
 */
public class TocListItemView extends LinearLayout {
    private final ImageView _thumbnailView;
    private final TextView _titleView;

    public TocListItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        _thumbnailView = new ImageView(context);
        addView(_thumbnailView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _titleView = new TextView(context);
        _titleView.setTextColor(Color.BLACK);
        _titleView.setTextSize(18);
        // A width of 0 with weight 1 lets the title fill whatever space the thumbnail leaves.
        addView(_titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setArticle(Article article) {
        _titleView.setText(article.getTitle());
        Uri thumbnail = article.getTocThumbnail();
        // The thumbnail is decoded from its file path on every call, on the calling thread.
        // Without a URI or path, or when decoding fails, the bitmap is null and the image is
        // cleared, so a reused row shows no stale thumbnail.
        Bitmap bitmap = thumbnail != null && thumbnail.getPath() != null
                ? android.graphics.BitmapFactory.decodeFile(thumbnail.getPath()) : null;
        _thumbnailView.setImageBitmap(bitmap);
    }
}
