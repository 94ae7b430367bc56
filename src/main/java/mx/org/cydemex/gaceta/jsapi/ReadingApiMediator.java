/*
 * Connects a WebView to seven injected JavaScript API services and registers each in the parent's
 * `_services` map under the name it reports. It also supplies the two event-type strings the
 * parent uses to signal that the API is ready and to carry actions.
 */
package mx.org.cydemex.gaceta.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {

	@Inject ReadingApi _readingApi;
	@Inject TransactionApi _transactionApi;
	@Inject DialogApi _dialogApi;
	@Inject DeviceApi _deviceApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject AnalyticsApi _analyticsApi;
	@Inject FolioDataApi _folioDataApi;

	public ReadingApiMediator(WebView webView) {
		super(webView);

		// Keys come from each service's `getName()`, so two services reporting the same name would
		// leave only the later one in the map.
		_services.put(_readingApi.getName(), _readingApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_folioDataApi.getName(), _folioDataApi);
	}

	@Override
	protected String getJsApiReadyEventType() {
		// The ready-event name for this reading-side API, read by the parent class.
		return "ReadingAPIReady";
	}
	
	@Override
	protected String getJsApiActionsEventType() {
		return "ReadingAPIActions";
	}
}
