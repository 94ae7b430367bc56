/*
 * Holds the application's settings, loaded from the local settings reader, and replaces endpoint
 * URLs with ones fetched from a configuration service when the local settings name its origin. The
 * constructor loads the local map and either starts a background refresh at once, when online, or
 * registers a network-change handler that starts it later. The refresher asks the config service
 * for endpoints once. It copies each mapped endpoint into the settings, combining the service's
 * root with the local path, and then unregisters the handler. getString can also run the refresher
 * synchronously before returning an endpoint key. The typed getters parse the string that
 * getString returns.
 */
package mx.org.cydemex.gaceta.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.library.model.Marketplace;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * Settings service returns proper content endpoint based on the settings file and Metadata endpoints.
 *
 */
@Singleton
public class SettingsService {

    /**
     * Maps local setting keys to the keys of the service response's endpoints map; getString also
     * uses its key set to decide whether a read must first try a refresh.
     */
    static Map<String, String> _endpointMap = new HashMap<String, String>();

    static {
        _endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
        _endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
        _endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
        _endpointMap.put("Endpoints/FulfillmentEdge", "edge");
        _endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
        _endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
        _endpointMap.put("Endpoints/LoggingService", "logging");
    }

    @Inject
    public SettingsService(ConfigService configService, LocalSettingsReader localSettings,
                           BackgroundExecutor executor, NetworkUtils networkUtils) {
        _configService = configService;
        _localSettingsReader = localSettings;
        _backgroundExecutor = executor;
        _networkUtils = networkUtils;

        // Must come before the getString call below, because getString reads _settings.
        _settings = _localSettingsReader.getSettings();
        // This key is not in _endpointMap, so the lookup never triggers the refresher; the same
        // holds for the call in getString, which keeps it from recursing.
        String configServiceEndpoint = getString("Endpoints/ConfigurationServiceOrigin");
        if (!Strings.isNullOrEmpty(configServiceEndpoint)) {
            if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            } else {
                // While offline, no fetch is attempted; the handler stays registered until a
                // refresh succeeds and removes it.
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            }
        } else {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
    }

