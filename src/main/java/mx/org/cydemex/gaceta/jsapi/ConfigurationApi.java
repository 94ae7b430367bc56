/*
 * Answers JavaScript queries about the app under the name configurationService. getInitJson
 * reports the application id, the marketing version and the viewer version. call handles
 * canOpenURL by asking the injected ExternalIntentHandler whether the URL can be handled, then
 * replies with the caller's callbackId.
 */
package mx.org.cydemex.gaceta.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {
	private DeviceUtils _deviceUtils;
	private ExternalIntentHandler _externalIntentHandler;
	
	@Inject
	public ConfigurationApi(DeviceUtils deviceUtils,
			ExternalIntentHandler externalIntentHandler) {
		_deviceUtils = deviceUtils;
		_externalIntentHandler = externalIntentHandler;
	}

	@Override
	public String getName() {
		return "configurationService";
	}
	
	@Override
	protected JSONObject getInitJson(){
		JSONObject result = null;
		try {
			result = new JSONObject();
			JSONObject update = new JSONObject();
			
			result.put("path", getName());
			
			update.put("applicationID", _deviceUtils.getApplicationId());
			update.put("applicationVersion", _deviceUtils.getMarketingVersion());
			update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
			
			result.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			result = null;
		}
		return result;
	}

	@Override
	protected void call(JsApiAction actionObject) {
		String method;
		
		try {
			method = actionObject.data.getString("method");
			
			// url and callbackId are read with getString, so a missing one throws and is logged
			// below. An empty one is ignored and no reply is sent.
			if(method.equals("canOpenURL")) {
				String url = actionObject.data.getString("url");
				String callbackId = actionObject.data.getString("callbackId");
				
				if(!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
					JSONObject response = new JSONObject();
					JSONObject update = new JSONObject();
					
					update.put("callbackId", callbackId);
					update.put("urlCanBeOpened", canUrlBeOpened(url));
					
					response.put("update", update);
					// The reply has no path key, only an update holding the echoed callbackId and
					// the boolean.
					sendUpdate(response);
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
			
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	/**
	 * Any exception from parsing or from the handler is swallowed and reported as false, so a
	 * valid request always gets an answer.
	 */
	private boolean canUrlBeOpened(String url) {
		boolean result = false;
		
		try {
			Uri uri = Uri.parse(url);
			result = _externalIntentHandler.canHandleUri(uri);
		}catch(Exception e){}
		
		return result;
	}
}
