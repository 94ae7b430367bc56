/*
 * Lays out the frame's child overlays for the construction-time orientation inside an inner
 * FrameLayout sized to their scaled extent. That layout is wrapped in a HorizontalScrollView when
 * the extent is wider than the frame, and in a vertical ScrollView otherwise. Each child is built
 * by the overlay factory with a null data store and placed at its bounds times the folio anchor
 * scale read at construction. Each is also added as a lifecycle child whose ready changes
 * recompute this frame's ready state.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.ScrollableFrameOverlay;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * A frame whose child overlays scroll inside its bounds: sideways when they reach wider than the
 * frame, else up and down. The children follow its lifecycle and it is ready once they all are.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IOverlayView
{
    /**
     * Injected before use in the constructor, which builds the children and reads the scale.
     */
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewModel _folioViewModel;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    /**
     * The children join this delegate as children, and its ready state is computed from theirs.
     */
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Kept in a field: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _childReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent child)
        {
            // Each child's ready change re-derives the frame's ready state from all its children.
            _lifecycleDelegate.updateReadyStateFromChildren();
        }
    };

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay,
            Orientation orientation, SignalFactory signalFactory)
    {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory);

        final boolean portrait = orientation == Orientation.PORTRAIT;
        // Read once; children keep this scale for the life of the view.
        final float scale = _folioViewModel.getCurrentFolioAnchorScale();
        final FrameLayout content = new FrameLayout(context);
        int contentWidth = 0;
        int contentHeight = 0;
        // Only the children of the orientation given here are built.
        for (Overlay childOverlay : portrait ? overlay.portraitChildren : overlay.landscapeChildren)
        {
            // Children get a null data store, unlike the states of a multi-state overlay, which
            // pass theirs on.
            final IOverlayView child = _overlayFactory.contentForOverlay(context, article, childOverlay, null, orientation);
            final Rect bounds = portrait ? childOverlay.portraitBounds : childOverlay.landscapeBounds;
            // A child the factory cannot build, or one without bounds for this orientation, is
            // skipped; it is neither shown nor counted in the extent.
            if (child == null || bounds == null)
            {
                continue;
            }
            // For example, bounds at 100,50 of 200 by 80 at scale 1.5 give 300 by 120 with margins
            // 150 and 75.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Math.round(bounds.width() * scale), Math.round(bounds.height() * scale));
            params.leftMargin = Math.round(bounds.left * scale);
            params.topMargin = Math.round(bounds.top * scale);
            content.addView(child.getView(), params);
            // The extent is the farthest right and bottom edge of any child; for the example
            // above, 450 by 195.
            contentWidth = Math.max(contentWidth, params.leftMargin + params.width);
            contentHeight = Math.max(contentHeight, params.topMargin + params.height);
            child.getLifecycleDelegate().addReadyToDisplayHandler(_childReadyHandler);
            _lifecycleDelegate.addChild(child.getLifecycleDelegate());
        }

        final Rect frameBounds = portrait ? overlay.portraitBounds : overlay.landscapeBounds;
        // Only a strictly wider extent scrolls sideways. For example, content 450 wide in a frame
        // 300 wide at scale 1.5 (also 450) scrolls vertically. A frame without bounds also scrolls
        // vertically.
        final boolean horizontal = frameBounds != null && contentWidth > Math.round(frameBounds.width() * scale);
        final FrameLayout scroller = horizontal ? new HorizontalScrollView(context) : new ScrollView(context);
        // The explicit size gives the scroller its scroll range.
        scroller.addView(content, new FrameLayout.LayoutParams(contentWidth, contentHeight));
        addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    /**
     * The children load themselves; a frame without children is ready at once.
     */
    @Override
    public boolean loadContent()
    {
        // Recomputed on each load, since the children's states may have changed while unloaded.
        _lifecycleDelegate.updateReadyStateFromChildren();
        return false;
    }

    @Override
    public void unloadContent()
    {
        // The children unload themselves.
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
}
