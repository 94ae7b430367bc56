/*
 * Exposes analytics tracking to JavaScript under the name analyticsService, and getInitJson sends
 * only that path. call reads a method name and an event object from each action and pulls string
 * fields out of the event's variables object. It forwards them to the injected TrackerService as a
 * purchase-start, purchase-complete or custom event. A custom event is named by the event's
 * analyticsEvent string, which getCustomEventType maps to one of ten TrackEventType values; names
 * it does not know are dropped without logging.
 */
package mx.org.cydemex.gaceta.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.analytics.PurchaseType;
import mx.org.cydemex.gaceta.analytics.TrackEventType;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {
	
	/**
	 * Set once by the injected constructor and used by each of the three tracking branches in
	 * call.
	 */
	TrackerService _trackerService;
	
	@Inject
	AnalyticsApi(TrackerService service) {
		_trackerService = service;
	}

	@Override
	public String getName() {
		return "analyticsService";
	}
	
	@Override
	protected JSONObject getInitJson(){
		// Null is returned if the put throws, so the caller never receives a partly built object.
		JSONObject result = null;
		try {
			result = new JSONObject();
			
			result.put("path", getName());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			result = null;
		}
		
		return result;
	}

	@Override
	protected void call(JsApiAction actionObject) {
		JSONObject event;
		JSONObject variables; 
		String method;
		
		// getString and getJSONObject throw JSONException when a key is missing or has the wrong
		// type, so an action without method, event or event.variables is logged below and nothing
		// is tracked. The fields read after that use optString, which yields an empty string for a
		// missing key, so absent variables never stop an event.
		try {
			method = actionObject.data.getString("method");
			event = actionObject.data.getJSONObject("event");
			variables = event.getJSONObject("variables");
			
			if(method.equals("trackPurchaseStart")){
				// The start event passes an empty string in the slot where trackPurchaseComplete
				// passes purchasePrice. The other fixed empty strings and nulls are the same in
				// both calls.
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_START,
						PurchaseType.fromString(variables.optString("entitlementCategory")),
						variables.optString("productId"),
						"",
						variables.optString("folioManifestId"),
						"",
						null,
						null,
						variables.optString("screenId"),
						variables.optString("stackId"),
						variables.optString("stackTitle"),
						variables.optString("customVariable1"),
						variables.optString("customVariable2"),
						variables.optString("customVariable3"),
						variables.optString("customVariable4"),
						variables.optString("customVariable5"),
						variables.optString("customVariable6"),
						variables.optString("customVariable7"),
						variables.optString("customVariable8"),
						variables.optString("customVariable9"),
						variables.optString("customVariable10")
				);
			}else if(method.equals("trackPurchaseComplete")){
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_COMPLETE,
						PurchaseType.fromString(variables.optString("entitlementCategory")),
						variables.optString("productId"),
						"",
						variables.optString("folioManifestId"),
						variables.optString("purchasePrice"),
						null,
						null,
						variables.optString("screenId"),
						variables.optString("stackId"),
						variables.optString("stackTitle"),
						variables.optString("customVariable1"),
						variables.optString("customVariable2"),
						variables.optString("customVariable3"),
						variables.optString("customVariable4"),
						variables.optString("customVariable5"),
						variables.optString("customVariable6"),
						variables.optString("customVariable7"),
						variables.optString("customVariable8"),
						variables.optString("customVariable9"),
						variables.optString("customVariable10")
				);
			}else if(method.equals("trackCustomEvent")){
				// optString returns an empty string when analyticsEvent is absent,
				// getCustomEventType maps that to null, and the event is then skipped.
				TrackEventType customEvent = getCustomEventType(event.optString("analyticsEvent"));
				
				if(customEvent != null){
					_trackerService.trackCustom(
							customEvent,
							variables.optString("productId"),
							variables.optString("folioManifestId"),
							variables.optString("purchasePrice"),
							variables.optString("screenId"),
							variables.optString("stackId"),
							variables.optString("stackTitle"),
							variables.optString("customVariable1"),
							variables.optString("customVariable2"),
							variables.optString("customVariable3"),
							variables.optString("customVariable4"),
							variables.optString("customVariable5"),
							variables.optString("customVariable6"),
							variables.optString("customVariable7"),
							variables.optString("customVariable8"),
							variables.optString("customVariable9"),
							variables.optString("customVariable10")
					);
				}
			}else{
				// Any other method name, including an empty one, only logs this warning.
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
			
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e,  "Method not found on call action");
		}
		
	}

	/**
	 * Maps an exact, case-sensitive name such as customEvent3 to CUSTOM_EVENT3. Null or any other
	 * text, for example customEvent11 or CustomEvent1, returns null.
	 */
	private TrackEventType getCustomEventType(String analyticsEvent) {
		TrackEventType result = null;
		
		if(analyticsEvent != null){
			
			if(analyticsEvent.equals("customEvent1")){
				result = TrackEventType.CUSTOM_EVENT1;
			}else if(analyticsEvent.equals("customEvent2")){
				result = TrackEventType.CUSTOM_EVENT2;
			}else if(analyticsEvent.equals("customEvent3")){
				result = TrackEventType.CUSTOM_EVENT3;
			}else if(analyticsEvent.equals("customEvent4")){
				result = TrackEventType.CUSTOM_EVENT4;
			}else if(analyticsEvent.equals("customEvent5")){
				result = TrackEventType.CUSTOM_EVENT5;
			}else if(analyticsEvent.equals("customEvent6")){
				result = TrackEventType.CUSTOM_EVENT6;
			}else if(analyticsEvent.equals("customEvent7")){
				result = TrackEventType.CUSTOM_EVENT7;
			}else if(analyticsEvent.equals("customEvent8")){
				result = TrackEventType.CUSTOM_EVENT8;
			}else if(analyticsEvent.equals("customEvent9")){
				result = TrackEventType.CUSTOM_EVENT9;
			}else if(analyticsEvent.equals("customEvent10")){
				result = TrackEventType.CUSTOM_EVENT10;
			}
		}
		
		return result;
	}

}
