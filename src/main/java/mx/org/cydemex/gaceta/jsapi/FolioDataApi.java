/*
 * Reports the folio currently open for reading to the page. Each init message is built on request
 * from FolioViewModel's current folio, holding its id and article count, or JSON null for both
 * when none is open. Nothing in this class sends later updates, so the page sees the values from
 * init time only.
 */
package mx.org.cydemex.gaceta.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Folio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading-side data about the folio being read: {"path":"folioDataService","update":{"folioId",
 * "articleCount"}}, both null when no folio is open.
 */
@Singleton
public class FolioDataApi extends JsApiService {

    private final FolioViewModel _folioViewModel;

    @Inject
    public FolioDataApi(FolioViewModel folioViewModel) {
        _folioViewModel = folioViewModel;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("path", getName());

            Folio folio = _folioViewModel.getCurrentFolio();
            JSONObject update = new JSONObject();
            update.put("folioId", folio != null ? folio.getId() : JSONObject.NULL);
            // JSONObject.NULL keeps the keys present; putting plain null would drop them.
            update.put("articleCount", folio != null ? folio.getArticles().size() : JSONObject.NULL);
            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // On a JSON error, null is returned rather than a partly built object.
            json = null;
        }
        return json;
    }
}
