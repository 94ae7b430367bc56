package mx.org.cydemex.gaceta.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.HorizontalJustification;
import mx.org.cydemex.gaceta.foliomodel.ScalingBehavior;
import mx.org.cydemex.gaceta.foliomodel.VerticalJustification;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Base class for all renderers simply manages the ability to
 * asynchronously execute a render.
 *
 */
public abstract class AbstractRenderer {
    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

    public AbstractRenderer(final PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * Starts an asynchronous render process. This method can be safely invoked from the UI thread without
     * blocking. The optional onComplete callback is invoked when rendering is completed.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> onComplete) {
        // Callers must call setLoadPriority before the first renderAsync, because scheduling needs
        // a priority.
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }
        final ListenableFutureTask<RefCountedBitmap> renderTask;
        // If a render is already pending, the same future is returned and the new onComplete is
        // not attached. Callers should add their own callback to the returned future.
        if (_renderTask != null) {
            renderTask = _renderTask;
        } else {
            renderTask = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });
            // This is a callback that will always get assigned when a render isn't currently in progress. It nulls out the _renderTask
            // so that the next renderAsync() call will actually induce a new render operation.
            Futures.addCallback(renderTask, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable throwable) {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap refCountedBitmap) {
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());
            // If the user specified an onComplete callback attach it now.
            if (onComplete != null) {
                Futures.addCallback(renderTask, onComplete, MoreExecutors.directExecutor());
            }
            // Start rendering.
            _taskScheduler.schedule(renderTask, _loadPriority);
            _renderTask = renderTask;
        }
        return renderTask;
    }

    public synchronized void setLoadPriority(final LoadPriority loadPriority) {
        if (loadPriority != _loadPriority) {
            if (_renderTask != null) {
                // Schedules the pending task again under the new priority. This relies on the
                // scheduler accepting a task that it already holds.
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }

    public synchronized void cancel() {
        if (_renderTask != null) {
            // Cancel this render. This is not guaranteed to actually stop a render already in progress.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    /**
     * Renderable subclasses should implement synchronous rendering in this method.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * Synchronized with renderAsync and cancel, so the clear never races with the assignment of a
     * new task.
     */
    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // no op
    }

    public boolean isViewportScalable() {
        return false;
    }

    public void setViewport(Rect canvasBounds) {
        // no op
    }

    public Rect getViewport() {
        return null;
    }

    public void setContentDeclaredSize(Dimension size) {

    }

    public void setScalingBehavior(ScalingBehavior scaling) {

    }

    public void unload() {

    }

    public void setWindowSize(Dimension size) {

    }

    public void setHorizontalJustification(HorizontalJustification justification) {

    }

    public void setVerticalJustification(VerticalJustification justification) {

    }
}
