/*
 * Builds a button overlay from up to two images for the current orientation, a normal one and a
 * down one, stacked full size in this frame. Pressing swaps which of them is visible. A click
 * records a start with the tracker and hands the overlay's CLICK bindings to the binding service.
 * The button's readiness follows the normal image's ready signal, or is set to fully ready at load
 * time when there is no normal image.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import mx.org.cydemex.gaceta.analytics.overlays.ITrackableOverlay;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.content.AssetView;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.RendererFactory;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.ButtonOverlay;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.BitmapUtils;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * A button: it shows its normal image, its down image while pressed, and a click runs the actions
 * bound to it. Without images it is an invisible hit area.
 */
public class ButtonOverlayView extends FrameLayout implements IOverlayView, ITrackableOverlay
{
    private final Article _article;
    private final ButtonOverlay _overlay;
    private final OverlayBindingActionService _bindingService;
    private final OverlayTracker _tracker;
    /**
     * Created in the constructor before the images, because createStateView registers each image's
     * lifecycle delegate as a child of this one.
     */
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final AssetView _normalView;
    private final AssetView _downView;

    /**
     * Kept in a field: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _normalReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent normalView)
        {
            // Copies the normal image's ready state, so the button reports itself ready when its
            // resting image is.
            _lifecycleDelegate.setReadyState(normalView.getLifecycleDelegate().getReadyState());
        }
    };

    public ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore dataStore,
            Context context, Orientation orientation, OverlayBindingActionService bindingService,
            RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
            BitmapUtils bitmapUtils)
    {
        super(context);
        _article = article;
        _overlay = overlay;
        _bindingService = bindingService;
        _tracker = new OverlayTracker(overlay, article, OverlayType.BUTTON);
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory);

        // Portrait picks the portrait assets, and any other orientation picks the landscape ones.
        // Either asset may be null, which leaves that state without a view.
        final boolean portrait = orientation == Orientation.PORTRAIT;
        _normalView = createStateView(context, article, portrait ? overlay.portraitNormalAsset : overlay.landscapeNormalAsset,
                rendererFactory, signalFactory);
        _downView = createStateView(context, article, portrait ? overlay.portraitDownAsset : overlay.landscapeDownAsset,
                rendererFactory, signalFactory);
        if (_normalView != null)
        {
            // Only the normal image drives readiness. The down image is added as a child, but its
            // ready signal is not followed.
            _normalView.getLifecycleDelegate().addReadyToDisplayHandler(_normalReadyHandler);
        }
        if (_downView != null)
        {
            // Hidden rather than gone: it still takes part in layout, so it is already sized when
            // setPressed shows it.
            _downView.setVisibility(View.INVISIBLE);
        }

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Each click counts as a start for analytics before the bindings run.
                _tracker.trackStart(false);
                _bindingService.executeBindings(ButtonOverlayView.this, _overlay.bindings, OnEventOverlayBinding.Type.CLICK);
            }
        });
    }

    /**
     * Returns null for a null asset. Otherwise the view fills the frame, and since later children
     * draw on top, the down image (created second) covers the normal one.
     */
    private AssetView createStateView(Context context, Article article, Asset asset,
            RendererFactory rendererFactory, SignalFactory signalFactory)
    {
        AssetView view = null;
        if (asset != null)
        {
            view = new AssetView(context, asset, rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY, signalFactory);
            addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            _lifecycleDelegate.addChild(view.getLifecycleDelegate());
        }
        return view;
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);
        if (_downView != null)
        {
            // With a down image the two views swap. Without one, nothing changes and the normal
            // image stays visible while pressed.
            _downView.setVisibility(pressed ? View.VISIBLE : View.INVISIBLE);
            if (_normalView != null)
            {
                _normalView.setVisibility(pressed ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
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
     * The images load themselves; a button without a normal image is ready at once.
     */
    @Override
    public boolean loadContent()
    {
        // With no normal image, no ready signal will ever arrive, so the ready state is set here
        // directly.
        if (_normalView == null)
        {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
        }
        return false;
    }

    @Override
    public void unloadContent()
    {
        // The images unload themselves.
    }
}
