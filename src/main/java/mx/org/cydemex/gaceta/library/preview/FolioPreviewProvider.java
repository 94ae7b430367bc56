/*
 * Serves folio preview bitmaps by sending every request for the same PreviewDescriptor to one
 * shared RequestFulfiller, kept in a concurrent map. Each fulfiller draws on a memory cache, a
 * disk cache and a remote provider through two prioritized schedulers. Callers get a RequestFuture
 * from getPreviewFuture and hand it to submit, and the future completes when setFinalResult runs
 * it. When a fulfiller finishes, its done handler removes it from the map and may cache the bitmap
 * in the background. The synchronized setters hold folio lists, widths and an orientation, and
 * they rebuild the prefetchers, which receive this provider.
 */
package mx.org.cydemex.gaceta.library.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.PrioritizedTaskScheduler;

@Singleton
public class FolioPreviewProvider {
    private PreviewPrefetcher _diskCachePrefetcher;
    private PreviewPrefetcher _memoryCachePrefetcher;
    /**
     * Null until a list is set; the done handler and the prefetcher resets treat null as having no
     * folios to cache.
     */
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    /**
     * 0 means the width is unset; the prefetcher resets require at least one of the two widths to
     * be positive.
     */
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    private Orientation _highPriorityOrientation = null;

