/*
 * Shows the library as a grid of covers whose items come from the library view model, with a menu
 * for search, refresh, sign-in, sign-out and settings. Creation subscribes to the library model's
 * change signal and asks the model to update. The view step builds the adapter and a preview
 * caching strategy for the new grid, and resume and pause start and stop that strategy. Search
 * text goes to both the view model and the adapter's filter, and sign-in changes make the activity
 * rebuild the menu.
 */
package mx.org.cydemex.gaceta;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.library.CoverAdapter;
import mx.org.cydemex.gaceta.library.CoverGridView;
import mx.org.cydemex.gaceta.library.PreviewCachingStrategy;
import mx.org.cydemex.gaceta.library.PreviewCachingStrategyFactory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.model.LibraryViewModel;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.library.settings.SettingsActivity;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * Library screen used when no HTML library ships: a grid of issue covers following the view
 * model's filter and sort, refreshed from the server when created, with a menu to search,
 * refresh, sign in or out and open the settings.
 */
public class NativeLibraryFragment extends Fragment {

    /**
     * Filled by the application graph in the constructor, so they are set before any lifecycle
     * callback runs.
     */
    @Inject LibraryModel _libraryModel;
    @Inject LibraryViewModel _libraryViewModel;
    @Inject FolioPreviewProvider _folioPreviewProvider;
    @Inject PreviewCachingStrategyFactory _previewCachingStrategyFactory;

    private CoverGridView _coverGrid;
    /**
     * One adapter per view; it holds the view model's change handler, so it is kept here.
     */
    private CoverAdapter _adapter;
    /**
     * Made for the grid in onCreateView and started and stopped with resume and pause, so it runs
     * only while the fragment is in the foreground.
     */
    private PreviewCachingStrategy _previewCachingStrategy;

    /**
     * Sign-in changes switch the menu between Sign in and Sign out.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            // One dispatch may carry several property changes; only the one named isSignedIn
            // matters here.
            for (PropertyChange<LibraryModel> change : changes) {
                // getActivity() is null while the fragment is detached, and then there is no menu
                // to rebuild.
                if (change.getPropertyName().equals("isSignedIn") && getActivity() != null) {
                    // Makes the activity call onPrepareOptionsMenu again, which swaps the sign-in
                    // and sign-out items.
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    };

    public NativeLibraryFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks are not called.
        setHasOptionsMenu(true);
        // Removed in onDestroy; the pair keeps one subscription per fragment instance.
        _libraryModel.getChangedSignal().add(_libraryChangedHandler);

        _libraryModel.update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here: the framework adds the returned view itself.
        _coverGrid = (CoverGridView) inflater.inflate(R.layout.fragment_native_library, container, false);

        _adapter = new CoverAdapter(getActivity(), _libraryViewModel, _folioPreviewProvider, _libraryViewModel.getDisplayableFolios());
        _coverGrid.setAdapter(_adapter);
        // Created after the adapter is set, from the grid it serves; onResume needs it to exist.
        _previewCachingStrategy = _previewCachingStrategyFactory.create(_coverGrid);

        // Asks for a fresh list in the background, while the adapter starts with the list as it is
        // now.
        _libraryViewModel.updateDisplayableFoliosAsync();
        return _coverGrid;
    }

    @Override
    public void onResume() {
        super.onResume();
        _previewCachingStrategy.start();
    }

    @Override
    public void onPause() {
        _previewCachingStrategy.stop();
        // The strategy is stopped before the framework pause runs, the reverse of the resume
        // order.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        _libraryModel.getChangedSignal().remove(_libraryChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library, menu);

        // The action view can be null, and then the search item gets no listener and filters
        // nothing.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_library_search).getActionView();
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.library_search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Every keystroke filters, not only a submit; an emptied box passes "" on as
                    // the constraint.
                    filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filter(newText);
                    return true;
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean signedIn = _libraryModel.isSignedIn();
        menu.findItem(R.id.menu_library_sign_in).setVisible(!signedIn);
        menu.findItem(R.id.menu_library_sign_out).setVisible(signedIn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; sign-in casts the hosting activity, so the fragment must
        // be hosted by a LibraryActivity.
        int id = item.getItemId();
        if (id == R.id.menu_library_refresh) {
            _libraryModel.update();
            return true;
        } else if (id == R.id.menu_library_sign_in) {
            ((LibraryActivity) getActivity()).showAuthentication();
            return true;
        } else if (id == R.id.menu_library_sign_out) {
            // The menu changes only once the model reports isSignedIn changed, through the handler
            // above.
            _libraryModel.signOut();
            return true;
        } else if (id == R.id.menu_library_settings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view model keeps the constraint; the adapter's filter has it rebuild the list.
     */
    private void filter(String constraint) {
        // Set before the adapter filters, so both hold the same constraint.
        _libraryViewModel.setFilterConstraint(constraint);
        _adapter.getFilter().filter(constraint);
    }
}
