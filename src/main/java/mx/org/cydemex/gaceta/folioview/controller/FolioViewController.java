/*
 * Shows an open folio as a horizontal pager and keeps the pager, the folio's scroll position and
 * the articles' loaded content in step. The pager's size report reaches layoutArticles on the UI
 * thread, which fits the page scale, rebuilds the article strip and calls setFocus. setFocus
 * refreshes the window of article controllers and runs the lifecycle pass. A settled scroll writes
 * the folio position with this controller as sender, so the position handler ignores the echo and
 * follows only other senders. Memory-manager invalidations rerun the lifecycle pass, and destroy
 * sets a flag that stops queued work.
 */
package mx.org.cydemex.gaceta.folioview.controller;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.MemoryManager;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.view.ScrollView2D;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.ScrollPosition;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * The view of an open folio: a horizontal pager with one article per view width. Articles within
 * ARTICLE_WINDOW of the focus article have an ArticleViewController (and are parsed if needed);
 * the others have none. The folio's scroll position is kept in step with the pager, and every
 * focus change runs the lifecycle pass that loads, keeps or unloads each article's content
 * within the memory budget.
 */
public class FolioViewController {
    /** Articles on each side of the focus that keep a controller. */
    private static final int ARTICLE_WINDOW = 2;

    /**
     * The application graph fills these injected fields on the constructor's first line, so later
     * constructor steps such as building the back stack manager can use them.
     */
    @Inject
    ViewControllerFactory _viewControllerFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;

    private final Folio _folio;
    private final Context _context;
    private final FolioBackStackManager _backStackManager;
    private final ScrollView2D _pager;
    private final FrameLayout _articleStrip;
    /**
     * Keyed by article index and holding only indices inside the window; TreeMap keeps iteration
     * in index order.
     */
    private final Map<Integer, ArticleViewController> _articleControllers = new TreeMap<Integer, ArticleViewController>();
    /** Articles whose parse was started while they were in the window. */
    private final Set<Article> _parsedArticles = new HashSet<Article>();

    private int _focusIndex;
    /**
     * Zero width means not laid out yet: setFocus only records the index, and onScrollSettled does
     * nothing.
     */
    private int _width = 0;
    private int _height = 0;
    private float _scale = 0f;
    private boolean _destroyed = false;

