package mx.org.cydemex.gaceta.library.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.utils.PreferencesService;
import mx.org.cydemex.gaceta.utils.StorageLocation;
import mx.org.cydemex.gaceta.utils.StorageUtils;

/**
 * The settings: usage tracking on or off, whether issues download over metered networks without
 * asking, and where issues are stored. The first two are plain preferences in the default
 * preference file that PreferencesService reads.
 */
public class SettingsFragment extends PreferenceFragment {

    @Inject PreferencesService _preferencesService;
    @Inject TrackerService _trackerService;
    @Inject StorageUtils _storageUtils;

    private Preference _storagePreference;

    public SettingsFragment() {
        // The fields are injected in the constructor, so they are set before onCreate. The storage
        // selector also reads _storageUtils from this fragment.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Until the user answers, the box shows the tracker's current state without storing it,
        // since a stored value counts as an answer to the opt-in prompt.
        if (_preferencesService.getBoolean(R.string.usage_tracking_prefkey) == null) {
            CheckBoxPreference usageTracking = (CheckBoxPreference) findPreference(getString(R.string.usage_tracking_prefkey));
            usageTracking.setPersistent(false);
            usageTracking.setChecked(_trackerService.getTrackerEnabled());
            // Persistence is turned back on, so the user's own click is stored and counts as the
            // answer.
            usageTracking.setPersistent(true);
        }

        _storagePreference = findPreference(getString(R.string.storage_location_prefkey));
        _storagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                StorageSelectorFragment selector = new StorageSelectorFragment();
                selector.setTargetFragment(SettingsFragment.this, 0);
                selector.show(getFragmentManager(), "storageSelector");
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so the summary shows the current free space of the selected
        // location.
        updateStorageSummary();
    }

    /**
     * Called by the selector once a location is chosen.
     */
    void updateStorageSummary() {
        StorageLocation selected = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
        // When no location is selected, or its volume id matches no known location, the summary is
        // left empty.
        _storagePreference.setSummary(selected == null ? "" : StorageSelectorFragment.describe(getActivity(), selected));
    }
}
