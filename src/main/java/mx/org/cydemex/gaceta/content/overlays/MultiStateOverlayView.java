/*
 * Shows one state of a multi-state overlay at a time, building a fresh StateView for each state it
 * moves to and then swapping it in, or cross-fading it in over the old one. State changes go
 * through showNextState, showPreviousState and showState. These are reached from binding actions
 * through executeAction, from a sideways fling through the gesture listener, and from a
 * PlaySlideshowTask that steps every interval on the main looper. The lifecycle delegate holds the
 * current StateView, and any one still fading out, as children, and the overlay's ready state
 * mirrors the current StateView's. Each state change writes the state id to the data store, and
 * the constructor reads it back.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.overlays.ITrackableOverlay;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.content.overlays.binding.IOverlayActionTarget;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.MultiStateOverlay;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.OverlayAction;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * Shows one state of a multi-state overlay at a time. The state changes by action (nextState,
 * previousState, goToState with a stateId), by a swipe, or by the slideshow, which plays when the
 * overlay autostarts or on a play action and stops on pause, on unfocus or when the activity
 * pauses. The state shown is kept in the data store, so a rebuilt view shows it again.
 */
public class MultiStateOverlayView extends FrameLayout implements IOverlayView, IOverlayActionTarget, ITrackableOverlay
{
    /**
     * These names are matched case-insensitively in executeAction.
     */
    public static final String ACTION_NEXT_STATE = "nextState";
    public static final String ACTION_PREVIOUS_STATE = "previousState";
    public static final String ACTION_GO_TO_STATE = "goToState";
    /**
     * Parameter key that holds the target state id for goToState.
     */
    public static final String ACTION_PARAM_STATE_ID = "stateId";

    /**
     * In milliseconds; used when the overlay's interval is zero or negative.
     */
    private static final int DEFAULT_SLIDESHOW_INTERVAL = 2000;

    /**
     * Injected at the top of the constructor, which must stay before the lifecycle delegate is
     * built and before showState runs, as both read these fields.
     */
    @Inject
    SlideshowAnimator _slideshowAnimator;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    BackgroundExecutor _backgroundExecutor;
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final Orientation _orientation;
    private final OverlayFactory _overlayFactory;
    private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
    private final ThreadUtils _threadUtils;
    /**
     * Copied once from overlay.states in that map's iteration order; indices into this list are
     * what _currentStateIndex, the slideshow and swipes step through.
     */
    private final List<MultiStateOverlay.State> _states;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    private StateView _currentStateView = null;
    /**
     * -1 means no state is shown yet, so the first showState(0) is not rejected as the current
     * index.
     */
    private int _currentStateIndex = -1;
    /**
     * Non-null while a slideshow is running; startSlideshow checks it so only one task runs at a
     * time.
     */
    private PlaySlideshowTask _slideshowTask = null;
    /**
     * The cross-fade in progress. It is ended before another starts, so the older view is removed
     * before a newer one fades in.
     */
    private AnimatorSet _transition = null;

    /**
     * Kept in fields: signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent stateView)
        {
            // Any ready change of a state view re-derives the overlay's own ready state from the
            // current one.
            updateReadyState();
        }
    };
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity)
        {
            // Only the folio activity's pause stops the slideshow; pauses of other activities are
            // ignored.
            if (activity instanceof FolioActivity)
            {
                stopSlideshow();
            }
        }
    };

    public MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore,
            Context context, Orientation orientation, OverlayFactory overlayFactory,
            ActivityLifecycleService activityLifecycleService,
            PlaySlideshowTaskFactory playSlideshowTaskFactory, SignalFactory signalFactory,
            ThreadUtils threadUtils, OverlayBindingActionService bindingService)
    {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _playSlideshowTaskFactory = playSlideshowTaskFactory;
        _threadUtils = threadUtils;
        _states = new ArrayList<MultiStateOverlay.State>(overlay.states.values());
        _tracker = new OverlayTracker(overlay, article, OverlayType.MULTISTATE);
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, overlay.autoStart,
                overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService, signalFactory) {
            @Override
            public void onAutoStart()
            {
                // Posted to the UI thread before tracking and starting the slideshow.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The start is tracked with true here, where a swipe passes false.
                        _tracker.trackStart(true);
                        startSlideshow();
                    }
                });
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                stopSlideshow();
            }

            @Override
            public void onExitFar()
            {
                stopSlideshow();
                super.onExitFar();
            }
        };
        // The handler is held in a field because the signal keeps it only weakly.
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // The state shown last, else the first one.
        int initialIndex = 0;
        // With no data store, nothing is read and the first state is shown; the stored value is
        // compared through toString.
        final Object savedStateId = dataStore != null ? dataStore.getOverlayData(overlay.id) : null;
        // For example, a saved "s2" among states s1, s2, s3 gives index 1. An id no longer in the
        // overlay falls back to 0.
        if (savedStateId != null && indexOfState(savedStateId.toString()) >= 0)
        {
            initialIndex = indexOfState(savedStateId.toString());
        }
        // Not animated, since there is no previous view to fade from.
        showState(initialIndex, false);
    }

    /**
     * Returns -1 for an unknown id, and for a null one, because equals(null) is false; showState
     * then rejects the -1.
     */
    private int indexOfState(String stateId)
    {
        for (int i = 0; i < _states.size(); i++)
        {
            if (_states.get(i).id.equals(stateId))
            {
                return i;
            }
        }
        return -1;
    }

