package mx.org.cydemex.gaceta.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles the creation of {@link android.webkit.WebViewClient}s and injects any required dependencies.
 */
@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    /**
     * Create the client for the in app browser.
     *
     * @return the client for the in app browser
     */
    public InAppBrowserClient createInAppBrowserClient() {
        // A new client on every call, so browser instances never share one.
        return new InAppBrowserClient();
    }

}
