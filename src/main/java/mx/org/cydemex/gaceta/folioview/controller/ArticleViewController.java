package mx.org.cydemex.gaceta.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.content.MemoryManager;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.folioview.cache.ArticleCacheUtilities;
import mx.org.cydemex.gaceta.folioview.view.ArticleInfoView;
import mx.org.cydemex.gaceta.folioview.view.ArticleView;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.model.ScrollPosition;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;
import mx.org.cydemex.gaceta.utils.factories.ViewFactory;

/**
 * A controller class that is responsible for managing the view presentation of
 * an article object in a folio.
 */
public class ArticleViewController {
    /**
     * Injected members
     */
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ArticleCacheUtilities _articleCacheUtilities;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    NavigationController _navController;

    /**
     * Member variables
     */
    /** The article model object being displayed */
    private Article _article = null;
    /** The position of this article in the parent Folio */
    private int _index = -1;
    /** Cached article for displaying the view before the manifest is loaded */
    private ArticleDescriptor _cachedArticle = null;
    /** Context in which articles will be shown */
    private Context _context = null;
    /** Controller for displaying the content of the full article */
    private ArticleContentViewController _contentController = null;
    /** Distance from the center of focus of the Folio */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private ArticleInfoView _articleInfoView;
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    private WindowSize _windowSize = new WindowSize();
    private float _scale = 1f;

    /** The view containing the contents of the page */
    private final ArticleView _articleView;

    ArticleViewController(Article article, int index, Context viewContext,
            int distanceFromFocusArticle, boolean visibleToUser, float scale,
            Dimension scaleHtmlArticlesToFillDimension) {

        // Fails fast, since every later step dereferences the article and the context.
        if(article == null || viewContext == null)
            throw new IllegalArgumentException("Article and Context must not be null");

        // Field injection must run before anything below, because the view factory and the cache
        // utilities are used within this constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = viewContext;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        // The article view is created once and kept for the controller's lifetime; only its
        // children are swapped between the placeholder and the content.
        _articleView = _viewFactory.createArticleView(_context);

        initContentViews();
    }

