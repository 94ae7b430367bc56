/*
 * Shows an audio overlay as one full-size image and plays its sound with a MediaPlayer that is
 * prepared once on the background executor and then reused. Taps, actions and the delegate's
 * autostart all end in play, pause, toggle or stop on the UI thread. Each start or stop is
 * reported to MediaPlaybackManager and refreshes the image, and each stop is also reported to the
 * tracker. Loading decodes the play and pause images in the background and then marks the overlay
 * fully ready; unloading stops playback and releases the player and the bitmaps. A generation
 * counter, the preparing flag and the loading flag let background results that arrive after a stop
 * or unload be thrown away.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.analytics.overlays.ITrackableOverlay;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayStartTracker;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.content.MediaPlaybackManager;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.content.overlays.binding.IOverlayActionTarget;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.AudioOverlay;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.OverlayAction;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.BitmapUtils;
import mx.org.cydemex.gaceta.utils.MediaUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * An audio overlay: a play image while paused and a pause image while playing; a tap or an action
 * (play, pause, toggle) plays or pauses the sound. The sound keeps playing while the app is in the
 * background (MediaPlaybackManager then shows its notification) and stops when the overlay is
 * unloaded or its folio archived.
 */
public class AudioOverlayView extends FrameLayout implements IOverlayView, IOverlayActionTarget, ITrackableOverlay
{
    private final Article _article;
    private final AudioOverlay _overlay;
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final InstantViewingUtils _instantViewingUtils;
    private final BitmapFactory _bitmapFactory;
    private final OverlayStartTracker _tracker;
    /**
     * Its autostart hook calls play(true) on the UI thread, so the tracker records the start as
     * autostarted rather than tapped.
     */
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final ImageView _imageView;
    private final Asset _playAsset;
    private final Asset _pauseAsset;

    // Touched on the UI thread only.
    private RefCountedBitmap _playBitmap = null;
    private RefCountedBitmap _pauseBitmap = null;
    private boolean _isLoadingImages = false;
    private MediaPlayer _mediaPlayer = null;
    /**
     * True from the start of a preparation until its result arrives or a pause or stop clears it;
     * onPlayerPrepared reads it to decide whether to start the new player.
     */
    private boolean _isPreparing = false;
    /**
     * Counts stops, so a player prepared after a stop is dropped.
     */
    private int _playerGeneration = 0;

