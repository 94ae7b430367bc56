/*
 * Publishes the folio view model's current folio to the JS side under the name "readingService".
 * Both the initial JSON and the update sent when the current folio changes take the shape
 * {"path":"readingService","update":{"currentFolio":...}}. On first activation it builds its
 * change handler, attaches signals for the current folio and subscribes to the model's
 * current-folio change signal. Per-folio updates always go to "readingService.currentFolio",
 * whichever folio they come from.
 */
package mx.org.cydemex.gaceta.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.Signal;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {

    private FolioViewModel _folioViewModel = null;
    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

    @Inject
    public ReadingApi (FolioViewModel folioViewModel) {
        _folioViewModel = folioViewModel;
    }

    public String getName () {
        return "readingService";
    }

    protected JSONObject getInitJson () {
        JSONObject json = null;

        try {
            json = getFolioUpdateJson(getCurrentFolio());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        // On a JSON failure this is null, so the mediator omits this service from "_initialize".
        return json;
    }

    public JSONObject onActivate () {
        // Builds _currentFolioChanged; subscribing before this would add a null handler.
        init();

        addFolioSignals(getCurrentFolio());
        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate (JSONObject update, Folio folio) throws JSONException {
        JSONObject folioUpdate = new JSONObject();
        folioUpdate.put("update", update);
        sendUpdate(folioUpdate, "currentFolio");
    }

    @Override
    protected void init () {
        super.init();

        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch (ChangeSignalMessage<Folio> msg) {
                onCurrentFolioChanged(msg.getOldValue(), msg.getNewValue());
            }
        };
    }

    private Folio getCurrentFolio () {
        return _folioViewModel.getCurrentFolio();
    }

    /**
     * The old folio's signals are removed first. When the new folio is null nothing else happens
     * and no update is sent.
     */
    private void onCurrentFolioChanged (Folio oldFolio, Folio newFolio) {
        removeFolioSignals(oldFolio);

        if (newFolio != null) {
            addFolioSignals(newFolio);

            try {
                // The object already carries path "readingService"; sendJsonUpdate then sets
                // "path" again to that same value, because no sub path is passed.
                sendUpdate(getFolioUpdateJson(newFolio));
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    private JSONObject getFolioUpdateJson (Folio folio) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", getName());

        JSONObject update = new JSONObject();
        update.put("currentFolio", getFolioJson(folio));

        json.put("update", update);

        return json;
    }


}
