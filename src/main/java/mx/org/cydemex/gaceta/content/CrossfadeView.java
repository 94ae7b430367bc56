package mx.org.cydemex.gaceta.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Stacks up to three layers of one asset: a cheap background (a thumbnail), the foreground at full
 * resolution, which fades in over it once drawn, and on top the zoom layer that draws the visible
 * part sharp while zoomed. Its lifecycle and scaling are passed on to every layer. It is ready to
 * display once the background or the foreground is drawn, and fully ready once the foreground is.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent
{
    /**
     * In milliseconds.
     */
    private static final int DEFAULT_CROSSFADE_DURATION = 300;

    protected final AssetView _background;
    protected final AssetView _foreground;
    protected final AssetView _viewport;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    private final int _crossfadeDuration;

    /**
     * Kept in a field: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent layer)
        {
            onLayerReadyStateChanged(layer);
        }
    };

    /**
     * @param crossfadeDuration the fade-in of the foreground in ms; below 0 means the default
     */
    public CrossfadeView(Context context,
                         LoadPriority.ContentType contentType,
                         AssetView background,
                         AssetView foreground,
                         AssetView viewport,
                         SignalFactory signalFactory,
                         int crossfadeDuration)
    {
        super(context);
        _background = background;
        _foreground = foreground;
        _viewport = viewport;
        // 0 is kept and gives an instant switch; only negative values take the default.
        _crossfadeDuration = crossfadeDuration < 0 ? DEFAULT_CROSSFADE_DURATION : crossfadeDuration;
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory);

        // The order is the stacking order: a FrameLayout draws later children on top, so the zoom
        // layer covers the foreground and the foreground covers the background.
        for (AssetView layer : new AssetView[] { _background, _foreground, _viewport })
        {
            if (layer != null)
            {
                addView(layer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
                // The layers' delegates follow this one, which is why loadContent here starts
                // nothing.
                _lifecycleDelegate.addChild(layer.getLifecycleDelegate());
            }
        }
        // With a background the foreground fades in over it; alone it is shown at once.
        if (_background != null && _foreground != null)
        {
            // Without a background the foreground keeps full alpha and never fades.
            _foreground.setAlpha(0.0f);
        }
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

    /**
     * The layers load themselves: their delegates follow this one.
     */
    @Override
    public boolean loadContent()
    {
        return false;
    }

    @Override
    public void unloadContent()
    {
        if (_background != null && _foreground != null)
        {
            // Stops a running fade, which would otherwise keep raising the alpha after the reset.
            _foreground.animate().cancel();
            // Transparent again, so the fade runs once more after the next load.
            _foreground.setAlpha(0.0f);
        }
    }

    private void onLayerReadyStateChanged(IContent layer)
    {
        // The fade starts only once the foreground is fully drawn and not yet opaque.
        if (layer == _foreground
                && _foreground.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULLY_READY
                && _foreground.getAlpha() < 1.0f)
        {
            _foreground.animate().alpha(1.0f).setDuration(_crossfadeDuration);
        }
        _lifecycleDelegate.setReadyState(combinedReadyState());
    }

    private IContentLifecycle.ReadyState combinedReadyState()
    {
        // Without a foreground the view is fully ready at once. Any foreground state past
        // NOT_READY also counts, and the zoom layer never affects the combined state.
        if (_foreground == null || isReady(_foreground))
        {
            return IContentLifecycle.ReadyState.FULLY_READY;
        }
        else if (_background != null && isReady(_background))
        {
            return IContentLifecycle.ReadyState.READY_TO_DISPLAY;
        }
        return IContentLifecycle.ReadyState.NOT_READY;
    }

    private static boolean isReady(AssetView layer)
    {
        return layer.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NOT_READY;
    }

    //
    // IScalableContent
    //

    @Override
    public void setScalingFactor(float startingScale, float currentScale, Rect viewportWhenScaling, boolean isScalingAnimated)
    {
        // Every layer gets the scales; only a layer with a viewport-scalable renderer reacts
        // beyond recording them.
        for (AssetView layer : new AssetView[] { _background, _foreground, _viewport })
        {
            if (layer != null)
            {
                layer.setScalingFactor(startingScale, currentScale, viewportWhenScaling, isScalingAnimated);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isScalingAnimated)
    {
        for (AssetView layer : new AssetView[] { _background, _foreground, _viewport })
        {
            if (layer != null)
            {
                layer.setViewportWhenScaled(viewport, isScalingAnimated);
            }
        }
    }
}
