package mx.org.cydemex.gaceta.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.jsapi.LibraryApiMediator;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.web.DpsWebChromeClient;
import mx.org.cydemex.gaceta.web.WebViewUtils;

/**
 * Web view showing the publisher's HTML library page from the app assets. The page talks to the
 * app through a LibraryApiMediator exposed under {@link #JS_INTERFACE_NAME}: it calls
 * {@code window[JS_INTERFACE_NAME].out(json)} and receives calls to its bridge object's
 * {@code input(data, inputName)}.
 */
public class HtmlLibraryView extends WebView {

    /**
     * Name of the JavaScript object through which the library page sends to the app.
     */
    public static final String JS_INTERFACE_NAME = "libraryNative";

    @Inject WebViewUtils _webViewUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;

    public HtmlLibraryView(Context context, AttributeSet attrs) {
        this(context, attrs, "file:///android_asset/library/");
    }

    /**
     * Shows the index.html in the given asset folder; pages of that folder stay here, anything
     * else goes to another app.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    protected HtmlLibraryView(Context context, AttributeSet attrs, final String folderUrl) {
        super(context, attrs);
        // Injection must come first, since the configuration step on the next line uses the
        // injected utilities.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);
        setWebChromeClient(new DpsWebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs starting with the folder URL load in this view. Returning false lets
                // the WebView load them itself.
                if (url.startsWith(folderUrl)) {
                    return false;
                }
                // Any other link, including other asset folders, is handed to another app.
                // Returning true stops this view from loading it.
                _externalIntentHandler.handleUri(Uri.parse(url));
                return true;
            }
        });

        addJavascriptInterface(new LibraryApiMediator(this), JS_INTERFACE_NAME);

        // The page is loaded last, so its first script already finds the bridge object and the
        // link rule in place.
        loadUrl(folderUrl + "index.html");
    }
}
