/*
 * Routes WebView console output into the app log by severity, and confirms JavaScript alerts
 * silently unless setJsAlertsEnabled has switched them on. It also answers database quota requests
 * with twice the size the page estimates. The alert switch is the only state, and onJsAlert reads
 * it on each alert, so a change applies from the next alert on.
 */
package mx.org.cydemex.gaceta.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {

    /**
     * Starts false, so alerts are confirmed without a dialog until setJsAlertsEnabled(true) is
     * called.
     */
    private boolean _jsAlertsEnabled = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Each level maps to a log call: ERROR to e, LOG to i, WARNING to w, and any other level
        // such as TIP or DEBUG to d. Every message is printed with its source id and line number.
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        }
        // Returning true tells the WebView the message has been handled here.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        boolean isConsumed = false;
        // When alerts are off, confirming the result and returning true dismisses the alert with
        // no dialog. When they are on, returning false lets the WebView show its default dialog.
        if (!_jsAlertsEnabled) {
            result.confirm();
            isConsumed = true;
        }
        return isConsumed;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the page's estimate; for example, an estimated 5 MB yields a 10 MB quota.
        quotaUpdater.updateQuota(2 * estimatedSize);
    }

    public void setJsAlertsEnabled(boolean isJsAlertsEnabled) {
        _jsAlertsEnabled = isJsAlertsEnabled;
    }
}
