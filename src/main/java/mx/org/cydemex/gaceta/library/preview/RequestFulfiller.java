package mx.org.cydemex.gaceta.library.preview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Loads one preview for every request future waiting on its descriptor: from the memory cache at
 * once, else from disk, else from the server. The load runs at the highest priority among its
 * futures. When it finishes, each live future gets its own reference to the bitmap, and the done
 * signal carries the result (a null bitmap on failure or when every request went away).
 */
class RequestFulfiller {

    /**
     * What the done signal carries. The bitmap is only valid during the dispatch; listeners that
     * keep it must retain it.
     */
    static class Result {
        final RequestFulfiller fulfiller;
        final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteScheduler;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    private final List<FolioPreviewProvider.RequestFuture> _futures = new ArrayList<FolioPreviewProvider.RequestFuture>();
    /**
     * Lifecycle flags. The first request starts the load. _finishing is set once finish begins and
     * is never cleared. _finished is set after the done signal, and from then on futures are
     * refused.
     */
    private boolean _started = false;
    private boolean _finishing = false;
    private boolean _finished = false;
    /**
     * Null when no load is queued, and cleared when the fulfiller finishes or every request is
     * cancelled.
     */
    private FutureTask<Void> _pendingTask = null;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _pendingScheduler = null;
    private PreviewLoadPriority _pendingPriority = null;

    RequestFulfiller(PreviewDescriptor descriptor,
                     PreviewCache memoryCache,
                     PreviewCache diskCache,
                     PreviewProvider remoteProvider,
                     PrioritizedTaskScheduler<PreviewLoadPriority> diskScheduler,
                     PrioritizedTaskScheduler<PreviewLoadPriority> remoteScheduler,
                     SignalFactory signalFactory) {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskScheduler = diskScheduler;
        _remoteScheduler = remoteScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /**
     * Returns false once this fulfiller has finished; the caller then needs a new one.
     */
    boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {
        // A memory hit is finished only after the lock is released, so the done signal and the
        // futures are never run under this lock.
        RefCountedBitmap memoryHit = null;
        synchronized (this) {
            if (_finished) {
                return false;
            }
            // The future is added before the lookup, so the finish below also reaches it.
            _futures.add(future);

            if (!_started) {
                _started = true;
                try {
                    memoryHit = _memoryCache.getPreview(_descriptor);
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Fulfiller] [%s] Memory cache read failed", _descriptor);
                }
                if (memoryHit == null) {
                    // schedule reads the highest priority from the list, which already includes
                    // this future.
                    schedule(createDiskLoadTask(), _diskScheduler);
                }
            } else if (_pendingTask != null && future.getPriority().isHigherThan(_pendingPriority)) {
                // A queued task is re-prioritized by scheduling it again.
                _pendingPriority = future.getPriority();
                // The priority only ever rises. Removing the future that raised it does not lower
                // the queued task.
                _pendingScheduler.schedule(_pendingTask, _pendingPriority);
            }
        }

        if (memoryHit != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] Memory cache hit", _descriptor);
            finish(memoryHit);
        }
        return true;
    }

    /**
     * Called for a cancelled request. When no request is left, the pending load is cancelled and
     * the fulfiller finishes with no bitmap.
     */
    void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
        synchronized (this) {
            _futures.remove(future);
            // Nothing is cancelled while other requests remain or once finish has begun. It is
            // also skipped when no task is queued, as on the memory-hit path, which finishes by
            // itself.
            if (!_futures.isEmpty() || _finishing || _pendingTask == null) {
                return;
            }
            // A task that is already running is not interrupted. If it later calls finish, that
            // call finds _finishing set and releases its bitmap.
            _pendingTask.cancel(false);
            _pendingTask = null;
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] All requests cancelled", _descriptor);
        finish(null);
    }

    private synchronized void schedule(FutureTask<Void> task, PrioritizedTaskScheduler<PreviewLoadPriority> scheduler) {
        _pendingTask = task;
        _pendingScheduler = scheduler;
        // Futures with no priority are skipped. If none has one, the task is scheduled with null.
        _pendingPriority = getHighestPriority();
        scheduler.schedule(task, _pendingPriority);
    }

    private synchronized PreviewLoadPriority getHighestPriority() {
        PreviewLoadPriority highest = null;
        for (FolioPreviewProvider.RequestFuture future : _futures) {
            if (future.getPriority() != null && future.getPriority().isHigherThan(highest)) {
                highest = future.getPriority();
            }
        }
        return highest;
    }

    private FutureTask<Void> createDiskLoadTask() {
        return new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                RefCountedBitmap bitmap = null;
                try {
                    bitmap = _diskCache.getPreview(_descriptor);
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Fulfiller] [%s] Disk cache read failed", _descriptor);
                }

                if (bitmap != null) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] Disk cache hit", _descriptor);
                    finish(bitmap);
                } else {
                    // Checked under the lock, so no remote load is queued after cancellation or
                    // after a result has begun to finish.
                    synchronized (RequestFulfiller.this) {
                        if (!_finishing) {
                            schedule(createRemoteLoadTask(), _remoteScheduler);
                        }
                    }
                }
                return null;
            }
        });
    }

    private FutureTask<Void> createRemoteLoadTask() {
        return new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                RefCountedBitmap bitmap = null;
                try {
                    bitmap = _remoteProvider.getPreview(_descriptor);
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Fulfiller] [%s] Remote load failed", _descriptor);
                }
                // The remote stage is the last one, so it finishes even with null. Every future
                // then completes.
                finish(bitmap);
                return null;
            }
        });
    }

    /**
     * Tells the provider, then hands the bitmap to every live request. This fulfiller's own
     * reference is released at the end.
     */
    private void finish(RefCountedBitmap bitmap) {
        List<FolioPreviewProvider.RequestFuture> futures;
        synchronized (this) {
            // Only the first call to finish wins. Any later result only drops the reference it was
            // given.
            if (_finishing) {
                if (bitmap != null) {
                    bitmap.release();
                }
                return;
            }
            _finishing = true;
        }

        // The provider drops this fulfiller from its map before it reads as finished: submit, finding
        // it finished, removes its done handler and looks in the map again.
        _doneSignal.dispatch(new Result(this, bitmap));

        // Futures added while the signal was being dispatched are still copied here, so they get
        // the result too.
        synchronized (this) {
            _finished = true;
            _pendingTask = null;
            futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
            _futures.clear();
        }

        for (FolioPreviewProvider.RequestFuture future : futures) {
            if (bitmap != null) {
                // Each future gets its own reference. Three futures add three references, on top
                // of the one this fulfiller holds.
                bitmap.retain();
                future.setFinalResult(bitmap);
                // A future cancelled before the result arrived never hands the bitmap out.
                if (future.isCancelled()) {
                    bitmap.release();
                }
            } else {
                future.setFinalResult(null);
            }
        }

        // With no futures left, this release may drop the last reference. Any listener that kept
        // the bitmap must have retained it during the dispatch.
        if (bitmap != null) {
            bitmap.release();
        }
    }
}
