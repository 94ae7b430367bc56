/*
 * Reports device and network facts to JavaScript as deviceService. getInitJson gathers a snapshot
 * from the injected DeviceUtils, NetworkUtils and PurchasingServiceFactory. onActivate subscribes
 * to the network-changed signal, so later connectivity changes are pushed through sendUpdate.
 */
package mx.org.cydemex.gaceta.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.NetworkType;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {
	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

	DeviceUtils _deviceUtils;
	NetworkUtils _networkUtils;
	PurchasingServiceFactory _purchasingServiceFactory;
	
	@Inject
	DeviceApi(
			DeviceUtils deviceUtils, 
			NetworkUtils networkUtils,
			PurchasingServiceFactory purchasingServiceFactory) {
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
	}

	@Override
	public String getName() {
		return "deviceService";
	}
	
	
	@Override
	protected JSONObject getInitJson(){
		JSONObject result = null;
		try {
			result = new JSONObject();
			JSONObject updateObject = new JSONObject();
			result.put("path", getName());
			
			updateObject.put("deviceId", _deviceUtils.getDeviceId());
			updateObject.put("os", "Android " + Build.VERSION.RELEASE);
			updateObject.put("deviceName", _deviceUtils.getDeviceName());
			// Purchasing counts as enabled whenever the factory returns any purchasing service
			// object, whatever its state.
			updateObject.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
			updateObject.put("isOnline", _networkUtils.isOnline());
			updateObject.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
			// The visitor id reuses the device id, so both keys carry the same value.
			updateObject.put("omnitureVisitorId", _deviceUtils.getDeviceId());
			
			result.put("update", updateObject);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			result = null;
		}
		return result;
	}
	
	@Override
	public JSONObject onActivate(){
		_networkChangeHandler = new Signal.Handler<NetworkInfo>() {
			public void onDispatch(NetworkInfo networkInfo) {
				boolean isOnline = false;
				JSONObject result = new JSONObject();
				JSONObject updateObject = new JSONObject();
				
				// A null NetworkInfo, or one that is not connected, counts as offline. In that
				// case the type is reported as UNKNOWN instead of being asked of NetworkType.
				if(networkInfo != null && networkInfo.isConnected()) {
					isOnline = true;
				}
				
				try {
					updateObject.put("networkType", isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
					updateObject.put("isOnline", isOnline);
					result.put("update", updateObject);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
				
				// The update is sent even if a put failed, so it may then lack keys. Unlike the
				// initial snapshot, it carries no path key.
				sendUpdate(result);
			}
		};
		
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		
		return super.onActivate();
	}
}
