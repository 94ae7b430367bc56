/*
 * Shows one large asset, chosen by orientation, at its size times the folio's anchor scale, inside
 * a frame no larger than the overlay. A drag on the overlay scrolls the frame across the image,
 * clamped to the image's edges. While loaded, a listener on the shared gesture detector claims the
 * horizontal part of a swipe that the image can still take. Readiness follows the image's ready
 * signal, or is set at load when there is no asset.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.AssetView;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.RendererFactory;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.ImagePanOverlay;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * A large image shown at its own size inside the overlay's bounds; a drag pans it.
 */
public class ImagePanOverlayView extends FrameLayout implements IOverlayView
{
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final AssetView _imageView;
    /**
     * Touch position from the previous event of any kind, in view coordinates; each move is
     * measured from it.
     */
    private float _lastX;
    private float _lastY;

    /**
     * Kept in a field: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _imageReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent image)
        {
            _lifecycleDelegate.setReadyState(image.getLifecycleDelegate().getReadyState());
        }
    };

    /**
     * The pan is this view's, not the page's, up to the image's edge.
     */
    private final OverlayGestureListener _gestureListener = new OverlayGestureListener(this) {
        // Returns how much of dx this view can scroll before reaching an edge. For a 400 px view
        // over a 1000 px image at scroll 550, dx 100 aims at 650, is clamped to 600, and returns
        // 50. With no image it returns 0.
        @Override
        int usableScrollX(int dx)
        {
            return _imageView == null ? 0
                    : Math.min(Math.max(getScrollX() + dx, 0), Math.max(_imageView.getWidth() - getWidth(), 0)) - getScrollX();
        }
    };

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay,
            Orientation orientation, SignalFactory signalFactory)
    {
        super(context);
        // Must come before the asset code below, which reads _folioViewModel and _rendererFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory);

        final Asset asset = orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset;
        if (asset != null)
        {
            // For example, a 2000 x 1500 asset at scale 0.5 is laid out at 1000 x 750 pixels.
            final float scale = _folioViewModel.getCurrentFolioAnchorScale();
            _imageView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY, signalFactory);
            addView(_imageView, new FrameLayout.LayoutParams(Math.round(asset.size.width * scale),
                    Math.round(asset.size.height * scale)));
            _imageView.getLifecycleDelegate().addReadyToDisplayHandler(_imageReadyHandler);
            _lifecycleDelegate.addChild(_imageView.getLifecycleDelegate());
        }
        else
        {
            _imageView = null;
        }

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (_imageView == null)
        {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                // The range is zero when the image is no larger than the view, so it cannot move
                // on that axis.
                final int maxX = Math.max(_imageView.getWidth() - getWidth(), 0);
                final int maxY = Math.max(_imageView.getHeight() - getHeight(), 0);
                // Moving the finger left lowers getX and so raises the scroll. At scroll 100, a
                // move from 300 to 280 gives 120.
                final int x = Math.round(getScrollX() + _lastX - event.getX());
                final int y = Math.round(getScrollY() + _lastY - event.getY());
                scrollTo(Math.min(Math.max(x, 0), maxX), Math.min(Math.max(y, 0), maxY));
                break;
            default:
                break;
        }
        // Recorded for every event, ACTION_DOWN included, so the first move is measured from the
        // touch-down point.
        _lastX = event.getX();
        _lastY = event.getY();
        // Consuming every event, down included, is what makes the later move events arrive here.
        return true;
    }

    /**
     * The image loads itself; without one the overlay is ready at once.
     */
    @Override
    public boolean loadContent()
    {
        // Paired with the removal in unloadContent, so the listener takes part only while the
        // content is loaded.
        _centralGestureDetector.addListener(_gestureListener);
        if (_imageView == null)
        {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
        }
        return false;
    }

    @Override
    public void unloadContent()
    {
        // The image unloads itself.
        _centralGestureDetector.removeListener(_gestureListener);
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
