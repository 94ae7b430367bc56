package mx.org.cydemex.gaceta.library.operation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * Runs one folio download at a time: the download that started or resumed last goes on top of a
 * stack and suspends the one below it. When the top download ends, the next one is resumed.
 */
public class StackDownloadManager implements DownloadManager {

    private final Deque<BaseFolioDownload<?>> _stack = new ArrayDeque<BaseFolioDownload<?>>();
    /**
     * The removed handler of each download on the stack; kept here because signals hold handlers
     * weakly.
     */
    private final Map<BaseFolioDownload<?>, Signal.Handler<Operation<FolioDownloadProgress>>> _removedHandlers =
            new HashMap<BaseFolioDownload<?>, Signal.Handler<Operation<FolioDownloadProgress>>>();

    public StackDownloadManager(MainApplication application) {
    }

    @Override
    public void monitor(final BaseFolioDownload<?> operation) {
        BaseFolioDownload<?> previousTop;
        synchronized (this) {
            previousTop = _stack.peekFirst();
            // Already on top: there is nothing to suspend, and its handler is already registered.
            if (previousTop == operation) {
                return;
            }
            // A download lower in the stack moves to the top instead of appearing twice.
            _stack.remove(operation);
            _stack.addFirst(operation);
            // One handler per download, so monitoring the same download again never registers a
            // second one.
            if (!_removedHandlers.containsKey(operation)) {
                Signal.Handler<Operation<FolioDownloadProgress>> handler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
                    @Override
                    public void onDispatch(Operation<FolioDownloadProgress> removed) {
                        onRemoved(operation);
                    }
                };
                _removedHandlers.put(operation, handler);
                operation.getRemovedSignal().add(handler);
            }
        }

        // Done outside the lock, once the stack already shows the new top; a previous top that is
        // not active is left as it is.
        if (previousTop != null && previousTop.isActive()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "Suspending %s for %s", previousTop, operation);
            previousTop.trackPausedByAnotherDownload();
            previousTop.suspend();
        }
    }

    /**
     * Drops the ended download; if it was on top, the download below it resumes.
     */
    private void onRemoved(BaseFolioDownload<?> operation) {
        BaseFolioDownload<?> nextTop = null;
        synchronized (this) {
            // Compared before the drop, since dropping changes the top.
            boolean wasTop = _stack.peekFirst() == operation;
            drop(operation);
            if (wasTop) {
                nextTop = _stack.peekFirst();
            }
        }
        // Only a SUSPENDED download is resumed; in any other state it is left alone.
        if (nextTop != null && nextTop.getState() == OperationState.SUSPENDED) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "Resuming %s", nextTop);
            nextTop.resume();
        }
    }

    /**
     * Pauses every download except the top one and forgets them.
     */
    @Override
    public void clearDownloadQueueExceptTop() {
        List<BaseFolioDownload<?>> others;
        synchronized (this) {
            // The head of the deque is the top, so removing index 0 keeps it.
            others = new ArrayList<BaseFolioDownload<?>>(_stack);
            if (!others.isEmpty()) {
                others.remove(0);
            }
            for (BaseFolioDownload<?> download : others) {
                drop(download);
            }
        }
        // Paused outside the lock; they were dropped first, so their removed signals no longer
        // reach onRemoved.
        for (BaseFolioDownload<?> download : others) {
            download.pause();
        }
    }

    /**
     * Cancels and forgets the downloads of a folio that is being archived.
     */
    @Override
    public void informOfArchive(Folio folio) {
        List<BaseFolioDownload<?>> downloads = new ArrayList<BaseFolioDownload<?>>();
        synchronized (this) {
            for (BaseFolioDownload<?> download : _stack) {
                if (download.getFolio() == folio) {
                    downloads.add(download);
                }
            }
            for (BaseFolioDownload<?> download : downloads) {
                drop(download);
            }
        }
        for (BaseFolioDownload<?> download : downloads) {
            // Handlers were removed first, so cancelling does not reach onRemoved; if the top is
            // cancelled, the download below it is not resumed here.
            download.cancel();
        }
    }

    /**
     * Callers hold the lock on this manager.
     */
    private void drop(BaseFolioDownload<?> operation) {
        _stack.remove(operation);
        Signal.Handler<Operation<FolioDownloadProgress>> handler = _removedHandlers.remove(operation);
        if (handler != null) {
            operation.getRemovedSignal().remove(handler);
        }
    }
}
