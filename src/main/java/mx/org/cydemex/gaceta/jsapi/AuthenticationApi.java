/*
 * Exposes sign-in state to JavaScript as authenticationService. On activation it subscribes to the
 * provider's authentication-changed signal and, when the provider is also an EntitlementService,
 * to its token-changed signal. Each dispatch pushes a JSON update, built by getUpdateJson, through
 * sendUpdate. The only call method it acts on, displaySignIn, opens the library's sign-in screen
 * when nobody is signed in.
 */
package mx.org.cydemex.gaceta.jsapi;

import android.app.Activity;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.signal.Signal;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {
	private Signal.Handler<Boolean> _authenticationChangedHandler = null;
	private Signal.Handler<String> _tokenChangedHandler = null;
	
	private AuthenticationProvider _authenticationProvider;
	
	@Inject
	AuthenticationApi(AuthenticationProvider authenticationProvider) {
		_authenticationProvider = authenticationProvider;
	}

	@Override
	public String getName() {
		return "authenticationService";
	}
	
	@Override
	public JSONObject onActivate(){
		_authenticationChangedHandler = new Signal.Handler<Boolean>(){
			public void onDispatch(final Boolean isAuthenticated) {
				try {
					// A null path leaves the path key out, because org.json's put removes a key
					// whose value is null.
					sendUpdate(getUpdateJson(null, isAuthenticated));
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
		
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
		
		if(_authenticationProvider instanceof EntitlementService) {
			_tokenChangedHandler = new Signal.Handler<String>(){
				public void onDispatch(final String token) {
					try {
						// A null flag keeps isUserAuthenticated and userName out of the update, so
						// only the token is sent. That token is read again from the provider, not
						// taken from the dispatched value.
						sendUpdate(getTokenUpdateJson(null));
					} catch (JSONException e) {
						DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
					}
				}
			};
			
			((EntitlementService)_authenticationProvider).getTokenChangedSignal().add(_tokenChangedHandler);
		}
		
		return super.onActivate();
	}
	
	@Override
	protected JSONObject getInitJson(){
		JSONObject result = null;
		try {
			result = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
		return result;
	}

	@Override
	protected void call(JsApiAction actionObject) {
		String method;
		try {
			method = actionObject.data.getString("method");
			
			if(method.equals("displaySignIn")) {
				// Calls made while already signed in, and any method other than displaySignIn, do
				// nothing and log nothing.
				if(!_authenticationProvider.isAuthenticated()) {
					final Activity currentActivity = MainApplication.getCurrentActivity();
					if(currentActivity instanceof LibraryActivity){
						// showAuthentication is posted to the UI thread, so view work runs there
						// whatever thread delivers the call. Nothing happens when the current
						// activity is null or is not a LibraryActivity.
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								((LibraryActivity)currentActivity).showAuthentication();	
							}
						});
					}
				}
			}
			
		}
		catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	private JSONObject getTokenUpdateJson(String path) throws JSONException{
		return getUpdateJson(path, null);
	}

	/**
	 * Example: path authenticationService and true, with a provider that is not an
	 * EntitlementService, gives that path and an update of true, an empty userName and an empty
	 * token.
	 */
	private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject updateObject = new JSONObject();
		String token = null;
		String name = null;
		
		if(_authenticationProvider instanceof EntitlementService) {
			EntitlementService entitlementProvider = (EntitlementService)_authenticationProvider;
			token = entitlementProvider.getToken();
			name = entitlementProvider.getUserName();
		}
		result.put("path", path);

		if(isAuthenticated != null){
			updateObject.put("isUserAuthenticated", isAuthenticated);
			updateObject.put("userName", name != null ? name : "");
		}

		updateObject.put("token", token != null ? token : "");

		result.put("update", updateObject);

		return result;
	}

}
