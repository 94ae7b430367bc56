/*
 * Turns the page's dialog calls into activity changes. call reads the method from the action data
 * and looks up the app's current activity. It then either starts a WebViewActivity with the given
 * url or, for close, finishes the current activity when that is a WebViewActivity. Registration
 * sends the service path and nothing more.
 */
package mx.org.cydemex.gaceta.jsapi;

import android.app.Activity;
import android.content.Intent;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.WebViewActivity;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the page open a web page as a full-screen dialog ({"method":"open","url":...}) and close
 * it again ({"method":"close"}).
 */
@Singleton
public class DialogApi extends JsApiService {

    @Inject
    public DialogApi() {
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // The init message holds only the path, with no update part.
            json.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            final Activity currentActivity = MainApplication.getCurrentActivity();
            // With no current activity neither method can run, so the call is dropped with a
            // warning.
            if (currentActivity == null) {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "No activity to run the dialog call %s on", method);
                return;
            }

            if (method.equals("open")) {
                Intent intent = new Intent(currentActivity, WebViewActivity.class);
                // getString throws JSONException when url is absent. That is caught below, so no
                // activity is started.
                intent.putExtra(WebViewActivity.EXTRA_URL, action.data.getString("url"));
                currentActivity.startActivity(intent);
            } else if (method.equals("close")) {
                // Close acts only on a WebViewActivity, so a close that arrives when another
                // screen is current leaves that screen open.
                if (currentActivity instanceof WebViewActivity) {
                    // runOnUiThread runs finish at once when already on the UI thread, and
                    // otherwise posts it there.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentActivity.finish();
                        }
                    });
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
}
