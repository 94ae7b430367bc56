package mx.org.cydemex.gaceta.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.ContentFactory;
import mx.org.cydemex.gaceta.content.ContentReadyHandler;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.IScalableContent;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.content.overlays.IOverlayDataStore;
import mx.org.cydemex.gaceta.content.overlays.IOverlayView;
import mx.org.cydemex.gaceta.content.overlays.OverlayFactory;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.view.ScrollView2D;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.ScrollPosition;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * Lays out the content of one article: a view per tile (side by side, one folio page wide each,
 * for a horizontal article; stacked for a vertical one) with the tiles' overlays on top, in a
 * scroller that pages through the article. The content is swapped in once all of it is ready to
 * display, and the article's scroll position is kept in step with the scroller. Each tile and
 * overlay is loaded and unloaded through its lifecycle delegate as the lifecycle pass asks.
 */
public class ArticleContentViewController implements ContentReadyHandler.ContentReadyListener, IOverlayDataStore {
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ThreadUtils _threadUtils;

    private final Article _article;
    /** The cached descriptor the content is built from until the manifest is loaded. */
    private ArticleDescriptor _cachedArticle;
    private final Context _context;
    private final float _scale;
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;

    private final ScrollView2D _scrollView;
    private final FrameLayout _contentLayout;

    private LayoutType _layoutPolicy = LayoutType.HORIZONTAL;
    private Dimension _folioDimensions;
    private int _pageWidth = 0;
    /** Per tile: its top in view pixels (vertical articles) and its content, with its overlays. */
    private final List<Integer> _tileTops = new ArrayList<Integer>();
    private final List<List<IContent>> _tileContents = new ArrayList<List<IContent>>();
    private final List<IContent> _allContents = new ArrayList<IContent>();
    private final Map<IContent, IContentLifecycle.LifecycleState> _contentStates =
            new HashMap<IContent, IContentLifecycle.LifecycleState>();
    private final Map<String, Object> _overlayData = new HashMap<String, Object>();
    private ContentReadyHandler _contentReadyHandler = null;

    /** The tile the article is positioned at. */
    private int _pageIndex = 0;
    private long _memoryEstimate = -1;
    private IContentLifecycle.LifecycleState _lifecycleState = IContentLifecycle.LifecycleState.NONE;
    private WindowLocation _windowLocation = null;

    ArticleContentViewController(Article article, ArticleDescriptor cachedArticle, Context context,
            int distanceFromFocusArticle, boolean visibleToUser, float scale,
            Dimension scaleHtmlArticlesToFillDimension) {
        // The factories and utilities must be injected before buildContent runs below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _cachedArticle = cachedArticle;
        _context = context;
        _scale = scale;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        _scrollView = new ScrollView2D(context);
        _scrollView.setListener(_scrollListener);
        _contentLayout = new FrameLayout(context);
        _scrollView.addView(_contentLayout);

        // The content must exist before scrolling, because scrollToPage clamps against the number
        // of built tiles.
        buildContent();
        _article.getScrollPositionChangedSignal().add(_articlePositionChangedHandler);
        scrollToPage(_article.getScrollPosition().getFocusIndex());
    }

    public View getView() {
        return _scrollView;
    }

    /**
     * Builds the content again, for the loaded manifest (the cached data is dropped) or for a new
     * orientation. The next lifecycle pass loads it.
     */
    void updateContent() {
        if (_article.isArticleManifestLoaded()) {
            // Once the manifest is loaded, the cached descriptor is dropped for good and tiles
            // come from the article alone.
            _cachedArticle = null;
        }
        // unloadContent keeps _lifecycleState, so applyLifecycle below loads the new content at
        // the state the old content had.
        unloadContent();
        buildContent();
        // The page is set before applyLifecycle, so the per-page caps are measured from it.
        scrollToPage(_article.getScrollPosition().getFocusIndex());
        applyLifecycle();
    }

    /**
     * Unloads the content (the views stay) until enableController and the next lifecycle pass.
     */
    void removeContentAndDisableController() {
        _article.getScrollPositionChangedSignal().remove(_articlePositionChangedHandler);
        // unloadAll sets _lifecycleState to NONE, so the content stays unloaded until a lifecycle
        // pass calls setContentLifecycle again.
        unloadAll();
        if (_contentReadyHandler != null) {
            _contentReadyHandler.setEnabled(false);
        }
    }

