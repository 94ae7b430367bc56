package mx.org.cydemex.gaceta.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.Version;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Mediator for incoming JSON messages from the web view and interpreting them as commands for local action.
 */
public class JsApiMediator {

    // ******************************** Class-static fields ********************************

    // The message length above which a message would be split when partial input is supported.
    public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;

    // ******************************** Member fields - instantiations ********************************

    @Inject ThreadUtils _threadUtils;

    // ******************************** Member fields ********************************

    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

    /**
     * Set by the BridgeInitialized event. It names the JS object whose input() receives every
     * message built in sendToBridge.
     */
    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    /**
     * Null means not yet computed. It is computed once from _apiVersion, so a later ready event
     * reporting another version does not change it.
     */
    private Boolean _canSendPartialInput = null;

    private WebView _webView = null;

    // ******************************** Constructors ********************************

    public JsApiMediator (WebView webView) {
        _webView = webView;
        // Members are injected for the runtime class, so a subclass's @Inject fields are already
        // set when the subclass constructor body runs after super().
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // ******************************** Public methods ********************************

    @JavascriptInterface
    public void out (String input) {
        // We have received some data from the JavaScript side that we should handle.  This data should be a
        // JSON-encoded event batch, represented as JSONObject, or an array of JSONObjects.
        try {
            // nextValue() reads only the first JSON value. A top-level value that is neither an
            // array nor an object is ignored without logging.
            JSONTokener tokener = new JSONTokener(input);
            Object parsed = tokener.nextValue();
            if (parsed instanceof JSONArray) {
                JSONArray arr = (JSONArray)parsed;
                int len = arr.length();
                // Elements are handled in order. A JSONException in one element stops the rest,
                // and the earlier elements stay applied.
                for (int index = 0; index < len; index++) {
                    processJson(arr.getJSONObject(index));
                }
            } else if (parsed instanceof JSONObject) {
                processJson((JSONObject)parsed);
            }
        } catch (JSONException e) {
            // This also catches missing "event", "type" or other keys thrown from processJson, and
            // logs the whole raw input.
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", input);
        }
    }

    public void sendJsonUpdate (JSONObject update, String path) {
        try {
            // This writes "path" into the caller's object, so the same update object passed to
            // several mediators carries the last path set.
            update.put("path", path);

            JSONArray wrappedUpdates = new JSONArray();
            wrappedUpdates.put(update);

            // The JS side always receives an array of one update under the input name "_update".
            sendToBridge(wrappedUpdates, "_update");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    // ******************************** Protected and private methods ********************************

    protected String getJsApiReadyEventType () {
        // By default, derived classes don't have the ready event.
        return "";
    }

    /**
     * processJson checks the ready type before this one. A subclass must return a value that
     * differs from its ready type, or actions are never dispatched.
     */
    protected String getJsApiActionsEventType () {
        // By default, derived classes don't have the actions event.
        return "";
    }

    /**
     * Services are activated in _services insertion order. A null authority is skipped, so that
     * service is left out of the "_initialize" array. Each ready event runs this again.
     */
    private void initializeServices () {
        JSONArray serviceAuthorities = new JSONArray();

        for (JsApiService service : _services.values()) {
            JSONObject authorityJson = service.activate(this);
            if (authorityJson != null) {
                serviceAuthorities.put(authorityJson);
            }
        }

        // Send the initial data of all services to the JS side.
        sendToBridge(serviceAuthorities, "_initialize");
    }

    /**
     * Event types that match none of the branches are ignored. A missing key throws JSONException
     * back to out().
     */
    private void processJson (JSONObject eventBatch) throws JSONException {
        // A event batch will always contain a single event.
        JSONObject event = eventBatch.getJSONObject("event");
        String eventType = event.getString("type");

        // This branch is tested first, so a subclass ready or actions type of "BridgeInitialized"
        // would never be reached.
        if (eventType.equals("BridgeInitialized")) {
            _bridgeLocation = event.getString("bridgeLocation");
        } else if (eventType.equals(getJsApiReadyEventType())) {
            _apiVersion = Version.fromString(event.getString("version"));
            _apiId = event.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);

            // Send all of the authority objects.
            initializeServices();
        } else if (eventType.equals(getJsApiActionsEventType())) {
            JSONArray actions = event.getJSONArray("actions");
            int actionsLen = actions.length();

            for (int i = 0; i < actionsLen; i++) {
                JsApiAction action = new JsApiAction(actions.getJSONObject(i));
                // Actions whose destination is not a registered service name are dropped without
                // logging.
                if (_services.containsKey(action.getDestination())) {
                    JsApiService service = _services.get(action.getDestination());
                    service.processAction(action);
                }
            }
        }
    }

    /**
     * The version must be strictly above 1.0: for example 1.1 gives true and 1.0 gives false. This
     * reads _apiVersion, which only the ready event sets.
     */
    private boolean canSendPartialInput () {
        if (_canSendPartialInput == null) {
            _canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
        }
        return _canSendPartialInput;
    }

    private void sendToBridge(final JSONArray actionBatch, final String inputName) {
        // The batch is serialized here on the calling thread, so changes made to actionBatch after
        // this call do not reach the UI-thread send.
        final String jsonString = actionBatch.toString();

        if (canSendPartialInput() && (jsonString.length() > MESSAGE_CHUNK_SIZE)) {
            // Chunked sending is not implemented; the whole message is sent below.
        }

        // Handling incoming JS events in methods marked with @JavascriptInterface runs on a JS thread in the
        // WebView.  We must re-run functions that affect the UI on the UI thread, hence loading
        // URLs here must be run on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With bridge location "b", an update is sent as
                // javascript:b.input([{...}],'_update'). The JSON is inlined as a JS literal.
                _webView.loadUrl("javascript:" + String.format(Locale.US, "%s.input(%s,'%s')", _bridgeLocation, jsonString, inputName));
            }
        });

    }

    // ******************************** Getters and Setters ********************************

    /**
     * @return the ID reported by the JS API in its ready event.
     */
    public String getId () {
        // Null until the ready event has been received.
        return _apiId;
    }

}
