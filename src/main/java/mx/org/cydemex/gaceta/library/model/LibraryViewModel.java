/*
 * Keeps the filtered, sorted list of folios that the library tile view shows, and tells listeners
 * through a changed signal when that list differs. The constructor subscribes to the library
 * model's changes and to additions in the operation manager. When the model's current
 * state-changing operation becomes a library update or sign-out, a one-shot handler waits for it
 * to finish and, if it succeeded, schedules a rebuild on the background executor. A rebuild
 * filters folios by viewer mode and by the text constraint, then sorts them with the folio
 * comparator. It swaps in the new list only when it is not equal to the current one.
 */
package mx.org.cydemex.gaceta.library.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.library.operation.FolioArchive;
import mx.org.cydemex.gaceta.library.operation.FolioDownload;
import mx.org.cydemex.gaceta.library.operation.FolioDownloadProgress;
import mx.org.cydemex.gaceta.library.operation.LibraryUpdate;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationManager;
import mx.org.cydemex.gaceta.library.operation.SignOut;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.RenditionUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

@Singleton
public class LibraryViewModel {

    @Inject BackgroundExecutor  _executor;
    @Inject LibraryModel        _libraryModel;
    @Inject OperationManager    _operationManager;
    @Inject RenditionUtils      _renditionUtils;
    @Inject SettingsService     _settingsService;
    
    /**
     * Contains the list of folios to display in the tile view. It is only replaced when
     * updateDisplayableFolios produces a list that differs from the current one.
     */
    private List<Folio> _displayableFolios = null;

    /**
     * Text filter read by updateDisplayableFolios, where null or empty lets every folio pass. It
     * is guarded by the instance lock through its synchronized accessors.
     */
    private String _filterConstraint = null;

