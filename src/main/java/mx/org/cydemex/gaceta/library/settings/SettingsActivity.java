package mx.org.cydemex.gaceta.library.settings;

import android.os.Bundle;

import mx.org.cydemex.gaceta.utils.DpsActivity;

/**
 * Hosts the app settings (SettingsFragment). Started from the library menu or by the HTML
 * library's displaySettingsDialog call.
 */
public class SettingsActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Replacing keeps exactly one settings fragment in the content view. The tag lets it
            // be found again.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), "settingsFragment")
                    .commit();
        }
    }
}