    public FolioViewController(Folio folio, Context context) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _folio = folio;
        _context = context;
        _backStackManager = new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);

        _pager = new ScrollView2D(context);
        _pager.setListener(_pagerListener);
        _articleStrip = new FrameLayout(context);
        _pager.addView(_articleStrip);

        // Clamps to a valid index: 7 becomes 4 in a five-article folio, and an empty folio gives
        // min(7, -1) = -1, then max(0, -1) = 0.
        _focusIndex = clampIndex(_folio.getScrollPosition().getFocusIndex());

        // Both handlers are removed again in destroy.
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
        _memoryManager.getLifecycleWindowsInvalidatedSignal().add(_lifecycleWindowsInvalidatedHandler);
    }

    public View getView() {
        return _pager;
    }

    public FolioBackStackManager getBackStackManager() {
        return _backStackManager;
    }

    /**
     * The articles are laid out again for the new orientation at the pager's next layout.
     */
    public void onOrientationChanged() {
        // Zeroing the size makes the next layoutArticles rebuild even if the new size equals the
        // old one, and setFocus does not rebuild in the meantime.
        removeAllArticleControllers();
        _width = 0;
        _height = 0;
        _pager.requestLayout();
    }

    public void destroy() {
        // Set first so that runnables already queued for the UI thread return without acting.
        _destroyed = true;
        _folio.getScrollPositionChangedSignal().remove(_folioPositionChangedHandler);
        _memoryManager.getLifecycleWindowsInvalidatedSignal().remove(_lifecycleWindowsInvalidatedHandler);
        removeAllArticleControllers();
    }

    private int clampIndex(int index) {
        return Math.max(0, Math.min(index, _folio.getArticles().size() - 1));
    }

    /**
     * Fits the folio's page into the view (the anchor scale) and builds the articles around the
     * focus. Nothing is rebuilt while the size stays the same.
     */
    private void layoutArticles(int width, int height) {
        // An unchanged size returns early, so repeated layout reports do not tear down and rebuild
        // the articles.
        if (_destroyed || width <= 0 || height <= 0 || (width == _width && height == _height)) {
            return;
        }
        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // The smaller ratio fits the whole page: a 1200x2048 view over a 768x1024 page gives
        // min(1.5625, 2.0) = 1.5625.
        _scale = Math.min((float) width / folioDimensions.width, (float) height / folioDimensions.height);
        _folioViewModel.setCurrentFolioAnchorScale(_scale);
        _width = width;
        _height = height;
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Folio %s laid out at %dx%d, anchor scale %f", _folio.getId(), width, height, _scale);

        removeAllArticleControllers();
        // One view width per article: five articles at 1200 wide make a 6000-pixel strip.
        _articleStrip.setLayoutParams(new FrameLayout.LayoutParams(width * _folio.getArticles().size(), height));
        _pager.setPageSize(width, 0);
        // Positions the pager on the focus article's page before the controllers are built around
        // it.
        _pager.scrollToPosition(_focusIndex * width, 0);
        setFocus(_focusIndex);
    }

    private void setFocus(int focusIndex) {
        // Reads the old focus before _focusIndex is overwritten, so the article being left returns
        // to its default scale.
        if (_focusIndex != focusIndex) {
            ArticleViewController previous = _articleControllers.get(_focusIndex);
            if (previous != null) {
                previous.setArticleScaleToDefault();
            }
        }
        _focusIndex = focusIndex;
        // Before layout only the index is kept; layoutArticles calls setFocus again once a size is
        // known.
        if (_width == 0) {
            return;
        }
        updateArticleWindow();

        for (Map.Entry<Integer, ArticleViewController> entry : _articleControllers.entrySet()) {
            int index = entry.getKey();
            ArticleViewController controller = entry.getValue();
            controller.setDistanceFromFocusArticle(Math.abs(index - _focusIndex), index == _focusIndex);
            // Only the focus article is made visible immediately; the others get just their
            // distance.
            controller.setImmediateVisibility(index == _focusIndex);
        }
        runLifecyclePass();
    }

    /**
     * Drops the controllers of articles that left the window and creates those that entered it,
     * starting the parse of articles whose manifest is not loaded.
     */
    private void updateArticleWindow() {
        List<Article> articles = _folio.getArticles();
        // With ARTICLE_WINDOW 2 and ten articles, focus 1 gives indices 0..3 and focus 9 gives
        // 7..9.
        int first = Math.max(0, _focusIndex - ARTICLE_WINDOW);
        int last = Math.min(articles.size() - 1, _focusIndex + ARTICLE_WINDOW);

        // Iterates a copy of the keys because removeArticleController removes entries from the
        // map.
        for (Integer index : new ArrayList<Integer>(_articleControllers.keySet())) {
            if (index < first || index > last) {
                removeArticleController(index);
            }
        }

        for (int i = first; i <= last; i++) {
            if (_articleControllers.containsKey(i)) {
                continue;
            }
            Article article = articles.get(i);
            ArticleViewController controller = _viewControllerFactory.createArticleViewController(article, i, _context,
                    Math.abs(i - _focusIndex), i == _focusIndex, _scale, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_width, _height);
            // The left margin places article i on its own page of the strip.
            params.leftMargin = i * _width;
            _articleStrip.addView(controller.getView(), params);
            _articleControllers.put(i, controller);

            // Set.add returns false for an article already listed, so a parse starts once per stay
            // in the window; removal clears the entry, so an article that re-enters unparsed is
            // parsed again.
            if (!article.isArticleManifestLoaded() && _parsedArticles.add(article)) {
                try {
                    _operationFactory.createArticleParse(article, _folio.isRightBinding()).start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, e, "Unexpected double start");
                }
            }
        }
    }

    private void removeArticleController(int index) {
        ArticleViewController controller = _articleControllers.remove(index);
        controller.removeContentAndDisableController();
        _articleStrip.removeView(controller.getView());
        // Clearing the entry lets a later return to the window start the parse again.
        _parsedArticles.remove(controller.getArticle());
    }

    private void removeAllArticleControllers() {
        for (Integer index : new ArrayList<Integer>(_articleControllers.keySet())) {
            removeArticleController(index);
        }
    }

    /**
     * Walks outward from the focus article with one window location, nearest first, and gives
     * each article its lifecycle state: IN_VIEW at the focus, NEAR next to it, FAR beyond, and
     * NONE (unloaded) once its content no longer fits the memory budget.
     */
    private void runLifecyclePass() {
        // Without a controller at the focus, for example before layout, there is nothing to anchor
        // the pass.
        ArticleViewController focus = _articleControllers.get(_focusIndex);
        if (focus == null) {
            return;
        }
        // Each window size is reset and recomputed before placement, so slice counts match the
        // current content.
        for (ArticleViewController controller : _articleControllers.values()) {
            controller.onLifecycleUpdateStarting();
            WindowSize windowSize = controller.getWindowSize();
            windowSize.reset();
            controller.updateWindowSize(windowSize);
        }

        // The location carries the memory budget; addMemoryEstimate reports whether the article's
        // estimate still fits in what remains.
        WindowLocation location = new WindowLocation(_memoryManager.getMemoryBudget());
        location.moveTo(0, 0);
        focus.addMemoryEstimate(location);
        focus.setContentLifecycle(location, IContentLifecycle.LifecycleState.IN_VIEW);

        // Slice offsets after the focus start past the focus article's own slices; offsets before
        // it start at zero.
        int slicesAfter = focus.getWindowSize().getVerticalSlices();
        int slicesBefore = 0;
        // The order is distance 1 after, distance 1 before, distance 2 after, distance 2 before,
        // so nearer articles claim the budget first and, at equal distance, the following article
        // goes first.
        for (int distance = 1; distance <= ARTICLE_WINDOW; distance++) {
            for (int direction = 1; direction >= -1; direction -= 2) {
                ArticleViewController controller = _articleControllers.get(_focusIndex + direction * distance);
                if (controller == null) {
                    continue;
                }
                int sliceOffset;
                // With a focus of 3 slices, the next article sits at offset 3 and raises
                // slicesAfter to 5; a previous article of 4 slices first raises slicesBefore to 4
                // and sits at offset -4, ending where the focus begins.
                if (direction > 0) {
                    sliceOffset = slicesAfter;
                    slicesAfter += controller.getWindowSize().getVerticalSlices();
                } else {
                    slicesBefore += controller.getWindowSize().getVerticalSlices();
                    sliceOffset = -slicesBefore;
                }
                location.moveTo(direction, sliceOffset);
                boolean fits = controller.addMemoryEstimate(location);
                // An estimate that does not fit unloads the article whatever its distance.
                IContentLifecycle.LifecycleState state = !fits ? IContentLifecycle.LifecycleState.NONE
                        : distance == 1 ? IContentLifecycle.LifecycleState.NEAR : IContentLifecycle.LifecycleState.FAR;
                controller.setContentLifecycle(location, state);
            }
        }
    }

    private final ScrollView2D.Listener _pagerListener = new ScrollView2D.Listener() {
        @Override
        public void onLaidOut(final int width, final int height) {
            // Skips reports of the current size; other sizes are laid out in a later UI-thread
            // task.
            if (width != _width || height != _height) {
                // Articles are added outside the layout pass that reported the size.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutArticles(width, height);
                    }
                });
            }
        }

        @Override
        public void onScrollSettled(int scrollX, int scrollY) {
            if (_width == 0) {
                return;
            }
            // Rounds to the nearest page: at width 1200, scrollX 1700 gives 1.42, so page 1, and
            // 1900 gives 1.58, so page 2.
            int index = clampIndex(Math.round((float) scrollX / _width));
            if (index != _focusIndex) {
                Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
                // The position's x uses the folio page width, not the view width. Passing this
                // controller as sender lets the change handler skip the echo.
                _folio.setScrollPosition(new ScrollPosition(folioDimensions.width * index, index, index, index),
                        FolioViewController.this, true);
                setFocus(index);
            }
        }
    };

    /**
     * Follows folio position changes made by others (navigation, the table of contents, going
     * back).
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
            // Changes this controller sent itself were already applied in onScrollSettled.
            if (message.getSender() != FolioViewController.this) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_destroyed) {
                            return;
                        }
                        int index = clampIndex(message.getNewValue().getFocusIndex());
                        // Before layout _width is zero, so this scrolls to 0 and setFocus only
                        // records the index for layoutArticles to use.
                        _pager.scrollToPosition(index * _width, 0);
                        setFocus(index);
                    }
                });
            }
        }
    };

    private final Signal.Handler<Void> _lifecycleWindowsInvalidatedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void message) {
            // A dispatch after destroy is ignored.
            if (!_destroyed) {
                runLifecyclePass();
            }
        }
    };
}
