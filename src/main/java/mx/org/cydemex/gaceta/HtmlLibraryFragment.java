/*
 * Library fragment that inflates the HTML library layout and may ask the user to opt in to usage
 * tracking each time it resumes. Its services are injected from the application graph in the
 * constructor, so the application must have built that graph before the fragment is created.
 */
package mx.org.cydemex.gaceta;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.analytics.TrackerServiceUtils;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.utils.PreferencesService;

public class HtmlLibraryFragment extends Fragment {
	
	@Inject PreferencesService _preferencesService;
	@Inject SettingsService _settingsService;
	@Inject TrackerServiceUtils _trackerServiceUtils;
	
	public HtmlLibraryFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);        
        // Keeps this instance and its injected fields across configuration changes.
        setRetainInstance(true);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
		
		// The prompt appears only when this setting is true and no tracking preference has been
		// stored yet. A null setting, or any stored answer whether true or false, skips the
		// prompt.
		Boolean isAskingOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        // Show opt-in dialog (if present)
        if (isAskingOptIn != null && isAskingOptIn == true && _preferencesService.getBoolean(R.string.usage_tracking_prefkey) == null) {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }
    }
	
	@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves it to the fragment manager to attach the view to the container.
		return inflater.inflate(R.layout.fragment_html_library, container, false);
	}
	
}
