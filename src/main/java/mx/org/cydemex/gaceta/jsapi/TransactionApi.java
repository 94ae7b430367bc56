/*
 * Connects the app's operation manager to the page. onActivate subscribes to the manager's add and
 * remove signals and attaches a progress handler to every current operation. getInitJson sends a
 * snapshot of all current operations; add builds and starts an operation from the page's request;
 * call cancels, pauses or resumes one by id. Added operations go out without progress, each
 * progress dispatch resends that operation's entry, and a removal sends the final state before the
 * id. The handler map keeps progress handlers reachable and stops an operation being watched
 * twice.
 */
package mx.org.cydemex.gaceta.jsapi;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.DownloadProgress;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationManager;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.purchasing.Product;
import mx.org.cydemex.gaceta.purchasing.PurchasingActivity;
import mx.org.cydemex.gaceta.purchasing.PurchasingService;
import mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.collection.SignalingMap;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operations ("transactions") seen and driven by the page.
 * <ul>
 * <li>add {"id", "type", ...}: creates the operation under the page's id and starts it. Types:
 * LibraryUpdate; GetFolioInfo {folioId}; SignIn {username, password}; SignOut; FolioDownload,
 * FolioUpdate, FolioPurchase, FolioArchive, ViewFolio {folioId}; LoadPreview {folioId,
 * orientation ("portrait"|"landscape"), width, height}; Subscribe {productId}, started once the
 * store has answered.</li>
 * <li>call {"method": "cancel"|"pause"|"resume", "id"}.</li>
 * </ul>
 * Every current operation, the app's own included, is sent as {id, type, state, progress (0-100,
 * absent when unknown)} in "transactionMap", with add, remove and per-operation updates.
 */
@Singleton
public class TransactionApi extends JsApiService {

    private final OperationFactory _operationFactory;
    private final OperationManager _operationManager;
    private final LibraryModel _libraryModel;
    private final BackgroundExecutor _executor;
    private final PurchasingServiceFactory _purchasingServiceFactory;

    /**
     * Held in fields because signals hold handlers weakly. onActivate assigns new ones each time
     * it runs.
     */
    private Signal.Handler<List<Operation<?>>> _operationAddedHandler = null;
    private Signal.Handler<List<Operation<?>>> _operationRemovedHandler = null;

    /**
     * Signals hold handlers weakly, so each watched operation's progress handler is kept here.
     */
    @SuppressWarnings("rawtypes")
    private final Map<Operation<?>, Signal.Handler> _progressHandlers = new HashMap<Operation<?>, Signal.Handler>();

