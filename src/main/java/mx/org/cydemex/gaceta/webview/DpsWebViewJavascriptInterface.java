/*
 * Object exposed to page JavaScript, whose annotated methods let scripts open links, report touch
 * events and ask whether a scroll may proceed. Opening a link sorts the URI by scheme. navto and
 * goto go to the NavigationController on the UI thread. File and HTTP URIs go to the controller's
 * handleUri. Any other scheme goes to the external intent handler with analytics. Events and
 * scroll queries are forwarded to the handler given at construction.
 */
package mx.org.cydemex.gaceta.webview;

import android.net.Uri;

import com.google.common.base.Strings;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.UriUtils;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * JavaScript entry points exposed to the WebView.
 */
public class DpsWebViewJavascriptInterface {

	///////////////////////////////
	// Private Member Variables //
	///////////////////////////////
	@Inject
	NavigationController _navigationController;
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	@Inject
	ThreadUtils _threadUtils;
	private JavascriptEventHandler _handler;
	/**
	 * Passed to the external intent handler as the overlay id for analytics; the constructor does
	 * not check it, so it may be null.
	 */
	private String _webOverlayId;

	////////////////////////
	// Construction/Setup //
	////////////////////////
	public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// A null handler is rejected here, because jsEvent and api15CanScroll call it without
		// checking.
		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}
		_handler = handler;
		_webOverlayId = webOverlayId;
	}

	@android.webkit.JavascriptInterface
	public void openInNewWindow(String uriString) {
		// Null or empty strings are ignored without logging.
		if (!Strings.isNullOrEmpty(uriString)) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", uriString);
			final Uri uri = Uri.parse(uriString);

			if ("navto".equalsIgnoreCase(uri.getScheme())) {
				// JavaScript interface methods run on a WebView background thread, so navigation
				// calls are posted to the UI thread.
				_threadUtils.runOnUiThread(new Runnable() {
					public void run() {
						_navigationController.handleNavToUri(uri);
					}
				});
			} else if ("goto".equalsIgnoreCase(uri.getScheme())) {
				_threadUtils.runOnUiThread(new Runnable() {
					public void run() {
						_navigationController.handleGoToUri(uri);
					}
				});
			} else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
				// Unlike the branches above, this call runs directly on the calling thread.
				_navigationController.handleUri(uri, true);
			} else {
				// If no activity handles the URI, the handler returns false and only an error is
				// logged.
				if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId,
						OverlayType.WEBVIEW)) {
					DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uriString);
				}
			}
		}
	}
	
	@android.webkit.JavascriptInterface
	public void jsEvent(String type, int x, int y, int xDelta, int yDelta, boolean consumed) {
		// The deltas are forwarded but not logged.
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, x, y, consumed);
		_handler.onJSEvent(type, x, y, xDelta, yDelta, consumed);
	}
	
	@android.webkit.JavascriptInterface
	public boolean api15CanScroll(int x, int y, int xDelta, int yDelta) {
		// Returns the handler's answer unchanged.
		return _handler.canScroll(x, y, xDelta, yDelta);
	}
}
