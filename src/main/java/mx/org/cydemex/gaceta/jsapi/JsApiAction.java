package mx.org.cydemex.gaceta.jsapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action sent by the page in a LibraryAPIActions or ReadingAPIActions event:
 * {"action":"add"|"call","destination":"<service name>","data":{...}}. A missing data object
 * reads as empty.
 */
public class JsApiAction {

    public String action;
    public JSONObject data;

    private final String _destination;

    public JsApiAction(JSONObject json) throws JSONException {
        // action and destination are required; getString throws JSONException when either is
        // missing.
        action = json.getString("action");
        _destination = json.getString("destination");
        JSONObject jsonData = json.optJSONObject("data");
        // optJSONObject also gives null when data is not an object, so that reads as empty too.
        data = jsonData != null ? jsonData : new JSONObject();
    }

    /**
     * The name of the service the action is for, e.g. "libraryService".
     */
    public String getDestination() {
        return _destination;
    }
}
