package mx.org.cydemex.gaceta.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * One bitmap layer of a page or an overlay: its renderer draws the asset on a background thread
 * and the bitmap is shown stretched over the view. A viewport-scalable renderer makes this the
 * zoom layer: it draws only while zoomed, and only the visible part of the asset, sharp.
 */
public class AssetView extends View implements IContent, IScalableContent
{
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ThreadUtils _threadUtils;

    protected final AbstractRenderer _renderer;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * When set, an unload keeps the shown bitmap, so the content is ready again at once when it
     * comes back; the bitmap is released when the view leaves the window.
     */
    protected boolean _keepBitmapOnUnload = false;

    /**
     * Filtering smooths the bitmap when it is stretched over a view of a different size.
     */
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    // Touched on the UI thread only.
    private RefCountedBitmap _bitmap = null;
    /**
     * True from the start of a render until its result is handled on the UI thread or the render
     * is cancelled.
     */
    private boolean _isRenderPending = false;
    /**
     * The zoom layer keeps showing its old part of the asset until the newly visible part is drawn.
     */
    private boolean _isBitmapStale = false;
    /**
     * Counts unloads and viewport changes, so a render result that arrives after one of them is
     * dropped.
     */
    private int _renderGeneration = 0;
    /**
     * Where the bitmap is drawn, in view coordinates; empty means the whole view.
     */
    private final Rect _bitmapDestRect = new Rect();
    private final Rect _pendingDestRect = new Rect();

    private float _startingScale = 1.0f;
    private float _currentScale = 1.0f;

    public AssetView(Context context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _renderer = renderer;
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory);
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    //
    // IContent
    //

