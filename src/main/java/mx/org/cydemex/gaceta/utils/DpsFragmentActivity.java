/*
 * Base for support-library fragment activities: builds ActivityLifecycleService before
 * super.onCreate, and keeps itself as MainApplication's current activity from onResume to onPause,
 * clearing it only while it is still the current one.
 */
package mx.org.cydemex.gaceta.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import mx.org.cydemex.gaceta.MainApplication;

/**
 * {@link DpsActivity}'s counterpart for activities that host support-library fragments.
 */
public class DpsFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned service is discarded; only getting it built from the graph matters here.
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
        DpsActivity.clearCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DpsActivity.clearCurrentActivity(this);
        super.onDestroy();
    }
}
