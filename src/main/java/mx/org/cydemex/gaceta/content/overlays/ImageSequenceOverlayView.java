/*
 * Displays a sequence of images in one ImageView and scrubs through them as the finger drags
 * sideways. loadContent registers the gesture listener and decodes every asset of the
 * construction-time orientation on the background executor. It then hands the finished list to
 * onFramesDecoded on the UI thread, which either keeps it and marks the overlay fully ready or
 * releases it. The _isLoading flag links the two sides: unloadContent clears it, so a late decode
 * result is dropped. onTouchEvent turns the horizontal offset from the touch-down point into a
 * frame index and passes it to showFrame, which clamps it.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.ImageSequenceOverlay;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.BitmapUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * Shows the images of a sequence one at a time; a sideways drag steps through them, a full drag
 * across the overlay going through the whole sequence.
 */
public class ImageSequenceOverlayView extends ImageView implements IOverlayView
{
    /**
     * Filled in by the inject call at the top of the constructor, so these fields cannot be used
     * before it runs; the bitmap factory decodes each asset file off the UI thread.
     */
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    BackgroundExecutor _executor;
    /**
     * Brings the decoded list back to the UI thread, where _frames and _isLoading are touched.
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SignalFactory _signalFactory;
    /**
     * Holds _gestureListener from loadContent until unloadContent.
     */
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    /**
     * Chosen once for the orientation given at construction; this view never switches to the other
     * list.
     */
    private final List<Asset> _assets;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    // Touched on the UI thread only.
    private List<RefCountedBitmap> _frames = null;
    /**
     * True from a decode start until its result arrives. unloadContent clears it, and that is how
     * onFramesDecoded tells a stale result from a current one.
     */
    private boolean _isLoading = false;
    /**
     * Not reset by unloadContent, so a reload shows the same frame again through showFrame's
     * clamp.
     */
    private int _frameIndex = 0;
    /**
     * X position and frame index at touch down. Each move is measured from these rather than from
     * the previous move, so rounding does not build up over a drag.
     */
    private float _dragStartX;
    private int _dragStartFrameIndex;

    /**
     * A sideways drag is this view's, not the page's, once it has images to step through.
     */
    private final OverlayGestureListener _gestureListener = new OverlayGestureListener(this) {
        @Override
        int usableScrollX(int dx)
        {
            // With no frames loaded, or only one, there is nothing to scrub, so 0 leaves the whole
            // scroll to the page.
            return _frames != null && _frames.size() > 1 ? dx : 0;
        }
    };

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context,
            Orientation orientation, BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService)
    {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _assets = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        // Ready state is set to FULLY_READY only once a decode result has been accepted.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, _signalFactory);
        // FIT_XY stretches each frame to the view's bounds, whatever the image's aspect ratio.
        setScaleType(ImageView.ScaleType.FIT_XY);

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    private void showFrame(int index)
    {
        if (_frames != null && !_frames.isEmpty())
        {
            // Clamps to the loaded range; with 5 frames, 7 becomes 4 and -2 becomes 0.
            _frameIndex = Math.min(Math.max(index, 0), _frames.size() - 1);
            final RefCountedBitmap frame = _frames.get(_frameIndex);
            // An entry may be null, as release also allows; such a frame shows no image.
            setImageBitmap(frame != null ? frame.getBitmap() : null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Skips a single frame and a view not yet laid out, where a width of 0 would make the step
        // 0.
        if (_frames == null || _frames.size() < 2 || getWidth() == 0)
        {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _dragStartX = event.getX();
                _dragStartFrameIndex = _frameIndex;
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, width 600 with 6 frames gives a step of 100. A drag of 250 px right
                // from frame 1 adds round(2.5) = 3 and shows frame 4. A drag across the full width
                // moves 6 steps and clamps to the last frame.
                final float step = (float) getWidth() / _frames.size();
                showFrame(_dragStartFrameIndex + Math.round((event.getX() - _dragStartX) / step));
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so the move events that follow reach this view.
        return true;
    }

    /**
     * Decodes all the images on the background executor; the overlay is ready once they are
     * decoded, or have failed.
     */
    @Override
    public boolean loadContent()
    {
        _centralGestureDetector.addListener(_gestureListener);
        // Returns false when the frames are already held or a decode is in flight; only a newly
        // started decode returns true.
        if (_frames != null || _isLoading)
        {
            return false;
        }
        _isLoading = true;
        _executor.execute(new Runnable() {
            @Override
            public void run()
            {
                // Built on the background thread and handed over only when complete, so the UI
                // thread never sees a partial list.
                final List<RefCountedBitmap> frames = new ArrayList<RefCountedBitmap>();
                for (Asset asset : _assets)
                {
                    // Decoded in asset order, so frame i is asset i.
                    frames.add(_bitmapFactory.decodeFile(asset.uri.getPath()));
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        onFramesDecoded(frames);
                    }
                });
            }
        });
        return true;
    }

    private void onFramesDecoded(List<RefCountedBitmap> frames)
    {
        // Without this check, a result arriving after unloadContent would be stored in _frames
        // again while the overlay is unloaded.
        if (!_isLoading)
        {
            // Unloaded meanwhile.
            release(frames);
            return;
        }
        _isLoading = false;
        _frames = frames;
        // Shows the frame remembered from before, clamped to the new list.
        showFrame(_frameIndex);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
    }

    @Override
    public void unloadContent()
    {
        _centralGestureDetector.removeListener(_gestureListener);
        // A decode still in flight is released when its result arrives.
        _isLoading = false;
        // The image is cleared before the bitmaps are released, so the view stops drawing from
        // them.
        setImageDrawable(null);
        if (_frames != null)
        {
            release(_frames);
            _frames = null;
        }
    }

    /**
     * Releases each non-null reference once; the list itself is left as it is.
     */
    private static void release(List<RefCountedBitmap> frames)
    {
        for (RefCountedBitmap frame : frames)
        {
            if (frame != null)
            {
                frame.release();
            }
        }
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
