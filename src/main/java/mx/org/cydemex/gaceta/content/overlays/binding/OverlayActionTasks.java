/*
 * Turns overlay action models into Runnables that carry out the actions.
 * internalCreateTaskForAction picks a task class from the action's type and recurses into groups.
 * Children of a group are built with forGroup true, so a simple action there blocks until its
 * target reports done or cancel. Cancellation moves upward as CancellationException, which the
 * sequence and parallel loops catch to stop quietly. Sequences run their children in order on the
 * calling thread, parallel groups hand them to a background executor and wait on each pass, and
 * link tasks post their work to the UI thread.
 */
package mx.org.cydemex.gaceta.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.analytics.UrlDestination;
import mx.org.cydemex.gaceta.content.overlays.IOverlayView;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.BaseOverlayAction;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.OpenLinkAction;
import mx.org.cydemex.gaceta.foliomodel.OverlayAction;
import mx.org.cydemex.gaceta.foliomodel.OverlayActionGroup;
import mx.org.cydemex.gaceta.foliomodel.SleepOverlayAction;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.UriUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

public class OverlayActionTasks {

    /**
     * This is the public entry point. It builds with forGroup false, so a lone top-level simple
     * action does not wait for its target. It returns null for a null or unsupported action.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action,
                                               IOverlayView sender,
                                               String overlayId,
                                               OnEventOverlayBinding.Type type,
                                               OverlayBindingActionService bindingService) {
        return internalCreateTaskForAction(action, sender, overlayId, type, bindingService, false);
    }

    private static Runnable internalCreateTaskForAction(BaseOverlayAction action,
                                                        IOverlayView sender,
                                                        String overlayId,
                                                        OnEventOverlayBinding.Type type,
                                                        OverlayBindingActionService bindingService,
                                                        boolean forGroup) {
        Runnable task = null;

        // The specific action types are tested before the general OverlayAction branch, which
        // turns whatever reaches it into a SimpleActionTask.
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;

            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group with exactly one child and loopCount 1 collapses to that
                // child's own task, keeping the caller's forGroup value. For example, a group of
                // [A] with loopCount 1 returns A's task, while a group of [A] with loopCount 2
                // becomes a ParallelActionTask.
                if (group.actions == null || group.actions.size() != 1 || group.loopCount != 1) {
                    task = new ParallelActionTask(group, sender, overlayId, type, bindingService);

                } else {
                    // Only one action run once, so run it directly instead of wrapping it in a group.
                    task = internalCreateTaskForAction(group.actions.get(0),
                                                       sender,
                                                       overlayId,
                                                       type,
                                                       bindingService,
                                                       forGroup);
                }
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                // A group whose type is neither PARALLEL nor SEQUENCE leaves task null and is
                // logged below.
                task = new SequenceActionTask(group, sender, overlayId, type, bindingService);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // A loopCount of zero or less counts as one pass, and the repeats become one long
            // sleep. For example, timeInMs 500 with loopCount 3 gives a single 1500 ms sleep.
            int repeat = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;

            task = new SleepActionTask(sleepAction.timeInMs * repeat);
        } else if (action instanceof OpenLinkAction) {
            task = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
        } else if (action instanceof OverlayAction) {
            task = new SimpleActionTask((OverlayAction) action, sender, type, bindingService, forGroup);
        }

        // Null is still returned after logging. The group constructors skip null children, so an
        // unsupported action drops out of its group.
        if (task == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
        }

        return task;
    }

    /**
     * A target reports completion through done() or cancel(). The task calls await() to block
     * until then and checks isCanceled() afterwards.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {

        void await();

        boolean isCanceled();
    }

    /**
     * Finds the overlay the action points at and runs the action on it. Inside a group it also
     * waits for the target to finish.
     */
    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OverlayBindingActionService _bindingService;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(OverlayAction action,
                         IOverlayView sender,
                         OnEventOverlayBinding.Type type,
                         OverlayBindingActionService bindingService,
                         boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = type;
        }

