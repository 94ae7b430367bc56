package mx.org.cydemex.gaceta.utils;

import android.app.Activity;
import android.os.Bundle;

import mx.org.cydemex.gaceta.MainApplication;

/**
 * Base of the app's activities: makes itself MainApplication's current activity while resumed,
 * and makes sure ActivityLifecycleService is listening before its first callback.
 */
public class DpsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service registers for the application's lifecycle callbacks when it is created;
        // creating it here, before super.onCreate, lets it see this activity's creation.
        MainApplication.getApplication().getApplicationGraph().get(ActivityLifecycleService.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so no caller gets this activity once it is pausing.
        clearCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Repeated on destroy so a destroyed activity never stays current; it does nothing when
        // onPause already cleared it.
        clearCurrentActivity(this);
        super.onDestroy();
    }

    /**
     * Clears the current activity only if it is still the given one, so an activity that has
     * already resumed in its place is kept.
     */
    static void clearCurrentActivity(Activity activity) {
        // Compared by identity, because the next activity's onResume can run before this one's
        // onPause or onDestroy.
        if (MainApplication.getCurrentActivity() == activity) {
            MainApplication.setCurrentActivity(null);
        }
    }
}