    /**
     * Called when the LibraryModel is changed.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            // Only changes to the currentStateChangingOperation property matter, and the new
            // operation is read from _libraryModel rather than from the change object.
            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation change_op = _libraryModel.getCurrentStateChangingOperation();
                    if (change_op instanceof LibraryUpdate || change_op instanceof SignOut) {
                        // addOnce detaches the handler after its first dispatch, so each update or
                        // sign-out triggers at most one refresh.
                        change_op.getWorkDoneSignal().addOnce(_updateDoneHandler); 
                    }
                }
            }
        }
    };

    /**
     * Called when a LibraryUpdate or SignOut Operation is complete.
     */
    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> op) {
            // A failed operation leaves the displayed list untouched; only a completion with no
            // throwable triggers a rebuild.
            if (op.getThrowable() == null) {
                updateDisplayableFoliosAsync();
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>() {

            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
            }

    };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler =
        new Signal.Handler<Operation<Void>>() {

            @Override
            public void onDispatch(Operation<Void> op) {
            }

        };

    /**
     * When we add certain operations we'd like to find out when they're done.
     */
    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler =
        new Signal.Handler<List<Operation<?>>>() {

            @SuppressWarnings("unchecked")
            @Override
            public void onDispatch(List<Operation<?>> ops) {
                // Only the first operation in the dispatched list is examined, and a null entry is
                // ignored.
                Operation<?> op = ops.get(0);
                if (op != null) {
                    // Download and archive operations get a handler on their removed signal, so
                    // the view model hears when they leave the operation list.
                    if (op instanceof FolioDownload) {
                        ((FolioDownload) op).getRemovedSignal().add(_folioDownloadDoneHandler);
                    } else if (op instanceof FolioArchive) {
                        ((FolioArchive) op).getRemovedSignal().add(_folioArchiveDoneHandler);
                    }
                }
            }
        };

    /**
     * Orders folios by date with the newest first. Ties fall to magazine title and then folio
     * number, both ascending and ignoring case, and last to stage folios before non-stage ones. At
     * each level a null value sorts before a non-null one.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
        @Override
        public int compare(Folio lhs, Folio rhs) {
            Date lhs_date = lhs.getDate();
            Date rhs_date = rhs.getDate();
            int ret = 0;
            if (lhs_date == null && rhs_date == null) {
                ret = 0;
            } else if (lhs_date == null) {
                ret = -1;
            } else if (rhs_date == null) {
                ret = 1;
            } else {
                // Negating the date comparison reverses the natural order: an earlier lhs date
                // gives -1, which becomes 1, so the later folio comes first.
                ret = -lhs_date.compareTo(rhs_date);
            }
            if (ret == 0) {
                String lhs_title = lhs.getMagazineTitle();
                String rhs_title = rhs.getMagazineTitle();
                if (lhs_title == null && rhs_title == null) {
                    ret = 0;
                } else if (lhs_title == null) {
                    ret = -1;
                } else if (rhs_title == null) {
                    ret = 1;
                } else {
                    ret = lhs_title.compareToIgnoreCase(rhs_title);
                }
                if (ret == 0) {
                    String lhs_folio_number = lhs.getFolioNumber();
                    String rhs_folio_number = rhs.getFolioNumber();
                    if (lhs_folio_number == null && rhs_folio_number == null) {
                        ret = 0;
                    } else if (lhs_folio_number == null) {
                        ret = -1;
                    } else if (rhs_folio_number == null) {
                        ret = 1;
                    } else {
                        ret = lhs_folio_number.compareToIgnoreCase(rhs_folio_number);
                    }
                    if (ret == 0) {
                        Boolean lhs_is_stage = lhs.isStage();
                        Boolean rhs_is_stage = rhs.isStage();
                        // The arguments are swapped so that true sorts before false: with lhs
                        // false and rhs true, rhs.compareTo(lhs) is 1, which places the stage
                        // folio first.
                        ret = rhs_is_stage.compareTo(lhs_is_stage);
                    }
                }
            }
            return ret;
        }
    };

    private final SignalFactory.SignalImpl<Void> _changedSignal;

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {

        // Fields must be injected here, before the next line reads _operationManager, because the
        // adapter fills fields only after the constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        _changedSignal = signalFactory.createSignal();

        // The handler is attached to the constructor's libraryModel argument, while the handler
        // itself reads the current operation from the _libraryModel field.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Hands updateDisplayableFolios to the background executor, so the rebuild and any
     * changed-signal dispatch run there instead of in the caller.
     */
    public void updateDisplayableFoliosAsync() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                updateDisplayableFolios();
            }
        });
    }

    /**
     * Rebuilds the list of displayable folios.
     */
    public void updateDisplayableFolios() {
        // The constraint is read once, so the whole pass filters with one value even if
        // setFilterConstraint runs meanwhile.
        final String constraint = getFilterConstraint();
        // Copies the model's folio values into a new list, so removing and sorting never touch the
        // model's map.
        final List<Folio> list = new ArrayList<Folio>(_libraryModel.getFolios().values());
        for (Iterator<Folio> it = list.iterator(); it.hasNext();) {
            final Folio folio = it.next();

            // remove folios that cannot be shown in the current viewer mode or that do not match the constraint
            boolean shouldRemove = false;
            // In content viewer mode only free or viewable folios are kept, and of those only the
            // ones that match the constraint.
            if (_settingsService.isAdobeContentViewer()) {
                if (folio.isFree() || folio.isViewable()) {
                    if (!folioMatchesConstraint(folio, constraint)) {
                        shouldRemove = true;
                    }
                } else {
                    shouldRemove = true;
                }
            } else {
                boolean isViewable = folio.isViewable();
                boolean hasOperation = folio.getCurrentStateChangingOperation() != null;
                boolean isFree = folio.isFree();
                boolean hasEntitlement = !Strings.isNullOrEmpty(folio.getEntitlementType());
                boolean hasPrice = !Strings.isNullOrEmpty(folio.getPrice());
                // Outside that mode a folio is dropped only when it is not viewable, has no
                // running operation, is not free, and has neither an entitlement type nor a price.
                // Any one of these keeps it, subject to the constraint; for example, a folio that
                // has only a price stays.
                if (!isViewable && !hasOperation && !isFree && !hasEntitlement && !hasPrice) {
                    shouldRemove = true;
                } else if (!folioMatchesConstraint(folio, constraint)) {
                    shouldRemove = true;
                }
            }
            
            if (shouldRemove) {
                it.remove();
            }
        }

        Collections.sort(list, _folioComparator);

        // let listeners know if a change occurred
        if (!list.equals(_displayableFolios)) {
            _displayableFolios = list;
            _changedSignal.dispatch(null);
        }
    }

    /**
     * Returns null until the first rebuild finishes, and otherwise the stored list itself.
     */
    public List<Folio> getDisplayableFolios() {
        return _displayableFolios;
    }

    /**
     * A folio matches when the upper-cased constraint is a substring of its upper-cased magazine
     * title, folio number or product ID. Null fields never match, and a null or empty constraint
     * matches everything. For example, the constraint "spr" becomes "SPR" and matches the title
     * "Spring".
     */
    private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) {
        boolean ret = true;
        if (constraint != null && constraint.length() != 0) {
            final String upper = constraint.toString().toUpperCase();
            if ((folio.getMagazineTitle() == null
                        || !folio.getMagazineTitle().toUpperCase().contains(upper))
                    && (folio.getFolioNumber() == null
                        || !folio.getFolioNumber().toUpperCase().contains(upper))
                    && (folio.getProductId() == null
                        || !folio.getProductId().toUpperCase().contains(upper))) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Set the filterConstraint for the displayableFolios set which
     * will be used by updateDisplayableFolios next time it is called.
     *
     * @param filterConstraint A constraint to use when filtering the displayable folios.
     */
    public synchronized void setFilterConstraint(String filterConstraint) {
        _filterConstraint = filterConstraint;
    }

    /**
     * @return The current constraint used to filter displayable folios.
     * A value of null means no constraint.
     */
    public synchronized String getFilterConstraint() {
        return _filterConstraint;
    }
}