    //
    // States
    //

    /**
     * Returns false when there is no next state (the last one is shown and the overlay does not
     * loop).
     */
    boolean showNextState(boolean animated)
    {
        // With 3 states at index 2, the next index is 3. A looping overlay wraps to 0; otherwise
        // this returns false and nothing changes.
        int index = _currentStateIndex + 1;
        if (index >= _states.size())
        {
            if (!_overlay.loop)
            {
                return false;
            }
            index = 0;
        }
        return showState(index, animated);
    }

    boolean showPreviousState(boolean animated)
    {
        // Mirrors showNextState: from index 0, a looping overlay wraps to the last state.
        int index = _currentStateIndex - 1;
        if (index < 0)
        {
            if (!_overlay.loop)
            {
                return false;
            }
            index = _states.size() - 1;
        }
        return showState(index, animated);
    }

    boolean showState(int index, boolean animated)
    {
        // Out-of-range indices and the state already shown return false without rebuilding
        // anything.
        if (index < 0 || index >= _states.size() || index == _currentStateIndex)
        {
            return false;
        }
        final MultiStateOverlay.State state = _states.get(index);
        final StateView previous = _currentStateView;
        // A new StateView is built on every change; views of earlier states are not reused.
        final StateView next = _overlayFactory.createStateView(getContext(), _article, state, _dataStore, _orientation, _tracker);
        // Scaled to the current anchor scale before it is laid out.
        next.setContentScale(_folioViewModel.getCurrentFolioAnchorScale());
        addView(next, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The ready handler is attached before the view joins the lifecycle, so its first ready
        // change reaches updateReadyState.
        next.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
        // The current fields switch before the old view is handled, so updateReadyState below
        // reads the new state.
        _currentStateView = next;
        _currentStateIndex = index;
        _lifecycleDelegate.addChild(next.getLifecycleDelegate());
        if (_dataStore != null)
        {
            // The id is stored on every change, including slideshow steps.
            _dataStore.setOverlayData(_overlay.id, state.id);
        }
        DpsLog.d(DpsLogCategory.OVERLAYS, "MultiStateOverlayView %s shows state %s", _overlay.id, state.id);

        if (previous != null)
        {
            previous.getLifecycleDelegate().removeReadyToDisplayHandler(_stateReadyHandler);
            if (_transition != null)
            {
                // Ending an AnimatorSet fires its end listener, which removes the older view and
                // clears _transition before the new one is assigned.
                _transition.end();
            }
            if (animated)
            {
                // The previous view stays in the layout and in the lifecycle until its fade ends.
                _transition = _slideshowAnimator.crossfade(previous, next, new Runnable() {
                    @Override
                    public void run()
                    {
                        _transition = null;
                        removeStateView(previous);
                    }
                });
            }
            else
            {
                removeStateView(previous);
            }
        }
        // The ready state follows the new view; it may drop from ready until that view loads.
        updateReadyState();
        return true;
    }

    private void removeStateView(StateView stateView)
    {
        _lifecycleDelegate.removeChild(stateView.getLifecycleDelegate());
        removeView(stateView);
    }

    //
    // Slideshow
    //

    void startSlideshow()
    {
        // Overlays with a single state never start a slideshow.
        if (_slideshowTask == null && _states.size() > 1)
        {
            _slideshowTask = _playSlideshowTaskFactory.createPlaySlideshowTask(this,
                    _overlay.interval > 0 ? _overlay.interval : DEFAULT_SLIDESHOW_INTERVAL);
            _slideshowTask.start();
        }
    }

    void stopSlideshow()
    {
        if (_slideshowTask != null)
        {
            // Cancelling removes the pending step, so no further state changes come from this
            // task.
            _slideshowTask.cancel();
            _slideshowTask = null;
        }
    }

    /**
     * Makes the task that steps the slideshow on the UI thread.
     */
    static class PlaySlideshowTaskFactory
    {
        PlaySlideshowTask createPlaySlideshowTask(MultiStateOverlayView view, int interval)
        {
            return new PlaySlideshowTask(view, interval);
        }
    }

    /**
     * Shows the next state every interval ms until cancelled or until there is no next state.
     */
    static class PlaySlideshowTask implements Runnable
    {
        /**
         * The handler is on the main looper, so each step runs on the UI thread, where
         * showNextState must run.
         */
        private final Handler _handler = new Handler(Looper.getMainLooper());
        private final MultiStateOverlayView _view;
        private final int _interval;

        PlaySlideshowTask(MultiStateOverlayView view, int interval)
        {
            _view = view;
            _interval = interval;
        }

        void start()
        {
            // The first step comes one interval after start, not at once.
            _handler.postDelayed(this, _interval);
        }

        void cancel()
        {
            _handler.removeCallbacks(this);
        }

        @Override
        public void run()
        {
            // In a non-looping overlay, the last state makes showNextState return false;
            // stopSlideshow then clears the view's reference. A looping overlay runs until
            // cancelled.
            if (_view.showNextState(true))
            {
                _handler.postDelayed(this, _interval);
            }
            else
            {
                _view.stopSlideshow();
            }
        }
    }

    //
    // Touch
    //

    /**
     * A sideways swipe shows the next or previous state; without one it is left to the page.
     */
    private final OverlayGestureListener _gestureListener = new OverlayGestureListener(this) {
        @Override
        int usableScrollX(int dx)
        {
            // Claims the whole sideways scroll whenever there is another state to swipe to.
            return _states.size() > 1 ? dx : 0;
        }

        @Override
        boolean fling(float velocityX)
        {
            // A swipe stops any running slideshow and is tracked as a start with false.
            stopSlideshow();
            _tracker.trackStart(false);
            // Negative velocity, a leftward fling, goes forward; positive goes back. The result is
            // false at either end of a non-looping overlay, which leaves the fling to the page.
            return velocityX < 0 ? showNextState(true) : showPreviousState(true);
        }
    };

    //
    // IOverlayActionTarget
    //

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event)
    {
        // Actions run on the UI thread, whatever thread calls this.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                final String name = action.name;
                if (ACTION_NEXT_STATE.equalsIgnoreCase(name))
                {
                    showNextState(true);
                }
                else if (ACTION_PREVIOUS_STATE.equalsIgnoreCase(name))
                {
                    showPreviousState(true);
                }
                else if (ACTION_GO_TO_STATE.equalsIgnoreCase(name))
                {
                    // A missing or unknown stateId gives -1, which showState ignores; the action
                    // is still reported done.
                    showState(indexOfState(action.params.get(ACTION_PARAM_STATE_ID)), true);
                }
                else if (ACTION_PLAY.equalsIgnoreCase(name))
                {
                    startSlideshow();
                }
                else if (ACTION_PAUSE.equalsIgnoreCase(name))
                {
                    stopSlideshow();
                }
                else
                {
                    // Unrecognised actions are logged and cancelled rather than reported done.
                    DpsLog.w(DpsLogCategory.OVERLAYS, "MultiStateOverlayView %s cannot run %s", _overlay.id, action);
                    delegate.cancel();
                    return;
                }
                // Reached for every recognised action, even when no state changed.
                delegate.done();
            }
        });
    }

    //
    // IOverlayView
    //

    private void updateReadyState()
    {
        // While the lifecycle state is NONE the overlay reports NOT_READY, whatever its state view
        // reports.
        IContentLifecycle.ReadyState readyState = IContentLifecycle.ReadyState.NOT_READY;
        if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.NONE)
        {
            // An overlay with no states has no view and counts as fully ready.
            readyState = _currentStateView != null
                    ? _currentStateView.getLifecycleDelegate().getReadyState()
                    : IContentLifecycle.ReadyState.FULLY_READY;
        }
        _lifecycleDelegate.setReadyState(readyState);
    }

    @Override
    public boolean loadContent()
    {
        // Registered on each load and removed on unload; the swipe is handled only while loaded.
        _centralGestureDetector.addListener(_gestureListener);
        // The lifecycle state has changed by now, so the ready state is re-derived.
        updateReadyState();
        return false;
    }

    @Override
    public void unloadContent()
    {
        // The states unload themselves.
        _centralGestureDetector.removeListener(_gestureListener);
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
}
