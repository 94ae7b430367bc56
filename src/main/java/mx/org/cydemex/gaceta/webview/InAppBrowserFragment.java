/*
 * Shows a web page inside a fragment whose custom action bar holds back, forward, cancel/reload
 * and open-externally buttons. Dependencies are injected in the constructor. onCreateView then
 * builds the view once, configures the WebView and loads the URL from the activity intent's "url"
 * extra; later calls reuse the same view and only rebuild the action bar. Page progress reported
 * through the WebChromeClient drives the progress bar, the cancel/reload icon and the enabled
 * state of the navigation buttons, while each button acts on the WebView directly. Lifecycle
 * callbacks pause, resume and blank the WebView once it exists.
 */
package mx.org.cydemex.gaceta.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.web.WebViewUtils;

/**
 * A {@link Fragment} that provides a simple in app browser.
 */
public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    WebViewClientFactory _webViewClientFactory;

    /**
     * Kept across onCreateView calls, so the loaded page and its history survive when the
     * fragment's view is recreated.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;
    private String _url = null;

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Progress 100 means the load finished, so the button reloads; below that, e.g. 40, it
            // stops the running load. updateProgress swaps the icon to match this same check.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };
    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            // The history position just changed, so the buttons are re-enabled from canGoBack and
            // canGoForward.
            updateNavigationButtons();
        }
    };
    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the WebView's current URL, which can differ from _url after in-page navigation.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };
    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        /**
         * Override the progress listener to update the progress bar and buttons state.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Called repeatedly during a load; the navigation buttons are refreshed too because
            // history can change when a new page starts.
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };

    public InAppBrowserFragment() {
        // Injection runs here so the three @Inject fields are set before onCreateView uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy() {
        // Loading a blank page before teardown stops any running page content. _webView is null
        // when onCreateView never ran.
        if (_webView != null) {
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // A view can have only one parent, so the cached view is detached from its old container
        // before being returned again. The action bar is rebuilt because it belongs to the
        // activity, not to this view.
        if (_containerView != null) {
            ViewParent parent = _containerView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(_containerView);
            }
            updateActionBar(inflater);
            result = _containerView;
        } else {
            _containerView = (ViewGroup) inflater.inflate(R.layout.fragment_in_app_browser, null);
            // _webView and _progressBar must be assigned before updateActionBar, which reads the
            // WebView's history and progress and may update the progress bar.
            _webView = (WebView) _containerView.findViewById(R.id.inAppBrowserWebView);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.inAppBrowserProgressBar);

            updateActionBar(inflater);
            // Shared viewer settings are applied first, then browser-specific ones: fit the page
            // to the screen width through overview mode and a wide viewport, and allow zooming.
            _webViewUtils.applyViewerConfig(_webView);
            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            // hide the on-screen zoom controls, pinch zoom stays enabled
            _webView.getSettings().setDisplayZoomControls(false);
            // The factory's client handles page navigation, while the chrome client defined above
            // feeds progress to updateProgress.
            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
            _webView.setWebChromeClient(_webChromeClient);

            // retrieve the url from the intent
            _url = getActivity().getIntent().getExtras().getString("url");
            _webView.loadUrl(_url);

            result = _containerView;
        }
        return result;
    }

    /**
     * Create the action bar.
     *
     * @param inflater the inflater to inflate the menu.
     */
    private void updateActionBar(LayoutInflater inflater) {
        // Each call inflates a fresh custom view and rebinds all four buttons, replacing the
        // buttons set by any earlier call.
        ActionBar actionBar = getActivity().getActionBar();
        // setup the custom view
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);
        View actionBarView = inflater.inflate(R.layout.action_in_app_browser, null);
        actionBar.setCustomView(actionBarView);

        // setup the back button
        _backButton = (ImageButton) actionBarView.findViewById(R.id.inAppBrowserBackButton);
        _backButton.setOnClickListener(_goBackClickListener);

        // setup the forward button
        _forwardButton = (ImageButton) actionBarView.findViewById(R.id.inAppBrowserForwardButton);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        // Initial states come from the WebView's current history and progress, so a reused view
        // shows the right state immediately.
        updateNavigationButtons();

        // setup the cancel/reload button
        _cancelRefreshButton = (ImageButton) actionBarView.findViewById(R.id.inAppBrowserCancelRefreshButton);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        updateProgress(_webView.getProgress());

        // setup the external browser button
        _externalButton = (ImageButton) actionBarView.findViewById(R.id.inAppBrowserOpenExternalButton);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    /**
     * Update the back and forward buttons.
     */
    private void updateNavigationButtons() {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    /**
     * Update the progress bar and cancel/reload icon of the action bar.
     *
     * @param progress the progress percent
     */
    private void updateProgress(int progress) {
        // Progress callbacks can arrive while the fragment is not attached, when getResources
        // would fail, so nothing is updated then.
        if (isAdded()) {
            // ensure the progress bar is visible
            if (progress < 100 && _progressBar.getVisibility() == View.GONE) {
                _progressBar.setVisibility(View.VISIBLE);
                _cancelRefreshButton.setImageResource(R.drawable.ic_close_mobile_light);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.in_app_browser_cancel_button_description));
            }

            // update the progress
            _progressBar.setProgress(progress);

            // ensure the refresh button is visible
            if (progress == 100) {
                _progressBar.setVisibility(View.GONE);
                _cancelRefreshButton.setImageResource(R.drawable.ic_refresh_mobile_light);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.in_app_browser_refresh_button_description));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null until onCreateView has run; forwarding the pause lets the WebView suspend its extra
        // processing while the fragment is paused.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