    /**
     * Sets up the initial views of the article.
     * If a cached article descriptor was found, then instead of waiting for
     * the manifest to load, the content is displayed from the cached data.
     * Otherwise a placeholder info view is shown until the manifest is loaded.
     */
    private void initContentViews() {
        _cachedArticle = null;

        // If the manifest is not loaded yet, try to use the cached article data
        // so the content can be displayed right away.
        boolean manifestLoaded = _article.isArticleManifestLoaded();
        // Cached descriptor data is read only when the manifest is not loaded; null means nothing
        // usable was cached.
        if(!manifestLoaded) {
            _cachedArticle = _articleCacheUtilities.readCachedArticleData(_article.getRoot());
        }

        if(manifestLoaded || _cachedArticle != null)
            displayArticleContent();

        // Resolve the initial position of the views based on the article and folio models.
        ScrollPosition articlePosition = _article.getScrollPosition();
        // A right-bound folio starting at the beginning is moved to the matching article boundary
        // before any handler can react.
        if(ScrollPosition.BEGINNING.equals(articlePosition)) {
            if(_article.getFolio().isRightBinding()) {
                resetRightBindingPositionToBeginning();
            }
        }

        // Setup the change signal handler
        // This is for when the manifest becomes loaded and the content
        // needs to be updated
        addSignalHandlers();

        // The manifest finished loading before the handler was attached.
        // Drop the cached data and display the full article.
        if(!manifestLoaded && _article.isArticleManifestLoaded()) {
            _cachedArticle = null;
            displayArticleContent();
        }

        // Synchronized with the child swap in displayArticleContent, so the placeholder is never
        // added after the content view replaced it, nor the other way round.
        synchronized(this) {
            // Show article placeholder, if there is no contents of the article.
            if(!_article.isArticleManifestLoaded() && _contentController == null) {
                LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.main_article_info_view, null);
                _articleInfoView.setArticle(_article);

                _articleView.addView(_articleInfoView);
            }
        }
    }

    /**
     * Add a signal handler for changes to the status of the article
     * object's loading status
     */
    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }

    /**
     * Remove any article-related signal handlers
     */
    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Set the start article position to the beginning or the end of the
     * article based on the current layout policy
     */
    private void resetRightBindingPositionToBeginning() {
        // Right-bound horizontal articles start at their last page, because reading runs from the
        // end; every other case starts at the first page.
        _navController.setArticlePosition(
                _article,
                _article.getFolio().isRightBinding()
                        && _folioViewUtils.getCurrentArticleLayoutPolicy(
                                _article, _cachedArticle) == LayoutType.HORIZONTAL ?
                                        NavigationController.ArticleBoundary.LAST :
                                        NavigationController.ArticleBoundary.FIRST);
    }

    /**
     * Display the content of the article, if not already displayed.
     * If the content is currently displayed, then the content
     * is updated for the current folio/article state
     */
    void displayArticleContent() {
        // Once a content controller exists it is reused and only updated; a second controller is
        // never created for the same article.
        if(_contentController != null) {
            // Content already displayed, try to update it
            _contentController.updateContent();

            // Forget about cached information if real article model is parsed.
            if(_article.isArticleManifestLoaded()) {
                _cachedArticle = null;
            }
        } else {
            // If the content is not displayed, attempt to display it
            // if the article is currently displayable
            if(_folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle) != null) {
                // Remove children from the article view
                synchronized(this) {
                    // The placeholder is torn down only if it exists, so calling this again after
                    // content is shown never clears the content view.
                    if(_articleInfoView != null) {
                        _articleView.removeAllViews();

                        _articleInfoView.removeContent();
                        _articleInfoView = null;
                    }

                    // The cached descriptor is passed on so content can render before the manifest
                    // is parsed; it is null once the manifest is loaded.
                    _contentController =
                            _controllerFactory.createArticleContentController(
                                    _article,
                                    _cachedArticle,
                                    _context,
                                    _distanceFromFocusArticle,
                                    _visibleToUser,
                                    _scale,
                                    _scaleHtmlArticlesToFillDimension);
                    _articleView.addView(_contentController.getView());
                }
            }
        }
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * Remove signal handlers that will trigger view update and
     * remove the content of _contentController if it exists.
     */
    public void removeContentAndDisableController() {
        // Handlers are removed first, so a manifest-loaded signal cannot recreate content while it
        // is being removed.
        removeSignalHandlers();

        if(_contentController != null)
            _contentController.removeContentAndDisableController();
    }

    /**
     * Reverses removeContentAndDisableController: handlers are reattached, then content is
     * displayed or updated in case the manifest loaded while disabled.
     */
    public void enableController() {
        addSignalHandlers();
        displayArticleContent();

        if(_contentController != null)
            _contentController.enableController();
    }

    /**
     * Sets the distance the article is from the current center of focus of
     * the Folio. This will be used to determine when to perform article
     * initialization and deinitialization
     */
    void setDistanceFromFocusArticle(int distance, boolean isVisible) {
        // The values are stored even without a controller, so content created later starts with
        // the current distance and visibility.
        _distanceFromFocusArticle = distance;
        _visibleToUser = isVisible;

        // If the content is displaying, set it
        if(_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distance, isVisible);
        }
        else if(_articleInfoView != null)
            _articleInfoView.setDistanceFromFocusArticle(distance);
    }

    void setImmediateVisibility(boolean isVisible) {
        // Forwards only actual changes, so repeated calls with the same value are ignored.
        if(_visibleToUser != isVisible) {
            _visibleToUser = isVisible;

            // If the content is displaying, set it
            if(_contentController != null) {
                _contentController.setImmediateVisibility(isVisible);
            }
        }
    }

    int getIndex() {
        return _index;
    }

    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    void updateWindowSize(WindowSize windowSize) {
        // Without content the article still consumes one vertical slice, keeping later articles'
        // window positions consistent.
        if (_contentController == null) {
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // With no content there is nothing to estimate, so it reports true.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, lifecycleState);
        }
    }

    public void setArticleScaleToDefault() {
        if(_contentController != null)
            _contentController.setContentScaleToDefault();
    }

    /**
     * Getters
     */
    public View getView() {
        return _articleView;
    }

    /**
     * A signal handler to respond to article property changes; in particular
     * the isArticleManifestLoaded property
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> message) {
            // Display the content once the article has been loaded
            for(final PropertyChange<Article> change : message) {
                // Only the manifest-loaded property matters; other property changes are ignored.
                if(!change.getPropertyName().equals("isArticleManifestLoaded"))
                    continue;

                // The article's loading status property has changed
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());

                // If positioned at the beginning of a right bound folio, ensure
                // it is set to the end of the article or beginning
                // depending on the layout policy
                ScrollPosition articlePosition = _article.getScrollPosition();
                if(ScrollPosition.BEGINNING.equals(articlePosition)) {
                    if(_article.getFolio().isRightBinding()) {
                        resetRightBindingPositionToBeginning();
                    }
                }

                // The article (manifest) is fully loaded, so drop the cached information.
                _cachedArticle = null;

                // Display the full content
                _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                // One matching change is enough; the rest of the batch is skipped so content is
                // not refreshed twice.
                break;
            }
        }
    };

    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            displayArticleContent();
            // Displaying content changes memory use, so the memory manager recomputes its
            // lifecycle windows.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };
}
