/*
 * Loads each requested URL in the same WebView and returns true, so the WebView does not also
 * start its own load.
 */
package mx.org.cydemex.gaceta.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
