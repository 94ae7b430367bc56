package mx.org.cydemex.gaceta.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.InAppBrowserActivity;
import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.library.FolioOpenController;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.ScrollPosition;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * Moves the reading position of the open folio, and follows the links of its content: navto:
 * goes to an article (and page or named anchor) of this folio, goto: opens another folio of the
 * library, and other links open in the in-app browser or outside the app. Positions are set with
 * this controller as the sender, so the folio's back stack records them.
 */
@Singleton
public class NavigationController {
    /** Where an article's position is set to. */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    Context _context;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    FolioOpenController _folioOpenController;

    @Inject
    public NavigationController() {
    }

    /**
     * Puts the article at its first page, or at its last page for the current orientation. The
     * last page is known only once the article's tiles are; until then the position is kept.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        if (boundary == ArticleBoundary.FIRST) {
            article.setScrollPosition(ScrollPosition.BEGINNING, this, true);
        } else {
            // A null descriptor means only a loaded manifest can supply the tiles here.
            List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
            if (tiles == null || tiles.isEmpty()) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Article %s has no tiles yet; its last page is not known", article.getId());
                return;
            }
            // One tile per page. For example, 5 tiles give page 4, and a folio width of 768 gives
            // x = 3072.
            int last = tiles.size() - 1;
            Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
            article.setScrollPosition(new ScrollPosition(folioDimensions.width * last, last, last, last), this, true);
        }
    }

    /**
     * navto://articleId[#page|#anchor]: shows that article of the open folio, at the zero-based
     * page given by a numeric fragment, or at the named anchor given by any other fragment.
     */
    public void handleNavToUri(final Uri uri) {
        // Positions and signals are changed on the UI thread only, whatever thread the link came
        // from.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigateTo(uri);
            }
        });
    }

    private void navigateTo(Uri uri) {
        Folio folio = _folioViewModel.getCurrentFolio();
        String articleId = getTargetName(uri);
        if (folio == null || articleId == null) {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "Cannot navigate to %s: no open folio or no article", uri);
            return;
        }

        List<Article> articles = folio.getArticles();
        // If ids repeat, the first matching article is used.
        int index = -1;
        for (int i = 0; i < articles.size(); i++) {
            if (articleId.equals(articles.get(i).getId())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "Cannot navigate to %s: no article %s in folio %s", uri, articleId, folio.getId());
            return;
        }

        Article article = articles.get(index);
        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(folio);
        String fragment = uri.getFragment();
        if (fragment != null && fragment.length() > 0) {
            try {
                // A negative page becomes 0; a page past the article's end is passed on as is.
                // Text such as "2a", or a number too large for an int, fails the parse and is
                // taken as an anchor name.
                int page = Math.max(0, Integer.parseInt(fragment));
                // For example, page 2 in a 768-wide folio gives x = 1536.
                article.setScrollPosition(new ScrollPosition(folioDimensions.width * page, page, page, page), this, true);
            } catch (NumberFormatException e) {
                // A named anchor is taken by the article's HTML content when it is built.
                article.setNamedAnchor(fragment);
            }
        }
        // The article position is set first, so the back stack saves it with the folio position.
        folio.setScrollPosition(new ScrollPosition(folioDimensions.width * index, index, index, index), this, true);
    }

    /**
     * goto://folioId[/...]: opens that folio when the library has it and it is not the open one;
     * otherwise the link is followed as navto.
     */
    public void handleGoToUri(Uri uri) {
        String folioId = getTargetName(uri);
        Folio current = _folioViewModel.getCurrentFolio();
        // A link to the open folio, or one without a target, falls through to navto with the same
        // URI.
        if (folioId != null && (current == null || !folioId.equals(current.getId()))) {
            for (Folio folio : _libraryModel.getFolios().values()) {
                if (folioId.equals(folio.getId())) {
                    if (folio.isViewable()) {
                        _folioOpenController.openFolio(folio);
                    } else {
                        DpsLog.w(DpsLogCategory.HYPERLINKS, "Folio %s of %s is not viewable", folioId, uri);
                    }
                    // Any folio with a matching id ends the search, viewable or not, so a
                    // non-viewable folio is never followed as navto.
                    return;
                }
            }
        }
        handleNavToUri(uri);
    }

    /**
     * Opens the link in the in-app browser, or outside the app. May be called from any thread.
     */
    public void handleUri(final Uri uri, final boolean openInApp) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (openInApp) {
                    Activity activity = MainApplication.getCurrentActivity();
                    Context context = activity != null ? activity : _context;
                    Intent intent = new Intent(context, InAppBrowserActivity.class);
                    intent.putExtra("url", uri.toString());
                    // Starting an activity from a non-activity context requires a new task.
                    if (activity == null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } else {
                    _externalIntentHandler.handleUri(uri);
                }
            }
        });
    }

    /** The host of the link, or its first path segment when it has no host. */
    private static String getTargetName(Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0) {
            List<String> segments = uri.getPathSegments();
            name = segments.isEmpty() ? null : segments.get(0);
        }
        return name;
    }
}
