/*
 * Turns the application's activity lifecycle callbacks into signals, so other objects can
 * subscribe without registering callbacks themselves. The constructor registers one private
 * listener with the application. Each callback forwards its activity, paired with the bundle where
 * one is given, to the matching signal. Being a singleton, the service makes a single
 * registration.
 */
package mx.org.cydemex.gaceta.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

@Singleton
public class ActivityLifecycleService
{
	/**
	 * Pairs an activity with the bundle that a callback received; the bundle is null in
	 * onActivityCreated when there is no saved state.
	 */
	public static class ActivityBundle
	{
		public final Activity activity;
		public final Bundle bundle;

		public ActivityBundle(Activity activity, Bundle bundle)
		{
			this.activity = activity;
			this.bundle = bundle;
		}
	}

	// region Fields - Private
	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;
	// endregion

	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
	{
		// The listener is an inner class that reads this instance's signal fields, so it
		// dispatches through the signals assigned below.
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}

	/**
	 * Only the resumed, post-resumed, paused and destroyed signals have getters, and subscribers
	 * use these to react to each activity.
	 */
	public Signal<Activity> getActivityResumedSignal()
	{
		return _activityResumedSignal;
	}

	public Signal<Activity> getActivityPostResumedSignal()
	{
		return _activityPostResumedSignal;
	}

	public Signal<Activity> getActivityPausedSignal()
	{
		return _activityPausedSignal;
	}

	public Signal<Activity> getActivityDestroyedSignal()
	{
		return _activityDestroyedSignal;
	}

	// region Helper Classes
	private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			// Wraps savedInstanceState, which may be null, so that one signal payload carries both
			// callback arguments.
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			_activityStartedSignal.dispatch(activity);
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			_activityResumedSignal.dispatch(activity);

			// Dispatched right after the resumed signal so its listeners
			// respond to onResume events first.
			_activityPostResumedSignal.dispatch(activity);
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			_activityPausedSignal.dispatch(activity);
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			_activityStoppedSignal.dispatch(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
			// outState is the bundle the activity is about to save, so listeners can write into it
			// here.
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			_activityDestroyedSignal.dispatch(activity);
		}

	}
}