    /**
     * Runs once for each finished fulfiller. It unregisters itself, then uses the two-argument
     * remove so the map entry is dropped only while it still points to this fulfiller, which
     * leaves any newer fulfiller for the descriptor in place.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
        @Override
        public void onDispatch(RequestFulfiller.Result result) {
            RequestFulfiller fulfiller = result.fulfiller;
            PreviewDescriptor descriptor = fulfiller.getDescriptor();

            fulfiller.getDoneSignal().remove(this);
            _descriptorToFulfillerMap.remove(descriptor,
                    fulfiller);

            RefCountedBitmap previewBitmap = result.previewBitmap;
            if (previewBitmap != null) {
                // This extra reference keeps the bitmap alive while cache tasks are scheduled;
                // each task takes its own reference in cacheInBackgroundThread, and this one is
                // released afterward.
                previewBitmap.retain();
                // Holding the provider's lock keeps the folio lists and widths from changing
                // between the checks and the scheduling of cache writes.
                synchronized (FolioPreviewProvider.this) {
                    if (descriptorMatchesCurrentConfiguration(descriptor)) {
                        if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                        }

                        if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                        }
                    }
                }
                previewBitmap.release();
            }
        }
    };

    /**
     * Only cancelled futures are detached from their fulfiller, so the fulfiller stops holding a
     * request nobody waits for.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
        @Override
        public void onDispatch(RequestFuture future) {
            if (future.isCancelled()) {
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
                if (fulfiller != null) {
                    fulfiller.removeRequestFuture(future);
                }
            }
        }
    };

    /**
     * Holds at most one fulfiller per descriptor at a time: submit publishes fulfillers only with
     * putIfAbsent, and the done handler removes them.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap =
            new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;

    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
                         SignalFactory signalFactory,
                         BackgroundExecutor executor) {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;

        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();

        // Remote loads and disk loads each get their own scheduler on the shared executor, both
        // built with the argument 2 and with preemption allowed.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    /**
     * Nothing starts here. The future wraps a fresh RequestCallable that returns whatever bitmap
     * setFinalResult stores, and loading begins only after submit.
     */
    public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
        return new RequestFuture(
                new RequestCallable(),
                descriptor,
                priority,
                _signalFactory);
    }

    public void submit(RequestFuture future) {
        // The cleanup handler is added first, so a cancellation at any later point still detaches
        // the future from its fulfiller.
        future.getDoneSignal().add(_requestFutureCleanupHandler);

        PreviewDescriptor descriptor = future.getDescriptor();

        boolean addFutureSucceeded = false;
        RequestFulfiller fulfiller = null;
        // The outer loop repeats until the future is attached to a live fulfiller. It retries when
        // a fulfiller refuses the future, and the inner loop retries when another thread publishes
        // a fulfiller for the same descriptor first.
        while (!addFutureSucceeded) {
            while (fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (fulfiller == null) {
                    fulfiller = new RequestFulfiller(descriptor,
                            _memoryCache,
                            _diskCache,
                            _remoteProvider,
                            _diskLoadScheduler,
                            _remoteLoadScheduler,
                            _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            android.os.Process.myTid(),
                            descriptor, System.identityHashCode(fulfiller));
                    // The done handler is registered before the fulfiller is published in the map.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    // putIfAbsent returns null when our fulfiller was stored. Otherwise another
                    // thread won, and the next inner pass picks up that thread's fulfiller from
                    // the map.
                    RequestFulfiller currentFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
                    if (currentFulfiller != null) {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                                android.os.Process.myTid(),
                                descriptor,
                                System.identityHashCode(currentFulfiller));
                        // Another fulfiller was registered first; drop ours and try again.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                } else {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                            android.os.Process.myTid(),
                            descriptor, System.identityHashCode(fulfiller));
                }
            }

            // A false result means this fulfiller can no longer take futures; the log message
            // treats it as already finished.
            addFutureSucceeded = fulfiller.addRequestFuture(future);
            if (!addFutureSucceeded) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        android.os.Process.myTid(),
                        descriptor, System.identityHashCode(fulfiller));
                // Dropping the handler from the stale fulfiller and clearing the variable forces a
                // fresh lookup or creation on the next pass.
                fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                fulfiller = null;
            } else {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                        android.os.Process.myTid(),
                        descriptor, System.identityHashCode(fulfiller));
            }
        }
    }

    /**
     * Both prefetchers restart even when the new orientation equals the old one.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
        _highPriorityOrientation = orientation;

        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int portraitWidth) {
        // Resets whenever the stored width is 0 or differs from the new one. For example, stored 0
        // with new 0 resets, stored 800 with new 800 does nothing, and stored 800 with new 600
        // stores 600 and resets.
        if ((_portraitWidth == 0) || (_portraitWidth != portraitWidth)) {
            _portraitWidth = portraitWidth;
            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
        // synchronizedList wraps the caller's list without copying it, so later changes made
        // through the caller's reference show through. Only the memory prefetcher is restarted.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);

        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);

        resetDiskPrefetcher();
    }

    /**
     * Empties the memory folio list and cancels both prefetchers but rebuilds neither, then trims
     * the memory cache against the empty list.
     */
    public synchronized void stopCachingAndClearMemoryCache() {
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());

        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }

        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        try {
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Always cancels the old prefetcher. A new one is built only when an orientation is set, the
     * memory list is non-empty and at least one width is positive; otherwise the field keeps the
     * cancelled instance.
     */
    private synchronized void resetMemoryPrefetcher() {
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }

        if ((_highPriorityOrientation != null) &&
                (_foliosToCacheInMemory != null) &&
                !_foliosToCacheInMemory.isEmpty() &&
                ((_portraitWidth > 0) || (_landscapeWidth > 0))) {
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _memoryCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheInMemory,
                    _highPriorityOrientation);
            _memoryCachePrefetcher.start();
        }
    }

    /**
     * Follows the same rules as resetMemoryPrefetcher, but uses the disk list, the disk cache and
     * the disk pre-cache load reason.
     */
    private synchronized void resetDiskPrefetcher() {
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        if ((_highPriorityOrientation != null) &&
                (_foliosToCacheOnDisk != null) &&
                !_foliosToCacheOnDisk.isEmpty() &&
                ((_portraitWidth > 0) || (_landscapeWidth > 0))) {
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _diskCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheOnDisk,
                    _highPriorityOrientation);
            _diskCachePrefetcher.start();
        }
    }

    /**
     * Resets memory first, then disk, both under the provider's lock.
     */
    private synchronized void resetBothPrefetchers() {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * True when the descriptor's width equals the configured width for its orientation. With
     * _portraitWidth 800, an 800-wide portrait descriptor matches and a 600-wide one does not.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
        return ((descriptor.orientation == Orientation.PORTRAIT) && (descriptor.dimensions.width == _portraitWidth)) ||
                ((descriptor.orientation == Orientation.LANDSCAPE) && (descriptor.dimensions.width == _landscapeWidth));
    }

    /**
     * Takes one reference for the task. FutureTask calls done after the task finishes, whether
     * cachePreview returns, throws or is cancelled, and done releases that reference.
     */
    private synchronized void cacheInBackgroundThread(RefCountedBitmap bitmap, PreviewDescriptor descriptor, PreviewCache cache) {
        bitmap.retain();
        _executor.execute(new FutureTask<Void>(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        cache.cachePreview(bitmap, descriptor);
                        return null;
                    }
                }) {
            @Override
            protected void done() {
                bitmap.release();
            }
        });
    }

    /**
     * A FutureTask whose result comes from outside: setFinalResult stores a bitmap in the callable
     * and runs the task, so get returns that bitmap and done dispatches the done signal.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {
        private volatile RequestCallable _callable;
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        RequestFuture(RequestCallable callable,
                      PreviewDescriptor descriptor,
                      PreviewLoadPriority priority,
                      SignalFactory signalFactory) {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;

            _doneSignal = signalFactory.createSignal();
        }

        /**
         * FutureTask.run does nothing once the task has completed or been cancelled, so a result
         * that arrives late is not delivered.
         */
        public void setFinalResult(RefCountedBitmap bitmap) {
            _callable.setFinalResult(bitmap);
            run();

            // For RequestCallable memory cleanup.
            //  Callable is not needed beyond this point.
            _callable = null;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        /**
         * super.done runs first; then every handler on the done signal, including the provider's
         * cleanup handler, receives the finished future.
         */
        @Override
        protected void done() {
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    /**
     * Returns whatever setFinalResult stored before the task ran, or null if nothing was stored.
     */
    static class RequestCallable implements Callable<RefCountedBitmap> {
        /**
         * volatile makes a value written on one thread visible to a thread that later runs call.
         */
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap bitmap) {
            _refCountedBitmap = bitmap;
        }
    }
}
