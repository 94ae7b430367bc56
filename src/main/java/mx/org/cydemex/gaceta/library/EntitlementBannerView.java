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
 * The publisher's HTML entitlement banner shown above the native library grid. It uses the same
 * bridge as the HTML library, so the banner can, for example, ask for the sign-in dialog.
 */
public class EntitlementBannerView extends WebView {

    public static final String BANNER_URL = "file:///android_asset/banner/index.html";

    private static final String BANNER_URL_PREFIX = "file:///android_asset/banner/";

    @Inject WebViewUtils _webViewUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private LibraryApiMediator _mediator;

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EntitlementBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    private void init() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);
        setWebChromeClient(new DpsWebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(BANNER_URL_PREFIX)) {
                    return false;
                }
                _externalIntentHandler.handleUri(Uri.parse(url));
                return true;
            }
        });

        _mediator = new LibraryApiMediator(this);
        addJavascriptInterface(_mediator, HtmlLibraryView.JS_INTERFACE_NAME);

        loadUrl(BANNER_URL);
    }
}