    void enableController() {
        if (_contentReadyHandler != null) {
            _contentReadyHandler.setEnabled(true);
        }
        _article.getScrollPositionChangedSignal().add(_articlePositionChangedHandler);
        // This catches up with position changes made while the handler was removed.
        scrollToPage(_article.getScrollPosition().getFocusIndex());
    }

    void setDistanceFromFocusArticle(int distance, boolean isVisible) {
        _distanceFromFocusArticle = distance;
        setImmediateVisibility(isVisible);
    }

    /** Focuses the content of the article the reader sees, and unfocuses the rest. */
    void setImmediateVisibility(boolean isVisible) {
        _visibleToUser = isVisible;
        for (IContent content : _allContents) {
            ContentLifecycleDelegate delegate = content.getLifecycleDelegate();
            // Only changes are sent, so calling this again does not refocus or unfocus content
            // twice.
            if (isVisible && !delegate.isFocused()) {
                delegate.onFocus();
            } else if (!isVisible && delegate.isFocused()) {
                delegate.onUnfocus();
            }
        }
    }

    void onLifecycleUpdateStarting() {
        // Forces addMemoryEstimate to measure once again in this pass.
        _memoryEstimate = -1;
    }

    /** One vertical slice per page of a horizontal article; one for a vertical article. */
    void updateWindowSize(WindowSize windowSize) {
        // A horizontal article with no tiles still takes one slice.
        int slices = _layoutPolicy == LayoutType.HORIZONTAL ? Math.max(1, _tileContents.size()) : 1;
        for (int i = 0; i < slices; i++) {
            windowSize.consumeVerticalSlice();
        }
    }

