package mx.org.cydemex.gaceta.library;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;

/**
 * Tells the preview provider what to keep cached while the grid is shown: previews of the rows
 * on screen plus a margin in memory, and every displayed folio on disk, at the covers' width.
 * Settings are passed only when they change, since each one restarts the provider's prefetching.
 */
public class PreviewCachingStrategy {

    /**
     * Rows above and below the visible ones whose previews are kept in memory.
     */
    private static final int MEMORY_MARGIN_ROWS = 2;

    private final CoverGridView _grid;
    private final FolioPreviewProvider _provider;

    private boolean _started = false;
    private int _coverWidth = 0;
    private Orientation _orientation = null;
    private List<Folio> _memoryFolios = null;
    private List<Folio> _diskFolios = null;

    private final AbsListView.OnScrollListener _scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                update();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Rows are rebuilt and measured after a data change, so the cover width and the rows are read
     * after each layout; a posted read could run before the layout and find no width.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener _layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            update();
        }
    };

    public PreviewCachingStrategy(CoverGridView previewMonitor, FolioPreviewProvider provider) {
        _grid = previewMonitor;
        _provider = provider;
    }

    public void start() {
        // Repeated starts do nothing, so the layout listener is never added twice.
        if (_started) {
            return;
        }
        _started = true;
        _grid.setOnScrollListener(_scrollListener);
        _grid.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);
        // This first pass runs even if no further layout happens. It returns early while the grid
        // has no adapter.
        _grid.post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    public void stop() {
        if (!_started) {
            return;
        }
        _started = false;
        _grid.setOnScrollListener(null);
        _grid.getViewTreeObserver().removeOnGlobalLayoutListener(_layoutListener);
        // Clearing the remembered settings makes the next start send every setting to the provider
        // again.
        _coverWidth = 0;
        _orientation = null;
        _memoryFolios = null;
        _diskFolios = null;
        _provider.stopCachingAndClearMemoryCache();
    }

    private void update() {
        ListAdapter adapter = _grid.getAdapter();
        // A posted or layout-driven call can still arrive after stop; the flag makes it a no-op.
        if (!_started || adapter == null) {
            return;
        }

        for (int i = 0; i < _grid.getChildCount(); i++) {
            View child = _grid.getChildAt(i);
            if (child instanceof CoverGroup) {
                // The first cover of the first cover row gives the width for all covers. A width
                // of 0 means the row is not measured yet, and the last known width is kept.
                int width = ((CoverGroup) child).getCoverView(0).getWidth();
                if (width > 0 && width != _coverWidth) {
                    _coverWidth = width;
                    _provider.setPortraitWidthToCache(width);
                }
                // Only the first cover row is read; header children are passed over.
                break;
            }
        }

        Orientation orientation = _grid._deviceUtils.getCurrentOrientation();
        if (orientation != _orientation) {
            _orientation = orientation;
            _provider.setHighPriorityPrefetchingOrientation(orientation);
        }

        // Example: rows 5 to 9 visible out of 12 gives rows 3 to 11; rows 0 to 3 visible gives
        // rows 0 to 5. An empty adapter makes last -1, so both lists come out empty.
        int first = Math.max(0, _grid.getFirstVisiblePosition() - MEMORY_MARGIN_ROWS);
        int last = Math.min(adapter.getCount() - 1, _grid.getLastVisiblePosition() + MEMORY_MARGIN_ROWS);
        List<Folio> memoryFolios = getFolios(adapter, first, last);
        List<Folio> diskFolios = getFolios(adapter, 0, adapter.getCount() - 1);

        // List equality compares folios in order. On the first pass the stored list is null, so
        // the settings are always sent.
        if (!memoryFolios.equals(_memoryFolios)) {
            _memoryFolios = memoryFolios;
            // The provider gets its own copy, so the list kept here for comparison stays as it
            // was.
            _provider.setFoliosToCacheInMemory(new ArrayList<Folio>(memoryFolios));
        }
        if (!diskFolios.equals(_diskFolios)) {
            _diskFolios = diskFolios;
            _provider.setFoliosToCacheOnDisk(new ArrayList<Folio>(diskFolios));
        }
        DpsLog.d(DpsLogCategory.FOLIO_CACHE_STRATEGY, "Caching %d folios in memory and %d on disk at width %d",
                memoryFolios.size(), diskFolios.size(), _coverWidth);
    }

    /**
     * Each grid row is a list of folios; header rows give null.
     */
    @SuppressWarnings("unchecked")
    private static List<Folio> getFolios(ListAdapter adapter, int firstPosition, int lastPosition) {
        List<Folio> folios = new ArrayList<Folio>();
        for (int position = firstPosition; position <= lastPosition; position++) {
            Object row = adapter.getItem(position);
            // Header rows, and any row that is not a list, add nothing.
            if (row instanceof List) {
                folios.addAll((List<Folio>) row);
            }
        }
        return folios;
    }
}
