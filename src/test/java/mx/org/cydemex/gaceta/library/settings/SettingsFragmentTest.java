/*
 * Opens SettingsActivity, finds its fragment by the tag "settingsFragment", and toggles two
 * checkbox preferences by clicking their list rows. It then checks what PreferencesService stores
 * and how TrackerService and AlertUtils respond. The usage box starts checked with no stored
 * answer, and tapping it stores false and turns tracking off. The HD download box, once checked on
 * a metered network, lets a download start straight away.
 */
package mx.org.cydemex.gaceta.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.AlertUtils;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.PreferencesService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsFragmentTest extends AppTestCase {

	/** Taps the preference's row as the reader does. */
	private static CheckBoxPreference tap(SettingsFragment fragment, int keyId) {
		// Finds the row by scanning the root adapter for this same preference instance and
		// clicking the list at that position. This runs the preference's own click handling, which
		// toggles and stores the value, instead of setting checked directly. If the preference is
		// not in the adapter, nothing is clicked and the box comes back unchanged.
		CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(fragment.getString(keyId));
		PreferenceScreen screen = fragment.getPreferenceScreen();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == box) {
				list.performItemClick(null, i, i);
			}
		}
		return box;
	}

	@Test
	public void settingsShowAndStoreTheReadersChoices() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settingsFragment");
		PreferencesService preferences = get(PreferencesService.class);
		TrackerService tracker = get(TrackerService.class);

		// Never answered: the box shows what the tracker does (on, as the viewer does not ask first)
		// and stores nothing, so the opt-in still counts as unanswered.
		CheckBoxPreference usage = (CheckBoxPreference) fragment.findPreference(fragment.getString(R.string.usage_tracking_prefkey));
		assertTrue(tracker.getTrackerEnabled());
		assertTrue(usage.isChecked());
		// The one-argument getBoolean gives a Boolean, and null here is what keeps the opt-in
		// counted as unanswered.
		assertNull(preferences.getBoolean(R.string.usage_tracking_prefkey));
		assertFalse(tap(fragment, R.string.usage_tracking_prefkey).isChecked());
		// The stored value is compared as Boolean.FALSE, which tells a stored false apart from the
		// earlier null.
		assertEquals(Boolean.FALSE, preferences.getBoolean(R.string.usage_tracking_prefkey));
		assertFalse(tracker.getTrackerEnabled());

		// HD downloads on metered networks: once allowed, a download no longer waits for the warning.
		assertTrue(get(NetworkUtils.class).isNetworkMetered());
		assertFalse(preferences.getBoolean(R.string.hd_download_allowed_prefkey, false));
		assertTrue(tap(fragment, R.string.hd_download_allowed_prefkey).isChecked());
		assertEquals(Boolean.TRUE, preferences.getBoolean(R.string.hd_download_allowed_prefkey));
		// The one-element array lets the anonymous Runnable set a flag that the test reads once
		// the call has returned.
		final boolean[] started = {false};
		get(AlertUtils.class).warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
			@Override
			public void run() {
				started[0] = true;
			}
		}, null);
		// The flag is checked with no wait, so the runnable must have run before
		// warnUserIfMeteredConnectionBeforeDownload returned.
		assertTrue(started[0]);
	}
}