    /**
     * Helper to apply new Root path from EndpointsService to local DPS setting.
     * The result keeps the protocol, host and port of the root path and appends
     * the path of the local setting to the root's path.
     * If either value cannot be parsed, the local setting is returned unchanged.
     *
     */
    private String replaceRootPath(String rootPath, String oldSetting) {
        URL oldSettingUrl = null;
        URL rootUrl = null;
        try {
            rootUrl = new URL(rootPath);
        } catch (MalformedURLException e1) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + rootPath);
            return oldSetting;
        }
        try {
            oldSettingUrl = new URL(oldSetting);
        } catch (MalformedURLException e1) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + oldSetting);
            return oldSetting;
        }
        try {
            // Example: a root path /v1 and a setting path /fulfill give the root's protocol, host
            // and port with path /v1/fulfill; the setting's host, port and any query are dropped.
            // A root without a port yields -1 here, which the URL constructor treats as no
            // explicit port.
            rootUrl = new URL(rootUrl.getProtocol(), rootUrl.getHost(), rootUrl.getPort(),
                    rootUrl.getPath() + oldSettingUrl.getPath());
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
        }
        // If composing fails, rootUrl still holds the parsed root, so the root alone is returned,
        // not the old setting.
        return rootUrl.toString();
    }

    private Runnable _endpointSettingsRefresher = new Runnable() {
        // Synchronized on the Runnable, so a background run and a direct run from getString cannot
        // fetch at the same time; the second caller then sees the endpoints as retrieved and
        // skips.
        public synchronized void run() {
            if (!_configService.hasRetrievedEndpoints()) {
                ConfigService.ViewerRoleResponse response = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"),
                        getString("AccountId"),
                        getString("IntegratorId"),
                        null);
                // A failed fetch leaves the local settings untouched and the network handler
                // registered, so a later network change retries.
                if (_configService.hasRetrievedEndpoints()) {
                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
                    for (Map.Entry<String, String> entry : _endpointMap.entrySet()) {
                        DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + response.endpoints.get(entry.getValue()));
                        String endpoint = response.endpoints.get(entry.getValue());
                        // Combine the service's root with the path from the local setting
                        if (_settings.containsKey(entry.getKey())) {
                            endpoint = replaceRootPath(response.endpoints.get(entry.getValue()),
                                    _settings.get(entry.getKey()).toString());
                        }
                        _settings.put(entry.getKey(), endpoint);
                    }
                    // After a successful apply, later network changes no longer reschedule the
                    // refresher.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
            }
        }
    };

    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {

        @Override
        public void onDispatch(NetworkInfo networkInfo) {
            // Runs only when the device is online; the refresher itself does nothing if endpoints
            // were already retrieved.
            if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }

    };

    private ConfigService _configService;
    private LocalSettingsReader _localSettingsReader;
    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;

    /**
     * Values are mostly Strings, but SupportedRenditions holds a collection; the refresher writes
     * endpoint entries here, possibly from a background thread.
     */
    private Map<String, Object> _settings;

    /**
     * Retrieve string value associate with given key
     *
     */
    public String getString(String key) {
        // For endpoint keys, when a config origin exists and no endpoints were retrieved yet, the
        // refresh runs on the calling thread while online, so the caller may wait on the network;
        // offline, the local value is returned.
        if (_endpointMap.containsKey(key)) {
            String configServiceEndpoint = getString("Endpoints/ConfigurationServiceOrigin");
            if (!Strings.isNullOrEmpty(configServiceEndpoint) && !_configService.hasRetrievedEndpoints()) {
                if (_networkUtils.isOnline()) {
                    _endpointSettingsRefresher.run();
                }
            }
        }
        // Returns null when the key is absent.
        return (String) _settings.get(key);
    }

    /**
     * Retrieve Integer value associated with given key
     *
     */
    public Integer getInteger(String key) {
        Integer value = null;
        String strValue = getString(key);
        if (strValue != null) {
            // Ints.tryParse returns null for text that is not a valid integer: "42" gives 42,
            // "12a" gives null.
            value = Ints.tryParse(strValue);
        }
        return value;
    }

    /**
     * Retrieve Float value associated with given key
     *
     */
    public Float getFloat(String key) {
        Float value = null;
        String strValue = getString(key);
        if (strValue != null) {
            // Floats.tryParse likewise returns null for unparsable text, so "1.5" gives 1.5 and
            // "abc" gives null.
            value = Floats.tryParse(strValue);
        }
        return value;
    }

    /**
     * Retrieve Boolean value associated with given key
     *
     */
    public Boolean getBoolean(String key) {
        Boolean value = null;
        String strValue = getString(key);
        if (strValue != null) {
            // Only "true" or "false", in any letter case, are recognized; "yes" or "1" gives null.
            if ("true".equalsIgnoreCase(strValue)) {
                value = true;
            } else if ("false".equalsIgnoreCase(strValue)) {
                value = false;
            }
        }
        return value;
    }

    /**
     * Get the current supported market view
     *
     */
    public Marketplace getMarketplace() {
        Marketplace market = null;
        try {
            // A missing Marketplace setting makes equals throw on null, and the catch below turns
            // that into NONE; matching is case-sensitive, so "googleplay" also gives NONE.
            if (getString("Marketplace").equals("GooglePlay")) {
                market = Marketplace.GOOGLE;
            } else if (getString("Marketplace").equals("Amazon")) {
                market = Marketplace.AMAZON;
            } else if (getString("Marketplace").equals("Samsung")) {
                market = Marketplace.SAMSUNG;
            } else {
                market = Marketplace.NONE;
            }
        } catch (Throwable e) {
            market = Marketplace.NONE;
        }
        return market;
    }

    public Collection<TargetDimension> getSupportedRenditions() {
        // Unchecked cast of the stored object; null when the setting is absent.
        return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
    }

    public boolean isAdobeContentViewer() {
        // True when AccountId is missing or empty.
        String accountId = getString("AccountId");
        return Strings.isNullOrEmpty(accountId);
    }

    public String getSupportedRenditionsAsServerString() {
        Collection<TargetDimension> supportedRenditions = getSupportedRenditions();
        if (supportedRenditions != null && supportedRenditions.size() > 0) {
            // Joins each TargetDimension's string form with commas; a null or empty collection
            // yields null rather than an empty string.
            return Joiner.on(",").join(supportedRenditions);
        }
        return null;
    }

    public boolean isInstantViewingTurnedOn(){
        // Always false, whatever the settings hold.
        return false;
    }
}
