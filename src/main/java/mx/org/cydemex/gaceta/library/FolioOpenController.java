package mx.org.cydemex.gaceta.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.library.operation.FolioParse;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * Opens a folio in the reader: it becomes the view model's current folio, then FolioActivity
 * starts and shows it. Callable from any thread.
 */
@Singleton
public class FolioOpenController {

    /**
     * Parse level for a folio opened from a folder: the whole folio manifest.
     */
    private static final int FOLIO_PARSE_LEVEL = 0;

    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioFactory _folioFactory;

    /**
     * Signals hold handlers weakly, so the pending parse's handler is kept here.
     */
    private Signal.Handler<Operation<Void>> _parseDoneHandler;

    @Inject
    public FolioOpenController() {
    }

    public void openFolio(Folio folio) {
        DpsLog.i(DpsLogCategory.FOLIO_CONTROLLER, "Opening folio %s", folio.getId());
        // The folio is set before the activity starts, so FolioActivity finds it when created.
        // This runs on the caller's thread.
        _folioViewModel.setCurrentFolio(folio);

        // startActivity is run on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current activity is used when there is one, so the reader opens in its task.
                // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
                Activity currentActivity = MainApplication.getCurrentActivity();
                if (currentActivity != null) {
                    currentActivity.startActivity(new Intent(currentActivity, FolioActivity.class));
                } else {
                    Context context = MainApplication.getAppContext();
                    Intent intent = new Intent(context, FolioActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Opens an unpacked folio folder (one holding Folio.xml): a folio rooted there is parsed in
     * the background and opened once the parse completes.
     */
    public void openFolio(File folioDirectory) {
        DpsLog.i(DpsLogCategory.FOLIO_CONTROLLER, "Opening folio folder %s", folioDirectory);
        // The folio is built from the folder alone, with nothing fetched from a server.
        final Folio folio = _folioFactory.createLocalFolio(folioDirectory);
        FolioParse parse = _operationFactory.createFolioParse(folio, FOLIO_PARSE_LEVEL);

        // Each call overwrites this field, so only the latest parse's handler is sure to stay
        // reachable. An earlier pending parse may never open its folio.
        _parseDoneHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                // Any end state other than COMPLETED is only logged, and nothing is opened.
                if (operation.getState() == OperationState.COMPLETED) {
                    openFolio(folio);
                } else {
                    DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Could not parse the folio folder %s", folio.getRoot());
                }
            }
        };
        // addOnce runs the handler for the first dispatch only. It is attached before start so a
        // fast parse is not missed.
        parse.getWorkDoneSignal().addOnce(_parseDoneHandler);

        try {
            // A double start is logged and not rethrown, so the caller never sees it.
            parse.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, e);
        }
    }
}
