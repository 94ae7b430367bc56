/*
 * Runs SettingsActivity and InAppBrowserActivity through their lifecycles with Robolectric. After
 * each step it checks MainApplication's current activity and how many times
 * ActivityLifecycleService's resumed signal fired. The handler sits in a field so the weakly held
 * signal keeps it for the whole test.
 */
package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import mx.org.cydemex.gaceta.InAppBrowserActivity;
import mx.org.cydemex.gaceta.library.settings.SettingsActivity;
import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The base activities make themselves MainApplication's current activity while resumed. */
public class DpsActivityTest extends AppTestCase {

	/**
	 * Each resumed activity is appended; three resumes are expected: settings at setup, settings
	 * again, then the browser.
	 */
	private final List<Activity> _resumed = new ArrayList<Activity>();
	// Signals hold their handlers weakly.
	private final Signal.Handler<Activity> _onResumed = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			_resumed.add(activity);
		}
	};

	@Test
	public void resumedActivityIsCurrentUntilPaused() {
		get(ActivityLifecycleService.class).getActivityResumedSignal().add(_onResumed);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		assertSame(settings.get(), MainApplication.getCurrentActivity());
		assertEquals(1, _resumed.size());
		// Pausing clears the current activity.
		settings.pause();
		assertNull(MainApplication.getCurrentActivity());

		// The fragment-hosting base does the same; a paused activity does not clear its successor.
		settings.resume();
		// The browser is built while settings is resumed again and replaces it as current once its
		// own setup resumes it.
		ActivityController<InAppBrowserActivity> browser = Robolectric.buildActivity(InAppBrowserActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:18080/content/folios/sample1/a2/web/index.html")).setup();
		assertSame(browser.get(), MainApplication.getCurrentActivity());
		// Settings pauses after the browser resumed, and the current activity stays the browser.
		settings.pause().stop().destroy();
		assertSame(browser.get(), MainApplication.getCurrentActivity());
		browser.pause().stop().destroy();
		// The browser's pause clears it, leaving no current activity.
		assertNull(MainApplication.getCurrentActivity());
		assertEquals(3, _resumed.size());
	}
}
