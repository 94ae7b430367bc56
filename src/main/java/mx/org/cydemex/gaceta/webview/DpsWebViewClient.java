/*
 * Web client for the app's content WebViews that intercepts link navigation, logs load errors and
 * injects bundled JavaScript files from the app assets. Each link first passes a resolvability
 * check. After that, navto and goto schemes go to the NavigationController, and other links load
 * normally. One script is injected when a page starts and three more when it finishes. After those
 * three, the view is cast to DpsAbstractWebView and notified that the page has finished. The
 * constructor fills both fields from the application graph, so the application must be set up
 * before a client is created.
 */
package mx.org.cydemex.gaceta.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.UriUtils;

public class DpsWebViewClient extends WebViewClient {

	@Inject
	NavigationController _navigationController;
	@Inject
	NetworkUtils _networkUtils;

	public DpsWebViewClient() {
		((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Starts true so that the navto and goto branches consume the URL without setting it
		// again; only the final branch lets the WebView load it.
		boolean consume = true;
		Uri uri = Uri.parse(url);
		// Unresolvable URIs are checked first, so an unresolvable navto or goto link is consumed
		// without reaching the NavigationController.
		if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
			// Consume unresolvable URLs so the WebView does not try to load them.
			consume = true;
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
		} else if ("navto".equalsIgnoreCase(uri.getScheme())) {
			// Consume navTo links.
			_navigationController.handleNavToUri(uri);
		} else if ("goto".equalsIgnoreCase(uri.getScheme())) {
			// Consume goTo links.
			_navigationController.handleGoToUri(uri);
		} else {
			// Do not consume other links. (They should start loading
			// normally in the WebView).
			consume = false;
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
		}
		return consume;
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode, String description,
			String failingUrl) {
		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description,
				failingUrl);
		super.onReceivedError(webView, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favIcon) {
		// about:blank loads are skipped, so no script is injected into blank pages.
		if (!url.equals("about:blank")) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
			// The early bridge is injected as soon as loading starts, ahead of the scripts added
			// in onPageFinished.
			String adobeEventBridgeEarly = readFile(webView, "webview/adobe_event_bridge_early.js");
			injectJavascript(webView, adobeEventBridgeEarly);
		}
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
		// The finished-page log above runs for every URL, including about:blank; the script
		// injection below does not.
		if (!url.equals("about:blank")) {
			String adobeEventBridge = readFile(webView, "webview/adobe_event_bridge.js");
			// The placeholder token becomes true below Jelly Bean and false otherwise; for
			// example, on API 15 the script sees true, and on API 16 it sees false.
			adobeEventBridge = adobeEventBridge.replace("VALUE_FROM_JAVA__IS_API_15",
					Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN));

			injectJavascript(webView, adobeEventBridge);
			String adobeWalkDomElements = readFile(webView, "webview/adobedps_walk_dom_elements.js");
			injectJavascript(webView, adobeWalkDomElements);
			String adobeNewWindows = readFile(webView, "webview/adobedps_new_windows.js");
			// The cast that follows requires every WebView using this client on a non-blank page
			// to be a DpsAbstractWebView.
			injectJavascript(webView, adobeNewWindows);
			((DpsAbstractWebView) webView).onPageFinished();
		}
	}

	@SuppressLint("NewApi")
	private void injectJavascript(WebView webView, String javascript) {
		// Before KitKat, script runs by loading a javascript: URL. From KitKat on,
		// evaluateJavascript runs it, and the null callback discards the result.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.loadUrl("javascript:" + javascript);
		} else {
			webView.evaluateJavascript(javascript, null);
		}
	}

	/**
	 * Reads an asset as UTF-8 text. On IOException it logs the error and returns null. The Closer
	 * closes the stream on every path, and exceptions from closing are ignored.
	 */
	private String readFile(WebView view, String fileName) {
		String fileContent = null;
		Closer closer = Closer.create();
		try {
			InputStream inputStream = closer.register(view.getContext().getAssets()
					.open(fileName));
			fileContent = CharStreams.toString(new InputStreamReader(inputStream,
					Charsets.UTF_8));
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fileName);
		} finally {
			try {
				closer.close();
			} catch (IOException e) {
			}
		}
		return fileContent;
	}
}
