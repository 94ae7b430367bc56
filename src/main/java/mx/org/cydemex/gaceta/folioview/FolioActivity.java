/*
 * Builds a reader for the folio the shared view model holds as current. onCreate needs that folio,
 * sets the requested orientation, gets the folio view from the controller factory and lays a bar
 * and table of contents over it in one FrameLayout. The back stack manager's two signals keep the
 * Back button's visibility current through one held handler. Touches reach the injected gesture
 * detector in dispatchTouchEvent before the view tree sees them, and orientation changes go to the
 * model and then the controller. The model's current folio is shared state: onRestart restores it
 * and rebuilds, and onDestroy clears it only when finishing while it still names this folio.
 */
package mx.org.cydemex.gaceta.folioview;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.content.RendererFactory;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.controller.FolioBackStackManager;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewController;
import mx.org.cydemex.gaceta.folioview.controller.ViewControllerFactory;
import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.toc.TocListView;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.DpsActivity;

/**
 * The reading screen of the current folio: the folio view, under a bar with the table of
 * contents and a Back button to the previous reading position. Every touch also goes to the
 * central gesture detector, which pages the folio and its articles. Finishing it releases the
 * renderers and clears the current folio, while that is still its own; a reader opened on top
 * (a goto link) makes its folio current, so coming back to the front builds this reader again on
 * its own folio.
 */
public class FolioActivity extends DpsActivity {
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ViewControllerFactory _viewControllerFactory;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FolioViewGestureDetector _gestureDetector;

    /**
     * Kept so onRestart and onDestroy can tell whether the model's current folio is still this
     * reader's. It stays null, like _controller, when onCreate ends early.
     */
    private Folio _folio = null;
    private FolioViewController _controller = null;
    private TocListView _tocListView = null;
    private Button _backButton = null;

    public FolioActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Folio folio = _folioViewModel.getCurrentFolio();
        // With no folio there is nothing to show. finish() ends the activity, and the null
        // _controller makes the later callbacks skip their work.
        if (folio == null) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity started without a current folio");
            finish();
            return;
        }
        _folio = folio;

        // Both fixed choices use the sensor variant of their orientation, so the device may still
        // turn 180 degrees. Any other value leaves orientation to the system.
        switch (_folioViewModel.getOrientationToRequest()) {
            case PORTRAIT_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case LANDSCAPE_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
        // Stored before the controller is created, so the model already holds the orientation the
        // screen starts in.
        _folioViewModel.setCurrentOrientation(_deviceUtils.getCurrentOrientation());

        _controller = _viewControllerFactory.createFolioViewController(folio, this);

        // The folio view is added first. The chrome layer added after it draws above the folio and
        // gets touches first within its bounds.
        FrameLayout root = new FrameLayout(this);
        root.addView(_controller.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        Button contentsButton = new Button(this);
        contentsButton.setText(R.string.folioview_contents_button);
        contentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between VISIBLE and GONE. GONE also lets dispatchTouchEvent feed the
                // gesture detector again.
                _tocListView.setVisibility(_tocListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        bar.addView(contentsButton);

        _backButton = new Button(this);
        _backButton.setText(R.string.folioview_back_button);
        _backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _controller.getBackStackManager().goBackToLastSavedLocation();
            }
        });
        bar.addView(_backButton);
        chrome.addView(bar);

        _tocListView = new TocListView(this, folio);
        _tocListView.setVisibility(View.GONE);
        _tocListView.setOnArticleChosenListener(new TocListView.OnArticleChosenListener() {
            @Override
            public void onArticleChosen() {
                _tocListView.setVisibility(View.GONE);
            }
        });
        // A height of 0 with weight 1 gives the table of contents all the height left under the
        // bar while it is shown. While it is GONE it takes no space.
        chrome.addView(_tocListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(chrome, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Saving a new position and going back can both change whether a previous position exists,
        // so each signal refreshes the button. The direct call then sets it for the stack as it is
        // now.
        FolioBackStackManager backStackManager = _controller.getBackStackManager();
        backStackManager.getNewPositionSavedSignal().add(_backStackChangedHandler);
        backStackManager.getNavigatedBackSignal().add(_backStackChangedHandler);
        updateBackButton();
    }

    private void updateBackButton() {
        _backButton.setVisibility(_controller.getBackStackManager().canGoToPreviousReadingPosition()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The gesture detector sees every pointer before the views do, except while the table of
     * contents covers the folio.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // _controller is null only after an early finish, when _tocListView was never created, so
        // this check also guards that field. The detector is only fed: super still sends the event
        // on to the views, whatever the detector does with it.
        if (_controller != null && _tocListView.getVisibility() != View.VISIBLE) {
            _gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (_controller != null) {
            // The model gets the new orientation before the controller is told of the change.
            _folioViewModel.setCurrentOrientation(_deviceUtils.getCurrentOrientation());
            _controller.onOrientationChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the reader instead of stepping through reading positions. The Back button in
        // the bar does that.
        finish();
    }

    /** Setting another folio current dropped this folio's listeners: the reader is built again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A reader opened on top has made another folio current. Restoring this folio and calling
        // recreate() runs onDestroy and onCreate again. That onDestroy is not finishing, so it
        // releases nothing.
        if (_controller != null && _folioViewModel.getCurrentFolio() != _folio) {
            _folioViewModel.setCurrentFolio(_folio);
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        if (_controller != null) {
            _controller.destroy();
            // By now another reader may hold the current folio, and releasing renderers or
            // clearing the folio would take them from under it. A destroy that is not finishing,
            // such as one from recreate(), keeps both.
            if (isFinishing() && _folioViewModel.getCurrentFolio() == _folio) {
                _rendererFactory.releaseResources();
                _folioViewModel.setCurrentFolio(null);
            }
        }
        super.onDestroy();
    }

    /** Signals hold their handlers weakly, so this one is a field. */
    private final Signal.Handler<Void> _backStackChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void message) {
            updateBackButton();
        }
    };
}
