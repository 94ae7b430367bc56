/*
 * Extends the generic content lifecycle for overlays with two extras. First, it registers the
 * overlay's view with the binding action service on in-view, near and far transitions. Second, an
 * optional auto-start calls onAutoStart once the overlay is in view, focused and free of
 * visibility blockers. A DelayedStarter runs the auto-start, on the supplied executor when there
 * is one. The start is cancelled on near or far transitions, on a manual start, or when the folio
 * activity pauses, and losing focus resets it. The _starter field is the shared state: while it is
 * set, no second start is scheduled.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.app.Activity;

import java.util.concurrent.Executor;

import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.controller.WindowLocation;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    /**
     * _starter is non-null from scheduling until a reset or a successful cancel. While it is set,
     * autoStart does nothing.
     */
    private boolean _autoStart;
    /**
     * The delay is in milliseconds, as passed to Object.wait. Zero or less means start without
     * waiting.
     */
    private int _autoStartDelay;
    private Executor _executor;
    private DelayedStarter _starter;
    private final ActivityLifecycleService _activityLifecycleService;
    /**
     * Kept in a final field so that the same handler instance can be removed from the paused
     * signal in onExitFar.
     */
    private final Signal.Handler<Activity> _activityPausedHandler;
    private OverlayBindingActionService _bindingService;

    public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay,
            Executor executor, ActivityLifecycleService activityLifecycleService,
            SignalFactory sf) {
        // Without a binding service, the overlay is never registered or unregistered.
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, sf);
    }

    public OverlayLifecycleDelegate(IOverlayView content,
            OverlayBindingActionService bindingService, SignalFactory sf) {
        // In this mode auto-start is off, there is no executor and no pause handler is registered.
        this(content, bindingService, false, 0, null, null, sf);
    }

    public OverlayLifecycleDelegate(IOverlayView content,
            OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay,
            Executor executor, ActivityLifecycleService activityLifecycleService,
            SignalFactory sf) {
        super(content, LoadPriority.ContentType.OVERLAY, sf);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        // The pause handler is only created and subscribed when a lifecycle service is given. The
        // else branch exists because both final fields must be assigned.
        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;

            // Cancel a pending autostart when the folio activity is paused.
            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity object) {
                    // Pauses of any other activity are ignored.
                    if (object instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };
            activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    @Override
    public void onInView() {
        // Registration precedes the base call. autoStart follows it, so canAutoStart sees the
        // state the base call leaves.
        registerWithBindingService();
        super.onInView();
        autoStart();
    }

    /**
     * Hook that DelayedStarter calls when auto-start fires, possibly on the executor's thread.
     * Subclasses override it.
     */
    public void onAutoStart() {
        // No-op
    }

    /**
     * Manually start the overlay, canceling any possible delayed autostart.
     */
    public void manuallyStart() {
        // Outside IN_VIEW this only logs an error and leaves any pending auto-start untouched.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS,
                    "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                    _content.getClass().getSimpleName(), _state);
            return;
        }
        // Only the pending auto-start is cancelled here. Nothing else is started by this method.
        cancelAutoStart();
    }

    @Override
    public void onNear(int neighborDirection, WindowLocation windowLocation) {
        // Leaving IN_VIEW cancels a pending start. If that start already ran, _starter stays set
        // until unfocus resets it.
        registerWithBindingService();
        super.onNear(neighborDirection, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onFar(int neighborDirection, WindowLocation windowLocation) {
        registerWithBindingService();
        super.onFar(neighborDirection, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        // Unregistering and removing the pause handler happen only here, so a delegate that never
        // reaches exit-far stays subscribed to the paused signal.
        unregisterWithBindingService();
        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Unfocus resets rather than cancels, so _starter is cleared even after a start has run,
        // and the next focus can auto-start again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object source) {
        boolean vis = super.removeVisibilityBlocker(source);
        // Removing a blocker may satisfy the last auto-start condition, so auto-start is retried.
        // The result returned is the base class's.
        autoStart();
        return vis;
    }

    protected boolean canAutoStart() {
        // All three must hold: IN_VIEW, focused, and an empty set of visibility blockers.
        return ((_state == IContentLifecycle.LifecycleState.IN_VIEW) && _isFocused && _visibilityBlockers.isEmpty());
    }

    private void autoStart() {
        // The null check on _starter keeps this to at most one starter until it is cleared.
        if (_autoStart && (_starter == null) && canAutoStart()) {
            // With no delay and no executor, the start runs synchronously on the caller's thread,
            // inside this call.
            if (_autoStartDelay <= 0) {
                _starter = new DelayedStarter(0);
                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    _starter.run();
                }
            } else {
                // A positive delay always goes to the executor, because the starter blocks in wait
                // for the whole delay.
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        // If cancel reports that the start already happened, _starter is kept, so no second start
        // is scheduled before resetAutoStart.
        if ((_starter != null) && _starter.cancel()) {
            _starter = null;
        }
    }

    private class DelayedStarter implements Runnable {

        private boolean _canceled = false;
        private boolean _hasStarted = false;
        private int _delay;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {
            // wait releases this starter's monitor, so cancel can run during the delay, and its
            // notifyAll ends the wait early. An interrupt also just ends the wait.
            if (_delay > 0) {
                try {
                    wait(_delay);
                } catch (InterruptedException e) {
                    // no-op
                }
            }
            // State and focus are checked again after the delay. For example, with a 500 ms delay
            // and focus lost at 200 ms, onUnfocus cancels and wakes the starter, so nothing
            // starts. Visibility blockers are not checked at this point.
            if (!_canceled
                    && (OverlayLifecycleDelegate.this._state == IContentLifecycle.LifecycleState.IN_VIEW)
                    && OverlayLifecycleDelegate.this._isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        public synchronized boolean cancel() {
            // Returns false only once onAutoStart has been called, telling the caller the cancel
            // came too late.
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            // The cast relies on the content given to every constructor being an IOverlayView.
            Article a = ((IOverlayView) _content).getArticle();
            Overlay o = ((IOverlayView) _content).getData();
            _bindingService.registerOverlay(a, o, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article a = ((IOverlayView) _content).getArticle();
            Overlay o = ((IOverlayView) _content).getData();
            // Unregistering needs only the article and the overlay, not the view.
            _bindingService.unregisterOverlay(a, o);
        }
    }
}
