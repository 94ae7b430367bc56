/*
 * Builds the views of one state's child overlays for one orientation and positions them absolutely
 * in this FrameLayout. Each child gets its bounds from FolioViewUtils, has its tracker parented to
 * the overlay's tracker when it is trackable, and is registered as a lifecycle child whose ready
 * changes recompute this view's ready state. _children and _childBounds are filled in step, so
 * index i in both lists refers to the same child, which setContentScale relies on to rescale every
 * child.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import mx.org.cydemex.gaceta.analytics.overlays.ITrackableOverlay;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.foliomodel.MultiStateOverlay;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * One state of a multi-state overlay: the state's child overlays at their places, which are
 * relative to the parent overlay. It follows the lifecycle of the parent and is ready once all
 * its children are.
 */
public class StateView extends FrameLayout implements IContent
{
    /**
     * Readiness comes from the children added to it; the parent overlay adds this delegate as one
     * of its own children.
     */
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Parallel to _childBounds; only children actually added to the layout appear in either list.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final List<Rect> _childBounds = new ArrayList<Rect>();

    /**
     * Kept in a field: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _childReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent child)
        {
            _lifecycleDelegate.updateReadyStateFromChildren();
        }
    };

    public StateView(Context context, Article article, MultiStateOverlay.State state,
            IOverlayDataStore dataStore, Orientation orientation, OverlayFactory overlayFactory,
            FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker parentTracker,
            SignalFactory signalFactory)
    {
        super(context);
        // Created before the loop, which adds each child to it.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory);

        // Only the children of the orientation given here are built; a view built for one
        // orientation does not switch.
        final List<Overlay> children = orientation == Orientation.PORTRAIT ? state.portraitChildren : state.landscapeChildren;
        for (Overlay childOverlay : children)
        {
            // The data store is passed through, so nested overlays get the same store as the
            // parent overlay.
            final IOverlayView child = overlayFactory.contentForOverlay(context, article, childOverlay, dataStore, orientation);
            // Bounds come unscaled from FolioViewUtils; scaling happens only in setContentScale.
            final Rect bounds = folioViewUtils.getCurrentOverlayBounds(childOverlay, article);
            // A child the factory cannot build, or one without bounds, is skipped and kept out of
            // both lists.
            if (child == null || bounds == null)
            {
                continue;
            }
            // Links the child's analytics to the parent overlay's tracker.
            if (child instanceof ITrackableOverlay)
            {
                ((ITrackableOverlay) child).getTracker().setParent(parentTracker);
            }
            _children.add(child);
            _childBounds.add(bounds);
            // Sized unscaled here; the margins are set by the setContentScale(1.0f) call below.
            addView(child.getView(), new FrameLayout.LayoutParams(bounds.width(), bounds.height()));
            child.getLifecycleDelegate().addReadyToDisplayHandler(_childReadyHandler);
            _lifecycleDelegate.addChild(child.getLifecycleDelegate());
        }
        // Places the children at their unscaled bounds until the parent applies its own scale.
        setContentScale(1.0f);
    }

    /**
     * Places the children at their bounds times the scale the parent overlay is shown at.
     */
    public void setContentScale(float scale)
    {
        for (int i = 0; i < _children.size(); i++)
        {
            final Rect bounds = _childBounds.get(i);
            // Reuses the layout params each child got in the constructor; setLayoutParams then
            // asks for a new layout.
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _children.get(i).getView().getLayoutParams();
            // For example, bounds at 40,10 of 120 by 60 at scale 0.75 give margins 30 and 8 (7.5
            // rounds up) and a size of 90 by 45.
            params.leftMargin = Math.round(bounds.left * scale);
            params.topMargin = Math.round(bounds.top * scale);
            params.width = Math.round(bounds.width() * scale);
            params.height = Math.round(bounds.height() * scale);
            _children.get(i).getView().setLayoutParams(params);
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
     * The children load themselves; a state without children is ready at once.
     */
    @Override
    public boolean loadContent()
    {
        // Recomputed on each load, since the children's ready states may have changed while
        // unloaded.
        _lifecycleDelegate.updateReadyStateFromChildren();
        return false;
    }

    @Override
    public void unloadContent()
    {
        // The children unload themselves.
    }
}
