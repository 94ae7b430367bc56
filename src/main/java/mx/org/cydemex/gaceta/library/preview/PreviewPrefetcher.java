package mx.org.cydemex.gaceta.library.preview;

import java.util.ArrayList;
import java.util.List;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * Trims its cache to its folio list, then requests, through the provider, every preview of the
 * list that the cache lacks: the high-priority orientation first, then the other one, skipping
 * orientations with no width. The
 * provider stores the results in the cache because the folios are in its caching lists; the
 * prefetcher only drops its own reference to each result.
 */
public class PreviewPrefetcher {

    private final PreviewCache _cache;
    private final FolioPreviewProvider _provider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final List<Folio> _folios;
    private final Orientation _highPriorityOrientation;
    private final BackgroundExecutor _executor;

    private final List<FolioPreviewProvider.RequestFuture> _outstandingFutures = new ArrayList<FolioPreviewProvider.RequestFuture>();
    private volatile boolean _cancelled = false;

    /**
     * Runs when a request finishes: forgets the future and drops the prefetcher's reference to its
     * result.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _futureDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture future) {
            synchronized (_outstandingFutures) {
                _outstandingFutures.remove(future);
            }
            // A cancelled future has no result to release.
            if (!future.isCancelled()) {
                try {
                    RefCountedBitmap bitmap = future.get();
                    if (bitmap != null) {
                        bitmap.release();
                    }
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Prefetcher] Failed to prefetch %s", future.getDescriptor());
                }
            }
        }
    };

    public PreviewPrefetcher(PreviewCache cache,
                             FolioPreviewProvider provider,
                             PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                             int portraitWidth,
                             int landscapeWidth,
                             List<Folio> foliosToCache,
                             Orientation highPriorityOrientation,
                             SignalFactory signalFactory,
                             BackgroundExecutor executor) {
        _cache = cache;
        _provider = provider;
        _priorityGenerator = priorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _folios = foliosToCache;
        _highPriorityOrientation = highPriorityOrientation;
        _executor = executor;
    }

    public void start() {
        // Trimming and cache lookups run on the executor, not on the calling thread.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                prefetch();
            }
        });
    }

    /**
     * Stops submitting and cancels the requests still waiting.
     */
    public void cancel() {
        // Set before the snapshot; a request that prefetch adds after the snapshot is cancelled by
        // its own re-check.
        _cancelled = true;
        List<FolioPreviewProvider.RequestFuture> futures;
        synchronized (_outstandingFutures) {
            futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_outstandingFutures);
            _outstandingFutures.clear();
        }
        for (FolioPreviewProvider.RequestFuture future : futures) {
            future.cancel(false);
        }
    }

    private void prefetch() {
        List<Folio> folios;
        // The list is a synchronized wrapper; copying under its lock gives a stable snapshot.
        synchronized (_folios) {
            folios = new ArrayList<Folio>(_folios);
        }

        // Previews of folios no longer in the list make room first.
        try {
            _cache.trimCache(folios);
        } catch (InterruptedException e) {
            // Interrupted during the trim: nothing is requested.
            return;
        }

        // The orientations are looped in order, so every high-priority preview is requested before
        // any low-priority one.
        Orientation lowPriorityOrientation = (_highPriorityOrientation == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        for (Orientation orientation : new Orientation[] { _highPriorityOrientation, lowPriorityOrientation }) {
            int width = (orientation == Orientation.PORTRAIT) ? _portraitWidth : _landscapeWidth;
            // A width of zero or less turns that orientation off.
            if (width <= 0) {
                continue;
            }
            for (Folio folio : folios) {
                // Checked per folio so a cancel stops further requests promptly.
                if (_cancelled) {
                    return;
                }
                PreviewDescriptor descriptor = PreviewDescriptor.createForWidth(folio, orientation, width);
                // Previews the cache already holds at the current version are not requested again.
                if (_cache.contains(descriptor)) {
                    continue;
                }
                // Each request gets a newer priority than the one before, so within this reason
                // the folios later in the list are served first.
                FolioPreviewProvider.RequestFuture future = _provider.getPreviewFuture(descriptor, _priorityGenerator.next());
                // Added before submit, so the done signal cannot fire before the handler is in
                // place.
                future.getDoneSignal().add(_futureDoneHandler);
                synchronized (_outstandingFutures) {
                    // Listed before submit, so cancel can find the request while it runs.
                    _outstandingFutures.add(future);
                }
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Prefetcher] Requesting %s", descriptor);
                _provider.submit(future);
                // A cancel that ran while this request was being added missed it.
                if (_cancelled) {
                    future.cancel(false);
                    return;
                }
            }
        }
    }
}
