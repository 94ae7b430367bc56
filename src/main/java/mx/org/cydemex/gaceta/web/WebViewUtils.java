/*
 * Prepares a WebView for viewing content by enabling DOM storage, database storage and JavaScript.
 * From KitKat on, it turns on content debugging only for a debuggable build.
 */
package mx.org.cydemex.gaceta.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {
	
	@Inject
	public WebViewUtils() {}
	
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void applyViewerConfig(WebView webView) {
		webView.getSettings().setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the database path is set explicitly, here to a private app directory
            // named webdb.
            File databaseLocation = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(databaseLocation.getPath());
        }
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Reads FLAG_DEBUGGABLE from the application flags, so non-debuggable builds keep
            // debugging off.
            boolean isDebuggable = (webView.getContext().getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // This is a static setting, so it applies to every WebView in the app, not only this
            // one.
            WebView.setWebContentsDebuggingEnabled(isDebuggable);
        }
	}
}
