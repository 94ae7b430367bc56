/*
 * Activity that hosts a single InAppBrowserFragment in its container and keeps a reference to it
 * across recreation. On first creation it adds a new fragment. After recreation it restores the
 * reference that onSaveInstanceState saved under the browser_fragment key.
 */
package mx.org.cydemex.gaceta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import mx.org.cydemex.gaceta.utils.DpsFragmentActivity;
import mx.org.cydemex.gaceta.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {

    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        if (savedInstanceState == null) {
            addFragment();
        }
        else {
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            // If nothing was saved under the key, a fresh fragment is added so the container is
            // never left empty.
            if (_fragment == null) {
                addFragment();
            }
        }
    }

    private void addFragment() {
      FragmentTransaction ftran = getSupportFragmentManager().beginTransaction();
      _fragment = new InAppBrowserFragment();
      _fragment.setRetainInstance(true);
      ftran.add(R.id.in_app_browser_fragment_container, _fragment, "browser_fragment");
      ftran.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_fragment != null)
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
    }
}
