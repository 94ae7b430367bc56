package mx.org.cydemex.gaceta.analytics;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;

/**
 * Reports the app start when its first activity resumes, and the app close when its last activity
 * is destroyed (not when one is only recreated for a configuration change).
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {

    /**
     * Lazy, because the tracker service holds this monitor.
     */
    private final Lazy<TrackerService> _trackerService;

    /** Activities resumed at least once and not destroyed yet. */
    private final Set<Activity> _activities = new HashSet<Activity>();
    /**
     * True from a start report until its close report, so each start has at most one close.
     */
    private boolean _appRunning = false;

    // Kept in fields: signals hold their handlers weakly.
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            onActivityResumed(activity);
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            onActivityDestroyed(activity);
        }
    };

    @Inject
    public AnalyticsAppStartCloseMonitor(ActivityLifecycleService activityLifecycleService,
                                         Lazy<TrackerService> trackerService) {
        _trackerService = trackerService;
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
    }

    private synchronized void onActivityResumed(Activity activity) {
        _activities.add(activity);
        // Only the first resume after a close reports a start; a second activity resuming, or one
        // resuming again, reports nothing.
        if (!_appRunning) {
            _appRunning = true;
            _trackerService.get().trackAppStart();
        }
    }

    private synchronized void onActivityDestroyed(Activity activity) {
        _activities.remove(activity);
        // Rotating the only activity destroys it with isChangingConfigurations() true, so no close
        // is sent. Its recreation resumes with _appRunning still true, so no new start is sent
        // either.
        if (_appRunning && _activities.isEmpty() && !activity.isChangingConfigurations()) {
            _appRunning = false;
            _trackerService.get().trackAppClose();
        }
    }
}
