/*
 * Publishes the library model's folios to the JS side under the name "libraryService". On first
 * activation it builds its handlers, subscribes to the folio map's add and remove signals and to
 * each folio already present, then returns the initial JSON, shaped as
 * {"path":"libraryService","update":{"folioMap":[...]}}. Later changes go out through sendUpdate
 * with a sub path, which JsApiService joins to the name, so "folioMap" becomes
 * "libraryService.folioMap".
 */
package mx.org.cydemex.gaceta.jsapi;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.collection.SignalingMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {

    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;

    private LibraryModel _libraryModel = null;

    @Inject
    LibraryApi (LibraryModel libraryModel) {
        _libraryModel = libraryModel;
    }

    public String getName () {
        return "libraryService";
    }

    public JSONObject onActivate () {
        // init must run first: the handler fields start null, so subscribing before it would
        // register null handlers.
        init();

        SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
        // With no folio map nothing is subscribed, and getInitJson still reports an empty folioMap
        // array.
        if (folioMap != null) {
            folioMap.getAddSignal().add(_folioAddedHandler);
            folioMap.getRemoveSignal().add(_folioRemovedHandler);
            for (Folio folio : folioMap.values()) {
                addFolioSignals(folio);
            }
        }

        // Its result is what activate hands to the mediator for the "_initialize" batch.
        return super.onActivate();
    }

    protected JSONObject getInitJson () {
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("path", getName());

            JSONObject update = new JSONObject();

            JSONArray folioMap = new JSONArray();
            SignalingMap<String, Folio> modelFolios = _libraryModel.getFolios();
            // A null model map leaves folioMap as an empty array, so the "folioMap" key is always
            // present in the update.
            Map<String,Folio> folios = modelFolios != null ? modelFolios.clone() : null;
            if (folios != null) {
                for (Folio folio : folios.values()) {
                    folioMap.put(getFolioJson(folio));
                }
            }
            update.put("folioMap", folioMap);

            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // Returning null makes the mediator's initializeServices leave this service out of the
            // "_initialize" batch.
            json = null;
        }

        return json;
    }

    protected void init () {
        super.init();

        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> value) {
                onFolioAdded(value);
            }
        };
        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> value) {
                onFolioRemoved(value);
            }
        };
    }

    protected void sendFolioUpdate (JSONObject update, Folio folio) throws JSONException {
        JSONObject folioUpdate = new JSONObject();
        folioUpdate.put("update", update);
        // For a folio with id "abc" the sub path is "folioMap['abc']", so the update reaches the
        // JS side at "libraryService.folioMap['abc']", wrapped as {"update":...}.
        sendUpdate(folioUpdate, "folioMap['" + folio.getId() + "']");
    }

    private void sendFolioMapUpdate (JSONObject update) throws JSONException {
        sendUpdate(update, "folioMap");
    }

    /**
     * Each new folio gets its signals attached before it is serialized, and the whole batch goes
     * out as one {"add":[...]} update. An empty list still sends an empty "add" array.
     */
    private void onFolioAdded (List<Folio> added) {
        try {
            JSONObject update = new JSONObject();
            JSONArray folios = new JSONArray();
            for (Folio folio : added) {
                addFolioSignals(folio);
                folios.put(getFolioJson(folio));
            }
            update.put("add", folios);
            sendFolioMapUpdate(update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Only the ids are sent for removal, as {"remove":["abc",...]}, after the folio's signals are
     * detached.
     */
    private void onFolioRemoved (List<Folio> removed) {
        try {
            JSONObject update = new JSONObject();
            JSONArray folioIds = new JSONArray();
            for (Folio folio : removed) {
                removeFolioSignals(folio);
                folioIds.put(folio.getId());
            }
            update.put("remove", folioIds);
            sendFolioMapUpdate(update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

}
