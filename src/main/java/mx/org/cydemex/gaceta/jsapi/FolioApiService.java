/*
 * Shared base for bridge services that describe folios to the page. Subclasses build a folio's
 * JSON with getFolioJson, start watching a folio with addFolioSignals and stop with
 * removeFolioSignals. While a folio is watched, each dispatch of its changed signal rebuilds the
 * whole description and passes it to the subclass's sendFolioUpdate. The handler map, locked on
 * itself, is the only shared state, and init detaches and forgets every handler in it.
 */
package mx.org.cydemex.gaceta.jsapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.signal.Signal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the services that describe folios to the page. A folio is sent as
 * {id, productId, title, folioNumber, publicationDate (ms since the epoch), price, isFree,
 * entitlementType, isViewable, isDownloading, isInstalled, currentTransactionId}; every change of
 * a watched folio sends its fresh description through sendFolioUpdate.
 */
public abstract class FolioApiService extends JsApiService {

    /**
     * Signals hold handlers weakly, so each watched folio's handler is kept here.
     */
    private final Map<Folio, Signal.Handler<List<PropertyChange<Folio>>>> _folioHandlers =
            new HashMap<Folio, Signal.Handler<List<PropertyChange<Folio>>>>();

    /**
     * Starts with no folio watched.
     */
    protected void init() {
        // Each stored handler is removed from its folio's signal before the map is cleared, so no
        // old handler keeps sending updates after init.
        synchronized (_folioHandlers) {
            for (Map.Entry<Folio, Signal.Handler<List<PropertyChange<Folio>>>> entry : _folioHandlers.entrySet()) {
                entry.getKey().getChangedSignal().remove(entry.getValue());
            }
            _folioHandlers.clear();
        }
    }

    protected abstract void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException;

    /**
     * Null for a null folio.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        if (folio == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("id", folio.getId());
        json.put("productId", folio.getProductId());
        json.put("title", folio.getMagazineTitle());
        json.put("folioNumber", folio.getFolioNumber());
        // A null date is passed as plain null, which JSONObject.put treats as removing the key, so
        // publicationDate is then absent. currentTransactionId below uses JSONObject.NULL instead
        // and stays present.
        json.put("publicationDate", folio.getDate() != null ? folio.getDate().getTime() : null);
        json.put("price", folio.getPrice());
        json.put("isFree", folio.isFree());
        json.put("entitlementType", folio.getEntitlementType());
        json.put("isViewable", folio.isViewable());
        json.put("isDownloading", folio.isDownloading());
        json.put("isInstalled", folio.isInstalled());
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        json.put("currentTransactionId", operation != null ? operation.getId() : JSONObject.NULL);
        return json;
    }

    protected void addFolioSignals(final Folio folio) {
        if (folio == null) {
            return;
        }
        // The handler ignores which properties changed and always sends the full description. It
        // is built before the duplicate check, so it may be thrown away.
        Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                try {
                    sendFolioUpdate(getFolioJson(folio), folio);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        synchronized (_folioHandlers) {
            // A folio that is already watched keeps its first handler, and the new one is never
            // registered, so repeated calls do not double the updates.
            if (_folioHandlers.containsKey(folio)) {
                return;
            }
            _folioHandlers.put(folio, handler);
        }
        // Added outside the lock. The map entry keeps the handler reachable while the signal holds
        // it weakly.
        folio.getChangedSignal().add(handler);
    }

    protected void removeFolioSignals(Folio folio) {
        if (folio == null) {
            return;
        }
        Signal.Handler<List<PropertyChange<Folio>>> handler;
        synchronized (_folioHandlers) {
            handler = _folioHandlers.remove(folio);
        }
        // Removing a folio that is not watched does nothing.
        if (handler != null) {
            folio.getChangedSignal().remove(handler);
        }
    }
}