    public AudioOverlayView(Context context, Article article, AudioOverlay overlay, Orientation orientation,
            OverlayBindingActionService bindingService, BackgroundExecutor executor,
            ActivityLifecycleService activityLifecycleService, ThreadUtils threadUtils, MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager, InstantViewingUtils instantViewingUtils,
            BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory)
    {
        super(context);
        _article = article;
        _overlay = overlay;
        _executor = executor;
        _threadUtils = threadUtils;
        _mediaPlaybackManager = mediaPlaybackManager;
        _instantViewingUtils = instantViewingUtils;
        _bitmapFactory = bitmapFactory;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.AUDIO);
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, overlay.autoStart,
                overlay.autoStartDelay, executor, activityLifecycleService, signalFactory) {
            @Override
            public void onAutoStart()
            {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        play(true);
                    }
                });
            }
        };

        // Only the first asset of each list for the current orientation is used; a null or empty
        // list leaves the asset null, and the built-in drawable is shown instead.
        final boolean portrait = orientation == Orientation.PORTRAIT;
        _playAsset = first(portrait ? overlay.portraitPlayAssets : overlay.landscapePlayAssets);
        _pauseAsset = first(portrait ? overlay.portraitPauseAssets : overlay.landscapePauseAssets);
        _imageView = new ImageView(context);
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggle();
            }
        });
    }

    private static Asset first(List<Asset> assets)
    {
        return assets != null && !assets.isEmpty() ? assets.get(0) : null;
    }

    //
    // Playback
    //

    public boolean isPlaying()
    {
        return _mediaPlayer != null && _mediaPlayer.isPlaying();
    }

    public void toggle()
    {
        // A tap while the player is still being prepared counts as a pause, so the prepared player
        // is kept but not started.
        if (isPlaying() || _isPreparing)
        {
            pause();
        }
        else
        {
            play(false);
        }
    }

    /**
     * Prepares the player on the background executor the first time; a file of a folio that is
     * being streamed is downloaded first.
     */
    public void play(boolean autoStarted)
    {
        // A start is tracked on every call, including a resume of an existing player and a call
        // that is ignored because a preparation is already running.
        _tracker.trackStart(autoStarted);
        if (_mediaPlayer != null)
        {
            _mediaPlayer.start();
            onPlaybackStarted();
            return;
        }
        // A second play during preparation is dropped; the pending result still starts the player
        // because _isPreparing stays true.
        if (_isPreparing)
        {
            return;
        }
        _isPreparing = true;
        // Captured on the UI thread, where the field lives, and compared with the field again when
        // the result returns to the UI thread.
        final int generation = _playerGeneration;
        final Context context = getContext();
        _executor.execute(new Runnable() {
            @Override
            public void run()
            {
                MediaPlayer player = null;
                try
                {
                    final Uri uri = _overlay.uri;
                    // A file URI whose file is not on disk yet is passed to the instant-viewing
                    // download before the player opens it; other schemes go straight to the
                    // player.
                    if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists())
                    {
                        _instantViewingUtils.backgroundDownloadAsset(_article.getFolio(), uri.getPath());
                    }
                    player = new MediaPlayer();
                    player.setDataSource(context, uri);
                    player.prepare();
                }
                catch (Exception e)
                {
                    // Any failure, including one in the download call, releases a half-built
                    // player and posts null, which onPlayerPrepared turns into a stop.
                    DpsLog.e(DpsLogCategory.AUDIO, e, "Cannot play the audio of %s", _overlay.id);
                    if (player != null)
                    {
                        player.release();
                    }
                    player = null;
                }
                final MediaPlayer preparedPlayer = player;
                // The result is handed back to the UI thread because the player fields are only
                // touched there.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        onPlayerPrepared(generation, preparedPlayer);
                    }
                });
            }
        });
    }

    private void onPlayerPrepared(int generation, MediaPlayer player)
    {
        if (generation != _playerGeneration)
        {
            // Stopped while preparing.
            if (player != null)
            {
                player.release();
            }
            return;
        }
        // Paused while preparing: the player is kept for the next play.
        final boolean startNow = _isPreparing;
        // The flag is read before it is cleared: play leaves it true, and a pause during
        // preparation sets it false. Example: play and then pause before preparation ends gives
        // startNow false, so the player is stored but stays silent until the next play starts it.
        _isPreparing = false;
        if (player == null)
        {
            // A failed preparation is reported as a stop, so the manager and tracker see playback
            // end and the play image is shown again.
            onPlaybackStopped();
            return;
        }
        _mediaPlayer = player;
        // On completion the player is kept, so the next play calls start on the same player again.
        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                onPlaybackStopped();
            }
        });
        if (startNow)
        {
            _mediaPlayer.start();
            onPlaybackStarted();
        }
    }

    public void pause()
    {
        // Clearing the flag makes a pending preparation a silent one: onPlayerPrepared then keeps
        // the player without starting it.
        _isPreparing = false;
        if (isPlaying())
        {
            _mediaPlayer.pause();
        }
        // Reported even when nothing was playing; the manager only stops its service when this
        // overlay is its current player.
        onPlaybackStopped();
    }

    /**
     * Stops and releases the player.
     */
    public void stop()
    {
        // Incrementing first makes any preparation still running hand its player back for release
        // instead of storing it.
        _playerGeneration++;
        _isPreparing = false;
        if (_mediaPlayer != null)
        {
            // Released rather than stopped, so the next play prepares a new player from scratch.
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        onPlaybackStopped();
    }

    private void onPlaybackStarted()
    {
        // The manager pauses any other overlay that was playing and starts the background audio
        // service.
        _mediaPlaybackManager.onPlaybackStarted(this);
        showImage();
    }

    private void onPlaybackStopped()
    {
        // Every pause, stop, failed preparation and completion ends a tracked start here.
        _tracker.trackStop();
        _mediaPlaybackManager.onPlaybackStopped(this);
        showImage();
    }

    //
    // Images
    //

    private void showImage()
    {
        final boolean playing = isPlaying();
        // The image shows what a tap would do: the pause image while playing, the play image
        // otherwise.
        final RefCountedBitmap bitmap = playing ? _pauseBitmap : _playBitmap;
        if (bitmap != null)
        {
            _imageView.setImageBitmap(bitmap.getBitmap());
        }
        else
        {
            // Used when no decoded bitmap is held, because the asset is missing, did not decode or
            // the images were unloaded.
            _imageView.setImageResource(playing ? R.drawable.audio_overlay_pause : R.drawable.audio_overlay_play);
        }
    }

    /**
     * Decodes the play and pause images on the background executor; the overlay is ready once
     * they are decoded or have failed, with the default images in their place.
     */
    @Override
    public boolean loadContent()
    {
        // No new decode starts while one is running, while a bitmap is held, or when there is no
        // asset to decode. Example: an overlay with neither asset shows the built-in images, is
        // fully ready at once, and the method returns false.
        if (_isLoadingImages || _playBitmap != null || _pauseBitmap != null || (_playAsset == null && _pauseAsset == null))
        {
            // While a decode is running, readiness is left to onImagesDecoded.
            if (!_isLoadingImages)
            {
                showImage();
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
            }
            return false;
        }
        // Set before the task is queued, so a second load on the UI thread sees it and does not
        // queue another decode.
        _isLoadingImages = true;
        _executor.execute(new Runnable() {
            @Override
            public void run()
            {
                // Both decodes run in one task; a missing asset or a failed decode yields null,
                // and that image falls back to its drawable.
                final RefCountedBitmap play = decode(_playAsset);
                final RefCountedBitmap pause = decode(_pauseAsset);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        onImagesDecoded(play, pause);
                    }
                });
            }
        });
        return true;
    }

    private RefCountedBitmap decode(Asset asset)
    {
        return asset != null ? _bitmapFactory.decodeFile(asset.uri.getPath()) : null;
    }

    private void onImagesDecoded(RefCountedBitmap play, RefCountedBitmap pause)
    {
        // unloadContent clears the flag, so bitmaps decoded after an unload are released here
        // instead of being kept.
        if (!_isLoadingImages)
        {
            // Unloaded meanwhile.
            if (play != null)
            {
                play.release();
            }
            if (pause != null)
            {
                pause.release();
            }
            return;
        }
        _isLoadingImages = false;
        // Either bitmap may be null, and showImage handles that case.
        _playBitmap = play;
        _pauseBitmap = pause;
        showImage();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
    }

    @Override
    public void unloadContent()
    {
        // Stopping first releases the player and reports the stop to the manager and tracker
        // before the images go.
        stop();
        // Clearing the flag makes a decode that is still running release its bitmaps when it
        // finishes.
        _isLoadingImages = false;
        // The image view lets go of the bitmap before its reference is released.
        _imageView.setImageDrawable(null);
        if (_playBitmap != null)
        {
            _playBitmap.release();
            _playBitmap = null;
        }
        if (_pauseBitmap != null)
        {
            _pauseBitmap.release();
            _pauseBitmap = null;
        }
    }

    //
    // IOverlayActionTarget
    //

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event)
    {
        // Posted to the UI thread because the playback fields are only touched there.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Action names are matched case-insensitively against the three playback actions.
                if (ACTION_PLAY.equalsIgnoreCase(action.name))
                {
                    play(false);
                }
                else if (ACTION_PAUSE.equalsIgnoreCase(action.name))
                {
                    pause();
                }
                else if (ACTION_TOGGLE.equalsIgnoreCase(action.name))
                {
                    toggle();
                }
                else
                {
                    DpsLog.w(DpsLogCategory.AUDIO, "AudioOverlayView %s cannot run %s", _overlay.id, action);
                    // An unknown action is logged and cancelled, and done is never reported for
                    // it.
                    delegate.cancel();
                    return;
                }
                delegate.done();
            }
        });
    }

    //
    // IOverlayView
    //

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
}
