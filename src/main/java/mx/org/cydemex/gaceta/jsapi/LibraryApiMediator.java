/*
 * Binds the library web view to eight injected services and names its ready and actions event
 * types. The base constructor runs the injection, so the service fields are already set when the
 * constructor body registers them by name. When "LibraryAPIReady" arrives, the services are
 * activated in registration order, and "LibraryAPIActions" are routed to them by destination name.
 */
package mx.org.cydemex.gaceta.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {

    // ******************************** Member Fields: Services ********************************
    @Inject AnalyticsApi _analyticsApi;
    @Inject AuthenticationApi _authenticationApi;
    @Inject ConfigurationApi _configurationApi;
    @Inject DeviceApi _deviceApi;
    @Inject DialogApi _dialogApi;
    @Inject LibraryApi _libraryApi;
    @Inject SettingsApi _settingsApi;
    @Inject TransactionApi _transactionApi;

    // ******************************** Constructors ********************************

    public LibraryApiMediator (WebView webView) {
        // Must come first: injection happens inside the base constructor, and the puts below would
        // fail on null fields without it.
        super(webView);

        // _services is a LinkedHashMap, so this insertion order, not the field order above, sets
        // the activation order and the order of authorities in "_initialize". A repeated name
        // would replace the earlier service but keep its position.
        _services.put(_authenticationApi.getName(), _authenticationApi);
        _services.put(_libraryApi.getName(), _libraryApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_settingsApi.getName(), _settingsApi);
    }

    /**
     * An event of this type stores the version and id and triggers initializeServices.
     */
    protected String getJsApiReadyEventType () {
        return "LibraryAPIReady";
    }

    /**
     * Each action in such an event goes to the service whose getName matches its destination;
     * unmatched destinations are skipped.
     */
    protected String getJsApiActionsEventType () {
        return "LibraryAPIActions";
    }
}