        @Override
        public void run() {
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                // Run action
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            final ActionTaskDelegate delegate;

            // Inside a group, the blocking delegate makes run() return only after the target calls
            // done or cancel, so the next step of a sequence waits. A top-level action returns as
            // soon as executeAction does.
            if (_forGroup) {
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }

            target.executeAction(_action, delegate, _event);
            delegate.await();

            // Throwing here is what stops the enclosing group's loop when a target cancels.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        /**
         * When the sender has an article and the action names a target, the overlay is looked up
         * by that id. If no view is found, or the view is not an IOverlayActionTarget, the result
         * is null and run does nothing. Without an article or target id, the sender itself is used
         * if it can take actions.
         */
        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;

            if (_sender.getArticle() != null && _action.target != null) {
                View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);

                if (view instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) view;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }
            return target;
        }
    }

    /**
     * Used for top-level actions: nothing waits and nothing is ever reported as canceled.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {
            // Do nothing
        }

        @Override
        public void await() {
            // Do nothing
        }

        @Override
        public void cancel() {
            // Do nothing
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * A single-count latch is released by either done or cancel. Repeated calls do no harm,
     * because counting down a latch already at zero does nothing.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {

        private final CountDownLatch _flag = new CountDownLatch(1);
        private volatile boolean _canceled = false;

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting is reported as cancellation, so the enclosing group
                // stops the same way it does for a target cancel.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // _canceled is set before the latch is released, so a waiter that wakes from await and
            // then calls isCanceled sees true.
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Blocks whatever thread runs it. Inside a sequence, this delays the next child by the stored
     * time.
     */
    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                // An interrupt during the sleep becomes a CancellationException, which ends the
                // enclosing group loop.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    public static class OpenLinkActionTask implements Runnable {

        private final Uri _uri;
        private final boolean _openInApp;
        private final String _overlayId;
        @Inject NavigationController _navigationController;
        @Inject TrackerService _trackerService;
        @Inject ExternalIntentHandler _externalIntentHandler;
        @Inject FileUtils _fileUtils;
        @Inject FolioViewModel _folioViewModel;
        @Inject ThreadUtils _threadUtils;
        private final boolean _requestConfirmation;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            // Injection must come first, because the URI resolution below already uses _fileUtils
            // and _folioViewModel.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            if (action.uri != null && action.uri.getScheme() == null) {
                // If scheme is null we create a local file uri
                File root = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio()
                        .getRoot(), "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + root.getAbsolutePath()));
            } else {
                _uri = action.uri;
            }

            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            // All handling is posted to the UI thread, which the dialog and navigation calls need.
            // run() returns without waiting, so a sequence continues before the link has been
            // handled.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scheme = _uri.getScheme();

                    // A URI that still has no scheme is only logged, and no tracking or navigation
                    // happens.
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    }
                    // First evaluate if it is a navto folio navigation link
                    else if (scheme.equalsIgnoreCase("navto")) {
                        // Scheme matching is case-insensitive. Each branch records the hyperlink
                        // overlay start before it navigates.
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        _navigationController.handleNavToUri(_uri);
                    }
                    // Then, evaluate if it is a goto folio navigation link
                    else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        _navigationController.handleGoToUri(_uri);
                    } else {
                        // If it is not a folio navigation link, it will be open as external link
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // Links with an http URI also record a URL click.
                        if (UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }
                        // Confirmation applies only to links that open outside the app and ask for
                        // it. Continue opens the link, and the null cancel listener just dismisses
                        // the dialog. Without a current activity, the link is logged and not
                        // opened.
                        if (!_openInApp && _requestConfirmation) {
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.dialog_external_link_title);
                                builder.setMessage(R.string.dialog_external_link_message);
                                builder.setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openUri();
                                    }
                                });
                                builder.setNegativeButton(R.string.dialog_button_cancel, null);
                                builder.create().show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }

                    }
                }
            });

        }

        /**
         * The openInApp flag is passed on so the navigation controller chooses where the link
         * opens.
         */
        private void openUri() {
            _navigationController.handleUri(_uri, _openInApp);
        }
    }

    /**
     * Children are built with forGroup true, so each one blocks until it finishes. They all run in
     * list order on the thread that calls run().
     */
    private static class SequenceActionTask implements Runnable {
        private final OverlayActionGroup _group;

        private final List<Runnable> _tasks = new ArrayList<>();

        SequenceActionTask(OverlayActionGroup group,
                           IOverlayView sender,
                           String overlayId,
                           OnEventOverlayBinding.Type event,
                           OverlayBindingActionService bindingService) {
            _group = group;

            for (BaseOverlayAction action : group.actions) {
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            // An empty task list only logs. A negative loopCount repeats until a child throws
            // CancellationException, zero runs nothing, and n runs n full passes. For example,
            // children A and B with loopCount 2 run A, B, A, B.
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // return silently
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (Runnable runnable : _tasks) {
                runnable.run();
            }
        }
    }

    /**
     * Starts every child on the background executor and waits for them all before the next loop.
     * A negative loopCount loops until a child or the wait is cancelled.
     */
    public static class ParallelActionTask implements Runnable {

        /**
         * Filled by the application graph in the constructor before any loop runs.
         */
        @Inject BackgroundExecutor _backgroundExecutor;
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        ParallelActionTask(OverlayActionGroup group,
                           IOverlayView sender,
                           String overlayId,
                           OnEventOverlayBinding.Type event,
                           OverlayBindingActionService bindingService) {
            MainApplication.getApplication().getApplicationGraph().inject(this);

            _group = group;

            for (BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);

                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            // An empty task list or a loopCount of zero means no pass runs, and the method only
            // logs.
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // return silently
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Exceptions from children happen on executor threads; a child's cancellation is passed on
         * to run() once every child has ended.
         */
        private void runActions() throws CancellationException {
            // The latch is sized to the child count. Every wrapper counts down in finally, so the
            // wait ends even when a child throws something other than CancellationException.
            final CountDownLatch ended = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            // Several executor threads may set the flag at once, and the atomic
                            // keeps the write visible to the waiting thread.
                            canceled.set(true);
                        } finally {
                            ended.countDown();
                        }
                    }
                });
            }
            try {
                ended.await();
            } catch (InterruptedException e) {
                // If the waiting thread is interrupted, the pass ends as canceled, while children
                // already handed to the executor keep running.
                throw new CancellationException();
            }
            if (canceled.get()) {
                throw new CancellationException();
            }
        }
    }
}
