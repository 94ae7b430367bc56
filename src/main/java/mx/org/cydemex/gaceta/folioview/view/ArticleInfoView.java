/*
 * setArticle rebuilds all children in code, while the thumbnail bitmap is handled on its own.
 * setDistanceFromFocusArticle decodes or frees the bitmap, and removeContent frees it and empties
 * the view. A thumbnail can load only between setArticle, which creates the image view, and
 * removeContent, which drops it.
 */
package mx.org.cydemex.gaceta.folioview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.model.Article;

/**
 * The placeholder shown for an article until its content can be displayed: the article's title,
 * description and, while it is near the focus, its table-of-contents thumbnail, above a
 * progress indicator. Inflated from R.layout.main_article_info_view.
 */
public class ArticleInfoView extends LinearLayout {
    /**
     * loadThumbnail reads all three fields before decoding: it needs an article and an image view,
     * and it needs no bitmap already held.
     */
    private Article _article = null;
    private ImageView _thumbnailView = null;
    private Bitmap _thumbnail = null;

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setArticle(Article article) {
        _article = article;
        // Clearing first lets setArticle run again on the same view without stacking a second set
        // of children.
        removeAllViews();

        _thumbnailView = new ImageView(getContext());
        addView(_thumbnailView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(getContext());
        title.setText(article.getTitle());
        title.setTextSize(24);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView description = new TextView(getContext());
        description.setText(article.getDescription());
        description.setTextColor(Color.DKGRAY);
        description.setGravity(Gravity.CENTER);
        addView(description, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ProgressBar progress = new ProgressBar(getContext());
        progress.setIndeterminate(true);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The thumbnail is loaded while the article is at most one away from the focus, and dropped
     * when it is farther.
     */
    public void setDistanceFromFocusArticle(int distance) {
        // Example: distances 0 and 1 load the thumbnail and 2 frees it. A negative distance also
        // loads it.
        if (distance <= 1) {
            loadThumbnail();
        } else {
            releaseThumbnail();
        }
    }

    /**
     * Frees the thumbnail and removes the children.
     */
    public void removeContent() {
        // The bitmap is freed before the children go, while _thumbnailView still points at the
        // view showing it.
        releaseThumbnail();
        removeAllViews();
        _thumbnailView = null;
    }

    private void loadThumbnail() {
        // Returning when a bitmap is held means repeated calls at distance 0 or 1 decode only
        // once. The view and article checks skip loading before setArticle and after
        // removeContent.
        if (_thumbnail != null || _thumbnailView == null || _article == null) {
            return;
        }
        Uri thumbnail = _article.getTocThumbnail();
        if (thumbnail != null && thumbnail.getPath() != null) {
            _thumbnail = android.graphics.BitmapFactory.decodeFile(thumbnail.getPath());
            // A failed decode is logged, and the view is then given null, so no image shows.
            if (_thumbnail == null) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "No TOC thumbnail at %s", thumbnail);
            }
            _thumbnailView.setImageBitmap(_thumbnail);
        }
    }

    private void releaseThumbnail() {
        if (_thumbnailView != null) {
            // The view drops its reference before recycle, so it is never left drawing a recycled
            // bitmap.
            _thumbnailView.setImageBitmap(null);
        }
        if (_thumbnail != null) {
            _thumbnail.recycle();
            _thumbnail = null;
        }
    }
}
