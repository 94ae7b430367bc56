package mx.org.cydemex.gaceta.jsapi;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

import org.json.JSONObject;

/**
 * One service instance can be shared by several mediators. It activates itself once and broadcasts
 * updates to every mediator that has activated it.
 */
public abstract class JsApiService {

    // ******************************** Member Fields ********************************

    protected boolean _active = false;

    /**
     * Held weakly, as signals hold handlers, so a mediator goes with its web view. sendUpdate
     * iterates over a copy, so another thread may add a mediator meanwhile. Because it is a Set,
     * adding the same mediator twice has no effect.
     */
    protected Set<JsApiMediator> _mediators =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<JsApiMediator, Boolean>()));

    // ******************************** Public methods ********************************

    public JSONObject onActivate () {
        // This method is called when the service is activated for the first time.
        return getInitJson();
    }

    /**
     * onActivate runs only on the first call for this instance. Later calls, including those from
     * other mediators, only rebuild getInitJson, so subclass subscriptions in onActivate happen
     * once.
     */
    public JSONObject activate (JsApiMediator mediator) {
        _mediators.add(mediator);

        JSONObject json;
        if (!_active) {
            // This is the first time that this service is activated.  All of the signals and handlers should be active here.
            _active = true;
            json = onActivate();
        } else {
            json = getInitJson();
        }

        return json;
    }

    public void processAction (JsApiAction action) {
        if (action.action.equals("add")) {
            add(action);
        } else if (action.action.equals("call")) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    // ******************************** Abstract and protected methods ********************************

    public abstract String getName ();

    protected abstract JSONObject getInitJson ();

    protected void add (JsApiAction action) {}

    protected void call (JsApiAction action) {}

    protected void sendUpdate (JSONObject update) {
        sendUpdate(update, null);
    }

    protected void sendUpdate (JSONObject update, String subPath) {
        // Updates before the first activation are dropped rather than queued.
        if (_active) {
            String path = getName();
            if (!Strings.isNullOrEmpty(subPath)) {
                // For example, name "libraryService" and subPath "folioMap" give the path
                // "libraryService.folioMap".
                path += "." + subPath;
            }
            for (JsApiMediator mediator : new ArrayList<JsApiMediator>(_mediators)) {
                mediator.sendJsonUpdate(update, path);
            }
        }
    }

}