    @Inject
    public TransactionApi(OperationFactory operationFactory, OperationManager operationManager,
                          LibraryModel libraryModel, BackgroundExecutor executor,
                          PurchasingServiceFactory purchasingServiceFactory) {
        _operationFactory = operationFactory;
        _operationManager = operationManager;
        _libraryModel = libraryModel;
        _executor = executor;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName() {
        return "transactionService";
    }

    @Override
    public JSONObject onActivate() {
        _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onOperationsAdded(operations);
            }
        };
        _operationRemovedHandler = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onOperationsRemoved(operations);
            }
        };

        // The signal handlers are attached before the snapshot is cloned. An operation added in
        // between is then seen by both paths, and watchOperation ignores the second.
        SignalingMap<String, Operation<?>> operations = _operationManager.getCurrentOperations();
        operations.getAddSignal().add(_operationAddedHandler);
        operations.getRemoveSignal().add(_operationRemovedHandler);
        // Iterates a clone, so the live map may change while handlers are attached.
        for (Operation<?> operation : operations.clone().values()) {
            watchOperation(operation);
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("path", getName());

            JSONArray transactionMap = new JSONArray();
            // Each snapshot entry includes progress when a download total is known.
            for (Operation<?> operation : _operationManager.getCurrentOperations().clone().values()) {
                transactionMap.put(getOperationJson(operation));
            }
            JSONObject update = new JSONObject();
            update.put("transactionMap", transactionMap);
            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void add(JsApiAction action) {
        try {
            String id = action.data.getString("id");
            String type = action.data.getString("type");
            // A null result means the request was refused, unknown or, for Subscribe, handed off
            // to the background, so nothing is started here.
            Operation<?> operation = createOperation(id, type, action.data);
            if (operation != null) {
                // The page learns of the new operation through the manager's add signal, not
                // through a reply from this method.
                operation.start(_executor);
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Invalid transaction request");
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        } catch (IllegalArgumentException e) {
            // The owner refuses a second state-changing operation while one is running.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Transaction refused");
        }
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            String id = action.data.getString("id");
            // Only current operations are searched. Once an operation has been removed, calls
            // naming its id are logged and ignored.
            Operation<?> operation = _operationManager.getCurrentOperations().get(id);
            if (operation == null) {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "No current transaction with id %s", id);
            } else if (method.equals("cancel")) {
                operation.cancel();
            } else if (method.equals("pause")) {
                operation.pause();
            } else if (method.equals("resume")) {
                operation.resume();
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private Operation<?> createOperation(String id, String type, JSONObject data) throws JSONException {
        // Types that need no folio are matched first. Every other type needs a folioId, and a
        // missing one makes getString throw JSONException, which add logs as an invalid request.
        // This also applies to an unknown type sent without a folioId.
        if (type.equals("LibraryUpdate")) {
            return _operationFactory.createUpdate(id, _libraryModel);
        } else if (type.equals("GetFolioInfo")) {
            return _operationFactory.createGetFolioInfo(id, data.getString("folioId"), _libraryModel);
        } else if (type.equals("SignIn")) {
            return _operationFactory.createSignIn(id, data.getString("username"), data.getString("password"), null);
        } else if (type.equals("SignOut")) {
            return _operationFactory.createSignOut(id);
        } else if (type.equals("Subscribe")) {
            subscribe(id, data.getString("productId"));
            return null;
        }

        // Looked up among the folios the library model knows right now. An unknown id creates no
        // operation.
        Folio folio = _libraryModel.getFolios().get(data.getString("folioId"));
        if (folio == null) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown folio %s for transaction %s", data.getString("folioId"), type);
            return null;
        }

        if (type.equals("FolioDownload")) {
            return _operationFactory.createFolioDownload(id, folio);
        } else if (type.equals("FolioUpdate")) {
            return _operationFactory.createFolioUpdate(id, folio);
        } else if (type.equals("FolioArchive")) {
            return _operationFactory.createFolioArchive(id, folio);
        } else if (type.equals("ViewFolio")) {
            return _operationFactory.createViewFolio(id, folio);
        } else if (type.equals("FolioPurchase")) {
            PurchasingActivity activity = getPurchasingActivity();
            // When the current activity cannot run purchases, no purchase operation is created.
            return activity == null ? null : _operationFactory.createFolioPurchase(id, folio, activity);
        } else if (type.equals("LoadPreview")) {
            // Any orientation other than landscape, compared without case, becomes portrait. width
            // and height must be present and numeric, or getInt throws JSONException.
            Orientation orientation = "landscape".equalsIgnoreCase(data.getString("orientation")) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            return _operationFactory.createLoadPreview(id, folio, orientation, data.getInt("width"), data.getInt("height"));
        }

        // Reached when folioId names a known folio but the type matches none of the names above.
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown transaction type %s", type);
        return null;
    }

    /**
     * The store waits for the buyer, so it is asked off the calling thread; its answer, or null
     * without a store, is handed to the library's Subscribe.
     */
    private void subscribe(final String id, final String productId) {
        // The activity is taken on the calling thread, before the background task runs.
        final PurchasingActivity activity = getPurchasingActivity();
        if (activity == null) {
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
                // The page's id is passed through, so the library's subscribe operation carries
                // the id the page chose.
                _libraryModel.subscribe(id, productId, purchasingService == null ? null
                        : purchasingService.purchase(activity, productId, Product.Type.SUBSCRIPTION));
            }
        });
    }

    /** The current activity, when purchases can run from it. */
    private static PurchasingActivity getPurchasingActivity() {
        Activity activity = MainApplication.getCurrentActivity();
        // instanceof is false for null, so having no current activity also logs and returns null.
        if (!(activity instanceof PurchasingActivity)) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Purchases need a purchasing activity");
            return null;
        }
        return (PurchasingActivity) activity;
    }

    private JSONObject getOperationJson(Operation<?> operation) throws JSONException {
        return getOperationJson(operation, true);
    }

    /**
     * An operation is announced as added from its postConstruct, before OperationFactory has
     * given it its folio, so its progress cannot be read then.
     */
    private JSONObject getOperationJson(Operation<?> operation, boolean withProgress) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", operation.getId());
        // The type is the concrete class's simple name, so renaming an operation class changes
        // what the page receives.
        json.put("type", operation.getClass().getSimpleName());
        json.put("state", operation.getState().name());
        if (!withProgress) {
            return json;
        }
        Object progress = operation.getProgress();
        // Progress is sent only for download progress with a positive total, which leaves the key
        // out when the total is unknown and avoids dividing by zero. For example, 2500 of 10000
        // bytes gives 100 * 2500 / 10000 = 25.
        if (progress instanceof DownloadProgress && ((DownloadProgress) progress).getTotalBytes() > 0) {
            DownloadProgress downloadProgress = (DownloadProgress) progress;
            json.put("progress", (int) (100 * downloadProgress.getBytesDownloaded() / downloadProgress.getTotalBytes()));
        }
        return json;
    }

    private void sendOperationUpdate(Operation<?> operation) {
        try {
            JSONObject update = new JSONObject();
            update.put("update", getOperationJson(operation));
            // The path points the update at this operation's entry in the page's map. For id abc
            // it is transactionMap['abc'].
            sendUpdate(update, "transactionMap['" + operation.getId() + "']");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void watchOperation(final Operation<?> operation) {
        Signal.Handler handler = new Signal.Handler() {
            @Override
            public void onDispatch(Object signalData) {
                sendOperationUpdate(operation);
            }
        };
        // The check and the put share the lock, so two threads cannot both register a handler for
        // one operation. The signal add happens outside the lock.
        synchronized (_progressHandlers) {
            if (_progressHandlers.containsKey(operation)) {
                return;
            }
            _progressHandlers.put(operation, handler);
        }
        // Any progress dispatch, whatever its data, resends this operation's full entry.
        operation.getProgressSignal().add(handler);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void unwatchOperation(Operation<?> operation) {
        Signal.Handler handler;
        synchronized (_progressHandlers) {
            handler = _progressHandlers.remove(operation);
        }
        // An operation that was never watched has no handler, so nothing is removed from its
        // signal.
        if (handler != null) {
            operation.getProgressSignal().remove(handler);
        }
    }

    private void onOperationsAdded(List<Operation<?>> operations) {
        try {
            JSONArray added = new JSONArray();
            for (Operation<?> operation : operations) {
                // Watching starts before the add message is sent, so progress dispatched right
                // after the add is not missed.
                watchOperation(operation);
                added.put(getOperationJson(operation, false));
            }
            JSONObject update = new JSONObject();
            update.put("add", added);
            sendUpdate(update, "transactionMap");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onOperationsRemoved(List<Operation<?>> operations) {
        try {
            JSONArray removed = new JSONArray();
            for (Operation<?> operation : operations) {
                unwatchOperation(operation);
                // The final state (completed, failed or cancelled) goes out before the removal.
                sendOperationUpdate(operation);
                // All removed ids go out together in one remove message, after each operation's
                // final update.
                removed.put(operation.getId());
            }
            JSONObject update = new JSONObject();
            update.put("remove", removed);
            sendUpdate(update, "transactionMap");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
}
