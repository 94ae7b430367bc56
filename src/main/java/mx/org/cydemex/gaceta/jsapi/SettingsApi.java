/*
 * Serves the "settingsService" path of the JavaScript bridge. `getInitJson` reports the current
 * analytics tracker state. `call` opens SettingsActivity for the one supported method.
 * `onActivate` subscribes to tracker-enabled changes, so each later change is pushed to the page
 * as an update under "analytics".
 */
package mx.org.cydemex.gaceta.jsapi;

import android.app.Activity;
import android.content.Intent;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.settings.SettingsActivity;
import mx.org.cydemex.gaceta.signal.Signal;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService {
	
	private TrackerService _trackerService;
	private Signal.Handler<Boolean> _changeHandler = null;

	@Inject
	public SettingsApi(TrackerService trackerService) {
		_trackerService = trackerService;
	}

	@Override
	public String getName() {
		return "settingsService";
	}

	@Override
	protected JSONObject getInitJson() {
		// Builds, for example,
		// {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":true,"isSupported":true}}}},
		// and returns null if any put throws.
		JSONObject message = null;
		try {
			message = new JSONObject();

			JSONObject update = new JSONObject();
			message.put("path", getName());

			JSONObject trackerUpdate = new JSONObject();
			trackerUpdate.put("isEnabled", _trackerService.getTrackerEnabled());
			trackerUpdate.put("isSupported", true);
			JSONObject analyticsUpdate = new JSONObject();
			analyticsUpdate.put("update", trackerUpdate);

			update.put("analytics", analyticsUpdate);
			message.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			message = null;
		}
		return message;
	}

	@Override
	protected void call(JsApiAction jsApiAction) {
		try {
			// If the action data has no "method" key, `getString` throws; the catch below logs it
			// and nothing else happens.
			String method = jsApiAction.data.getString("method");
			if (method.equals("displaySettingsDialog")) {
				Activity currentActivity = MainApplication.getCurrentActivity();
				Intent intent = new Intent(currentActivity, SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing SettingsActivity in the task to the front
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				currentActivity.startActivityForResult(intent, 0);
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	@Override
	public JSONObject onActivate() {
		// Each activation replaces the field with a new handler and adds that handler to the
		// tracker signal. The handler sends
		// {"path":"settingsService","update":{"isEnabled":<value>}} with "analytics" as the update
		// key.
		_changeHandler = new Signal.Handler<Boolean>() {
			@Override
			public void onDispatch(Boolean signal) {
				JSONObject message = new JSONObject();
				JSONObject update = new JSONObject();
				try {
					message.put("path", getName());
					update.put("isEnabled", signal);
					message.put("update", update);
					sendUpdate(message, "analytics");
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
		_trackerService.getTrackerEnabledSignal().add(_changeHandler);
		return super.onActivate();
	}
}
