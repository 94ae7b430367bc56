/*
 * Follows the view model's current folio and that folio's scroll position, and tells the tracker
 * service of each folio opened and each article shown in it. Changing folio unsubscribes from the
 * old folio's scroll signal and subscribes to the new one's. _articleIndex remembers the article
 * last reported, so a scroll that keeps the same article sends nothing. Both entry points are
 * synchronized on the controller, as they share _folio and _articleIndex.
 */
package mx.org.cydemex.gaceta.analytics;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.ScrollPosition;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * Reports the folio being opened and each article the reader moves to in it. Moving to another
 * article, or closing the folio, stops the overlays started in the article left.
 */
@Singleton
public class AnalyticsFolioController {

    /**
     * Lazy, because the tracker service holds this controller.
     */
    private final Lazy<TrackerService> _trackerService;

    /**
     * Folio whose scroll signal this controller is subscribed to; null when none is open.
     */
    private Folio _folio = null;
    /** Index of the article last reported, -1 before the first. */
    private int _articleIndex = -1;

    // Kept in fields: signals hold their handlers weakly.
    private final Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChangedHandler =
            new Signal.Handler<ChangeSignalMessage<Folio>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<Folio> message) {
                    onCurrentFolioChanged(message.getNewValue());
                }
            };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioScrollPositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
                    // The focus index of the new scroll position is the article now in view.
                    onArticleFocused(message.getNewValue().getFocusIndex());
                }
            };

    @Inject
    public AnalyticsFolioController(FolioViewModel folioViewModel, Lazy<TrackerService> trackerService) {
        _trackerService = trackerService;
        folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChangedHandler);
    }

    private synchronized void onCurrentFolioChanged(Folio folio) {
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_folioScrollPositionChangedHandler);
            // Overlays of the folio left are stopped before the new folio is reported.
            _trackerService.get().trackOverlaysStoppedOnLeave();
        }
        _folio = folio;
        // Reset so that the first article of the new folio is reported even at the same index as
        // the last one, e.g. index 0 in both.
        _articleIndex = -1;
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().add(_folioScrollPositionChangedHandler);
            _trackerService.get().trackFolioView(_folio);
            // Reports the article open on arrival; as _articleIndex is -1, no second overlay stop
            // is sent for it.
            onArticleFocused(_folio.getScrollPosition().getFocusIndex());
        }
    }

    private synchronized void onArticleFocused(int articleIndex) {
        List<Article> articles = (_folio != null) ? _folio.getArticles() : null;
        // Skipped: no folio or article list, the same article again, or an index outside the list,
        // e.g. 5 in a folio of 5 articles.
        if (articles == null || articleIndex == _articleIndex || articleIndex < 0 || articleIndex >= articles.size()) {
            return;
        }
        // Only a move away from a reported article stops overlays; the first article of a folio
        // leaves none behind.
        if (_articleIndex >= 0) {
            _trackerService.get().trackOverlaysStoppedOnLeave();
        }
        _articleIndex = articleIndex;
        _trackerService.get().trackArticleView(articles.get(articleIndex));
    }
}