    @Override
    public boolean loadContent()
    {
        final LoadPriority priority = _lifecycleDelegate.getLoadPriority();
        if (_isRenderPending)
        {
            // Only the priority changes.
            _renderer.setLoadPriority(priority);
            return false;
        }
        // A stale zoom bitmap does not count as ready, so a new render starts while the old one
        // stays on screen.
        if (_bitmap != null && !_isBitmapStale)
        {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
            return false;
        }
        if (_renderer.isViewportScalable() && !isZoomed())
        {
            // The zoom layer has nothing to show at the resting scale.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
            return false;
        }

        // The zoom layer's scale and viewport are set in setViewportWhenScaled; the other layers
        // render at the anchor scale on every load.
        if (!_renderer.isViewportScalable())
        {
            final float anchorScale = _folioViewModel.getCurrentFolioAnchorScale();
            _renderer.setScalingFactor(anchorScale, anchorScale);
        }
        _renderer.setLoadPriority(priority);
        _isRenderPending = true;
        // Captured so the result can be matched to this request: a later unload or viewport change
        // bumps the generation and rewrites _pendingDestRect.
        final int generation = _renderGeneration;
        final Rect destRect = new Rect(_pendingDestRect);
        Futures.addCallback(_renderer.renderAsync(null), new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap bitmap)
            {
                // With the direct executor this callback runs on the thread that completes the
                // future, so the bitmap is handed to the UI thread, the only thread that touches
                // _bitmap.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        onRenderDone(generation, bitmap, destRect);
                    }
                });
            }

            @Override
            public void onFailure(final Throwable throwable)
            {
                // A cancelled render is normal after cancelRender, so it is not logged.
                if (!(throwable instanceof CancellationException))
                {
                    DpsLog.w(DpsLogCategory.RENDERER, "AssetView render failed for %s: %s", _renderer, throwable);
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        onRenderDone(generation, null, destRect);
                    }
                });
            }
        }, MoreExecutors.directExecutor());
        // True only when a render was started by this call.
        return true;
    }

    private void onRenderDone(int generation, RefCountedBitmap bitmap, Rect destRect)
    {
        if (generation != _renderGeneration)
        {
            // Unloaded or moved since: the result is stale.
            if (bitmap != null)
            {
                // The delivered reference belongs to this view, so a dropped result is released
                // here.
                bitmap.release();
            }
            return;
        }
        _isRenderPending = false;
        // On failure the previous bitmap stays shown and stays stale, so the next load tries
        // again.
        if (bitmap != null)
        {
            releaseBitmap();
            _isBitmapStale = false;
            _bitmap = bitmap;
            _bitmapDestRect.set(destRect);
            invalidate();
        }
        // A failed render counts as ready too, or the article would never show.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
    }

    @Override
    public void unloadContent()
    {
        // Cancelling first bumps the generation, so a result already queued for the UI thread is
        // dropped.
        cancelRender();
        if (!_keepBitmapOnUnload)
        {
            releaseBitmap();
        }
        _renderer.unload();
        invalidate();
    }

    private void cancelRender()
    {
        // The bump drops results that have already completed, which the renderer's cancel can no
        // longer stop.
        _renderGeneration++;
        _isRenderPending = false;
        _renderer.cancel();
    }

    private void releaseBitmap()
    {
        if (_bitmap != null)
        {
            _bitmap.release();
            _bitmap = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A kept bitmap is released only if the content is fully unloaded when the view leaves the
        // window; otherwise it is kept for the next attach.
        if (_keepBitmapOnUnload && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.NONE)
        {
            releaseBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final Bitmap bitmap = _bitmap != null ? _bitmap.getBitmap() : null;
        if (bitmap != null && !bitmap.isRecycled())
        {
            // With an empty rect the bitmap is stretched over the whole view, as the non-zoom
            // layers always are.
            if (_bitmapDestRect.isEmpty())
            {
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), _paint);
            }
            else
            {
                canvas.drawBitmap(bitmap, null, _bitmapDestRect, _paint);
            }
        }
    }

    //
    // IScalableContent
    //

    private boolean isZoomed()
    {
        // Both are needed: a scale above the resting one, and a visible part set by
        // setViewportWhenScaled.
        return _currentScale > _startingScale && !_pendingDestRect.isEmpty();
    }

    @Override
    public void setScalingFactor(float startingScale, float currentScale, Rect viewportWhenScaling, boolean isScalingAnimated)
    {
        _startingScale = startingScale;
        _currentScale = currentScale;
        // Layers that are not viewport-scalable only record the scales.
        if (_renderer.isViewportScalable() && currentScale <= startingScale)
        {
            // Back at the resting scale the layers below are sharp enough.
            _pendingDestRect.setEmpty();
            cancelRender();
            releaseBitmap();
            invalidate();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isScalingAnimated)
    {
        if (!_renderer.isViewportScalable())
        {
            return;
        }
        cancelRender();
        // Any render in flight was already cancelled above, so the zoom layer just clears itself.
        if (viewport == null || viewport.isEmpty() || _currentScale <= _startingScale)
        {
            _pendingDestRect.setEmpty();
            releaseBitmap();
            invalidate();
            return;
        }

        // The renderer works in pixels of the asset drawn at the zoomed scale; the view is laid out
        // at the anchor scale.
        final float zoom = _currentScale / _startingScale;
        final float anchorScale = _folioViewModel.getCurrentFolioAnchorScale();
        final Rect scaledViewport = new Rect(Math.round(viewport.left * zoom),
                                             Math.round(viewport.top * zoom),
                                             Math.round(viewport.right * zoom),
                                             Math.round(viewport.bottom * zoom));
        // Clipped to the view's size at the zoomed scale, so the renderer is asked only for pixels
        // of the asset.
        scaledViewport.intersect(0, 0, Math.round(getWidth() * zoom), Math.round(getHeight() * zoom));
        _renderer.setScalingFactor(anchorScale, anchorScale * zoom);
        _renderer.setViewport(scaledViewport);
        // Derived from the clipped, rounded rect, so the drawn area can differ from the viewport
        // by a pixel after rounding.
        _pendingDestRect.set(Math.round(scaledViewport.left / zoom),
                             Math.round(scaledViewport.top / zoom),
                             Math.round(scaledViewport.right / zoom),
                             Math.round(scaledViewport.bottom / zoom));

        // Without this flag loadContent would find the old bitmap and report ready without drawing
        // the new part.
        _isBitmapStale = true;
        // Out of view, the render waits for the next load.
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            loadContent();
        }
    }
}
