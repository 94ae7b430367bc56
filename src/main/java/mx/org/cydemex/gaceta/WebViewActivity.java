/*
 * Opens a web page in a web view that fills the activity, with the back key walking the page
 * history before the activity closes.
 */
package mx.org.cydemex.gaceta;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.DpsActivity;
import mx.org.cydemex.gaceta.web.DpsWebChromeClient;
import mx.org.cydemex.gaceta.web.WebViewUtils;

/**
 * Full-screen web page given by the "url" extra; the dialog the HTML APIs open (DialogApi).
 * Links followed on the page stay in it.
 */
public class WebViewActivity extends DpsActivity {

    public static final String EXTRA_URL = "url";

    @Inject WebViewUtils _webViewUtils;

    private WebView _webView;

    public WebViewActivity() {
        // Injection in the constructor fills _webViewUtils before onCreate uses it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _webView = new WebView(this);
        // The viewer settings are applied before any page loads.
        _webViewUtils.applyViewerConfig(_webView);
        _webView.setWebChromeClient(new DpsWebChromeClient());
        _webView.setWebViewClient(new WebViewClient());
        setContentView(_webView);

        String url = getIntent().getStringExtra(EXTRA_URL);
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebViewActivity loading %s", url);
        // Without the extra the view stays empty; the log still records the null.
        if (url != null) {
            _webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while there is one, and only then closes the activity.
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is released before the activity's own teardown.
        _webView.destroy();
        super.onDestroy();
    }
}
