/*
 * Shows a video in a frame with a control bar pinned to the bottom, and keeps the player in step
 * with a VideoOverlayViewModel that outlives the player. loadContent opens the video when the
 * lifecycle delegate reports IN_VIEW and closes it otherwise. Opening restores the model's seek
 * time and playing flag, so the video resumes where it stopped. Changes to the model made
 * elsewhere reach the player through the signal handlers. Actions arrive on any thread and run on
 * the UI thread. goFullscreen writes the current state into the model, marks that model as the
 * folio's full-screen video and starts FullscreenVideoActivity.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.overlays.ITrackableOverlay;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.content.overlays.binding.IOverlayActionTarget;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.OverlayAction;
import mx.org.cydemex.gaceta.folioview.model.ContentViewModel.DispatchChange;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.model.VideoOverlayViewModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * A video played inside its bounds, with controls that show on a tap. The video is opened while
 * the overlay is in view and closed when it leaves; its position and playing state live in the
 * view model, so the video goes on where it was, also after full screen. Actions: play, pause and
 * toggle.
 */
public class VideoOverlayView extends FrameLayout implements IOverlayView, IOverlayActionTarget, ITrackableOverlay
{
    /**
     * Set by the inject call in the constructor, so these fields are null until that line has run;
     * the lifecycle delegate built right after it is handed _backgroundExecutor.
     */
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _backgroundExecutor;

    private final Article _article;
    private final VideoOverlayViewModel _viewModel;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final CustomVideoView _videoView;
    private final CustomVideoControls _controls;
    /**
     * True from openVideo until closeVideo. It makes both methods do nothing on a repeated call,
     * and it stops the handlers from driving a player that has no video.
     */
    private boolean _isVideoOpen = false;