    /**
     * Adds the bitmap memory of the article's pages at the anchor scale (4 bytes a pixel); false
     * once the pass is over its budget.
     */
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // -1 means not measured. A page of 768 x 1024 at scale 1 costs 4 * 768 * 1024 = 3,145,728
        // bytes. Starting with 4L keeps the product in long arithmetic.
        if (_memoryEstimate < 0) {
            _memoryEstimate = 0;
            List<Tile> tiles = getTiles();
            for (Tile tile : tiles) {
                Dimension size = getTileSize(tile);
                _memoryEstimate += 4L * Math.round(size.width * _scale) * Math.round(size.height * _scale);
            }
        }
        // The bytes are added even when this call pushes the pass over its budget.
        return windowLocation.addBytes(_memoryEstimate);
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        _windowLocation = windowLocation;
        _lifecycleState = lifecycleState;
        applyLifecycle();
    }

    /** Pinch zoom back to the resting scale. */
    void setContentScaleToDefault() {
        _scrollView.setZoom(1f, 0, 0);
        // The page offset is applied again at the resting zoom.
        scrollToPage(_pageIndex);
        for (IContent content : _allContents) {
            if (content instanceof IScalableContent) {
                ((IScalableContent) content).setScalingFactor(1f, 1f, null, false);
            }
        }
    }

    @Override
    public void onShowContent(Object key) {
        _contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideContent(Object key) {
        _contentLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public Object getOverlayData(String overlayId) {
        return _overlayData.get(overlayId);
    }

    @Override
    public void setOverlayData(String overlayId, Object value) {
        _overlayData.put(overlayId, value);
    }

    private List<Tile> getTiles() {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);
        // No tiles from the utilities means an empty article, not a failure.
        return tiles != null ? tiles : new ArrayList<Tile>();
    }

    /** The tile's size in folio coordinates; a page of the folio when its content has none. */
    private Dimension getTileSize(Tile tile) {
        return tile.content != null && tile.content.size != null ? tile.content.size : _folioDimensions;
    }

    /**
     * Creates a view for each tile and its overlays, placed in article space at the anchor scale.
     */
    private void buildContent() {
        // The dimensions are read again on every build, so a rebuild after an orientation change
        // uses the current ones.
        _folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
        _layoutPolicy = layoutPolicy != null ? layoutPolicy : LayoutType.HORIZONTAL;
        // For example, a 768-wide folio at scale 1.5 gives a 1152-pixel page.
        _pageWidth = Math.round(_folioDimensions.width * _scale);
        final int pageHeight = Math.round(_folioDimensions.height * _scale);

        int left = 0;
        int top = 0;
        // The content is never shorter than one page.
        int height = pageHeight;
        for (Tile tile : getTiles()) {
            Dimension size = getTileSize(tile);
            int tileWidth = Math.round(size.width * _scale);
            int tileHeight = Math.round(size.height * _scale);
            List<IContent> contents = new ArrayList<IContent>();

            IContent tileContent = _contentFactory.contentForTile(_article, tile, _context);
            if (tileContent != null) {
                addContentView(tileContent, left, top, tileWidth, tileHeight);
                contents.add(tileContent);
            }

            for (Overlay overlay : tile.overlays) {
                Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
                // An overlay without bounds gets no view and is not part of the tile's content.
                if (bounds == null) {
                    continue;
                }
                IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this,
                        _folioViewModel.getCurrentOrientation());
                if (overlayView == null) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "No view for overlay %s of article %s", overlay.id, _article.getId());
                    continue;
                }
                addContentView(overlayView, Math.round(bounds.left * _scale), Math.round(bounds.top * _scale),
                        Math.round(bounds.width() * _scale), Math.round(bounds.height() * _scale));
                contents.add(overlayView);
            }

            // _tileTops and _tileContents get one entry per tile, even one with no content, so a
            // list index is a page index.
            _tileTops.add(top);
            _tileContents.add(contents);
            _allContents.addAll(contents);
            if (_layoutPolicy == LayoutType.HORIZONTAL) {
                // Each tile starts one page width to the right, whatever its own width.
                left += _pageWidth;
            } else {
                top += tileHeight;
                height = Math.max(height, top);
            }
        }

        // For example, three pages of 1152 give a width of 3456. An empty horizontal article is
        // still one page wide.
        int width = _layoutPolicy == LayoutType.HORIZONTAL ? Math.max(left, _pageWidth) : _pageWidth;
        _contentLayout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        _scrollView.setPageSize(_layoutPolicy == LayoutType.HORIZONTAL ? _pageWidth : 0, 0);
        // Without the listener, pinch zoom is not passed on to the content.
        _scrollView.setZoomListener(_article.isEnableZooming() ? _zoomListener : null);
        // The tiles may have changed, so the cached estimate no longer holds.
        _memoryEstimate = -1;

        // The content stays hidden until all of it is ready to display.
        _contentLayout.setVisibility(View.INVISIBLE);
        // The handler watches the live _allContents list. The previous one was disabled in
        // unloadContent.
        _contentReadyHandler = new ContentReadyHandler(_article, _allContents, this,
                IContentLifecycle.ReadyState.READY_TO_DISPLAY, _threadUtils);
        // Newly built content takes the current focus state.
        setImmediateVisibility(_visibleToUser);
    }

    private void addContentView(IContent content, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        _contentLayout.addView(content.getView(), params);
    }

    private void unloadAll() {
        _lifecycleState = IContentLifecycle.LifecycleState.NONE;
        for (IContent content : _allContents) {
            content.getLifecycleDelegate().setLifecycleState(IContentLifecycle.LifecycleState.NONE, 0, null);
        }
        // Cleared so that applyLifecycle sends every state again, even one equal to the previous
        // state.
        _contentStates.clear();
    }

    /** Unloads every content and removes the views. */
    private void unloadContent() {
        IContentLifecycle.LifecycleState lifecycleState = _lifecycleState;
        unloadAll();
        // unloadAll reset the state, and it is restored for the rebuild that follows.
        _lifecycleState = lifecycleState;
        if (_contentReadyHandler != null) {
            _contentReadyHandler.setEnabled(false);
            _contentReadyHandler = null;
        }
        _allContents.clear();
        _tileContents.clear();
        _tileTops.clear();
        _contentLayout.removeAllViews();
    }

    /**
     * Gives each tile (and its overlays) the article's state, lowered by its distance from the
     * article's current page in a horizontal article: the page itself keeps the state, its
     * neighbours are at most NEAR and the rest at most FAR.
     */
    private void applyLifecycle() {
        for (int i = 0; i < _tileContents.size(); i++) {
            IContentLifecycle.LifecycleState state = _lifecycleState;
            // Without a window location, a page other than the current one reports its own side:
            // -1 before the current page, 1 after it.
            int direction = _windowLocation != null ? _windowLocation.getNeighborDirection() : 0;
            if (_layoutPolicy == LayoutType.HORIZONTAL && i != _pageIndex) {
                IContentLifecycle.LifecycleState cap = Math.abs(i - _pageIndex) == 1
                        ? IContentLifecycle.LifecycleState.NEAR : IContentLifecycle.LifecycleState.FAR;
                // States are compared by ordinal, so this relies on lower-loaded states coming
                // first in LifecycleState. For example, with page 2 current, pages 1 and 3 are at
                // most NEAR and pages 0 and 4 are at most FAR.
                if (cap.ordinal() < state.ordinal()) {
                    state = cap;
                }
                if (direction == 0) {
                    direction = i < _pageIndex ? -1 : 1;
                }
            }
            for (IContent content : _tileContents.get(i)) {
                // A delegate is only called when its content's state changes.
                if (_contentStates.get(content) != state) {
                    _contentStates.put(content, state);
                    content.getLifecycleDelegate().setLifecycleState(state, direction, _windowLocation);
                }
            }
        }
    }

    private void scrollToPage(int page) {
        // An empty article clamps to page 0: min(page, -1) is -1, and max(0, -1) is 0.
        _pageIndex = Math.max(0, Math.min(page, _tileContents.size() - 1));
        if (_layoutPolicy == LayoutType.HORIZONTAL) {
            _scrollView.scrollToPosition(_pageIndex * _pageWidth, 0);
        } else {
            _scrollView.scrollToPosition(0, _tileTops.isEmpty() ? 0 : _tileTops.get(_pageIndex));
        }
    }

    private final ScrollView2D.Listener _scrollListener = new ScrollView2D.Listener() {
        @Override
        public void onLaidOut(int width, int height) {
        }

        @Override
        public void onScrollSettled(int scrollX, int scrollY) {
            int page = 0;
            int offset;
            if (_layoutPolicy == LayoutType.HORIZONTAL) {
                // The nearest page wins. For example, 1700 / 1152 = 1.48 rounds to page 1. The
                // offset is in folio units, not view pixels.
                page = _pageWidth > 0 ? Math.round((float) scrollX / _pageWidth) : 0;
                offset = _folioDimensions.width * page;
            } else {
                // At the end of the scroll the last page is current, even when its top is not reached.
                while (page + 1 < _tileTops.size()
                        && (_tileTops.get(page + 1) <= scrollY || scrollY >= _scrollView.getMaxScrollY())) {
                    page++;
                }
                // Pixels are converted back to folio units; for example, 1536 at scale 1.5 becomes
                // 1024.
                offset = Math.round(scrollY / _scale);
            }
            // Only page changes are reported. The sender is this controller, so its own position
            // handler ignores the change.
            if (page != _pageIndex) {
                _pageIndex = page;
                _article.setScrollPosition(new ScrollPosition(offset, page, page, page),
                        ArticleContentViewController.this, true);
                applyLifecycle();
            }
        }
    };

    /**
     * Gives the pinch zoom to the scalable content, each with the part of it on screen; once the
     * pinch ends that part is drawn again at the zoomed scale.
     */
    private final ScrollView2D.ZoomListener _zoomListener = new ScrollView2D.ZoomListener() {
        @Override
        public void onZoom(float zoom, boolean settled) {
            Rect visible = _scrollView.getVisibleChildRect();
            for (IContent content : _allContents) {
                if (content instanceof IScalableContent) {
                    View view = content.getView();
                    // Each content gets its own copy, because intersect and offset change the rect
                    // in place.
                    Rect viewport = new Rect(visible);
                    if (viewport.intersect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom())) {
                        // The viewport is moved into the content view's own coordinates.
                        viewport.offset(-view.getLeft(), -view.getTop());
                    } else {
                        // Content off screen gets an empty viewport.
                        viewport.setEmpty();
                    }
                    ((IScalableContent) content).setScalingFactor(1f, zoom, viewport, false);
                    if (settled) {
                        ((IScalableContent) content).setViewportWhenScaled(viewport, false);
                    }
                }
            }
        }
    };

    /**
     * Follows position changes made by others (navigation, going back).
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _articlePositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
            // Only changes sent by others are followed. The work is posted to the UI thread
            // because it moves the scroller.
            if (message.getSender() != ArticleContentViewController.this) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPage(message.getNewValue().getFocusIndex());
                        applyLifecycle();
                    }
                });
            }
        }
    };
}