    /**
     * Kept in fields: signals hold their handlers weakly. Changes made by this view's own player,
     * or while the video plays full screen, are not followed.
     */
    private final Signal.Handler<CustomVideoView> _seekTimeChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView producer)
        {
            if (producer != _videoView && !isFullscreen() && _isVideoOpen)
            {
                _videoView.seekToSilently(_viewModel.getSeekTime());
            }
        }
    };
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object producer)
        {
            if (producer != _videoView && !isFullscreen() && _isVideoOpen)
            {
                if (_viewModel.isPlaying())
                {
                    _videoView.startSilently();
                }
                else
                {
                    _videoView.pauseSilently();
                }
            }
        }
    };
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity)
        {
            // The reader's pause only: the full-screen player's pause comes after it has handed the video back.
            if (activity instanceof FolioActivity && !isFullscreen() && _videoView.isPlaying())
            {
                _videoView.pause();
            }
        }
    };

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel viewModel,
            Orientation orientation, OverlayBindingActionService bindingService,
            ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        super(context);
        // Must run before the delegate below is built, because the delegate receives
        // _backgroundExecutor and onAutoStart uses _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _viewModel = viewModel;
        // The delegate handles auto start from the model's autoStart and autoStartDelay and calls
        // onAutoStart. play(true) is posted to the UI thread so the views are touched there, and
        // true marks the start as automatic for the tracker.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, viewModel.model.autoStart,
                viewModel.model.autoStartDelay, _backgroundExecutor, activityLifecycleService, signalFactory) {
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

        _videoView = new CustomVideoView(context);
        _videoView.setViewModel(viewModel);
        addView(_videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _controls = new CustomVideoControls(context);
        // Hidden until a tap on the overlay or play() shows the bar; closeVideo hides it again.
        _controls.setVisibility(View.GONE);
        _controls.setOnFullscreenClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                goFullscreen();
            }
        });
        // Added after the video so the bar draws on top of it, at full width along the bottom
        // edge.
        addView(_controls, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                _controls.show();
            }
        });

        if (viewModel.model.contentDescriptionForAutomation != null)
        {
            setContentDescription(viewModel.model.contentDescriptionForAutomation);
        }

        // From here on, model changes and reader pauses reach this view through the three handlers
        // above.
        viewModel.getSeekTimeChangedSignal().add(_seekTimeChangedHandler);
        viewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    }

    private boolean isFullscreen()
    {
        // Compared by identity: this view counts as full screen only while the folio's full-screen
        // overlay is this exact view model.
        return _folioViewModel.getFullscreenVideoOverlay() == _viewModel;
    }

    //
    // Playback
    //

    private void openVideo()
    {
        // The URI is set first, so the seek and start that follow act on this video. The saved
        // time is restored only on the first open, because a second call while open does nothing.
        if (!_isVideoOpen)
        {
            _isVideoOpen = true;
            _videoView.setVideoURI(_viewModel.model.uri);
            _controls.setVideoView(_videoView);
            _videoView.seekToSilently(_viewModel.getSeekTime());
            if (_viewModel.isPlaying())
            {
                _videoView.startSilently();
            }
        }
    }

    private void closeVideo()
    {
        // The controls are detached and hidden before the player stops, so the bar is not left
        // tied to a stopped player. The view model is not written here.
        if (_isVideoOpen)
        {
            _isVideoOpen = false;
            _controls.setVideoView(null);
            _controls.setVisibility(View.GONE);
            _videoView.stop();
        }
    }

    void play(boolean autoStarted)
    {
        // Opens the video first if it is closed, so a play action also works when loadContent has
        // not opened it.
        openVideo();
        // Tracked before playback starts; autoStarted separates an automatic start from one made
        // by a tap or an action.
        _viewModel.getTracker().trackStart(autoStarted);
        _videoView.start();
        _controls.show();
    }

    void pause()
    {
        // Pauses only a player that reports playing, so a pause action on a stopped player does
        // nothing.
        if (_videoView.isPlaying())
        {
            _videoView.pause();
        }
    }

    /**
     * Hands the video over to the full-screen player, which goes on from the same position and
     * gives it back when it finishes.
     */
    void goFullscreen()
    {
        // Example: an open video at position 12000 that is playing writes 12000 and true to the
        // model. A closed video keeps the model's own seek time, since a closed player has no
        // position to give.
        final boolean wasPlaying = _videoView.isPlaying();
        final int position = _isVideoOpen ? _videoView.getCurrentPosition() : _viewModel.getSeekTime();
        _videoView.pauseSilently();
        // The model is filled in before the overlay is marked full screen, so the full-screen
        // player finds the position and playing state already there.
        _viewModel.setSeekTime(position, _videoView, DispatchChange.NO);
        _viewModel.setPlaying(wasPlaying, _videoView, DispatchChange.NO);
        _folioViewModel.setFullscreenVideoOverlay(_viewModel);

        final Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the call.
        if (!(getContext() instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }

    //
    // IOverlayActionTarget
    //

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event)
    {
        // All work, including the answer to the delegate, runs on the UI thread, because actions
        // may arrive from the background executor.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Names match without regard to case. toggle decides by the player's current
                // state: it plays whenever the player does not report playing.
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
                    if (_videoView.isPlaying())
                    {
                        pause();
                    }
                    else
                    {
                        play(false);
                    }
                }
                else
                {
                    DpsLog.w(DpsLogCategory.VIDEO, "VideoOverlayView %s cannot run %s", _viewModel.model.id, action);
                    // An unknown action answers cancel instead of done, and the return skips done,
                    // so the delegate gets exactly one answer on every path.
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

    /**
     * The video is open only while the overlay is in view. It can be shown at once.
     */
    @Override
    public boolean loadContent()
    {
        boolean opened = false;
        // Returns true only when this call opened the video. For example, the first in-view load
        // returns true, a repeated in-view load returns false, and any other state closes the
        // video and returns false.
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            opened = !_isVideoOpen;
            openVideo();
        }
        else
        {
            closeVideo();
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
        return opened;
    }

    @Override
    public void unloadContent()
    {
        // Safe to call whether or not the video is open, because closeVideo ignores a video that
        // is already closed; tracking stops in both cases.
        closeVideo();
        _viewModel.getTracker().trackStop();
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _viewModel.getTracker();
    }

    @Override
    public Overlay getData()
    {
        return _viewModel.model;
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
