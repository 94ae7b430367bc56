/*
 * Shows one folio in the library grid and drives the actions on it. setFolio moves a change
 * handler onto the new folio, then refreshes and asks for a preview. refresh reads the folio's
 * current state-changing operation, moves the progress and removed handlers onto it, and rebuilds
 * the texts and the visible buttons. Clicks build operations through the factory, start them on
 * the background executor and refresh at once. Previews are requested at the image's measured
 * width; the done handler runs off the UI thread and posts the bitmap back, where it is kept only
 * if its future is still current.
 */
package mx.org.cydemex.gaceta.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.text.DateFormat;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.BaseFolioDownload;
import mx.org.cydemex.gaceta.library.operation.DownloadProgress;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.library.preview.PreviewDescriptor;
import mx.org.cydemex.gaceta.library.preview.PreviewLoadPriority;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.purchasing.PurchasingActivity;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.AlertUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * One issue in the library grid: cover preview, title, number and date, and the actions its state
 * allows. While an operation runs on the folio it shows the progress with Pause/Resume and
 * Cancel; otherwise View (viewable), Download (free, entitled or subscribed), Buy (priced), plus
 * Update and Archive for installed issues.
 */
public class CoverView extends LinearLayout {

    /**
     * These are null until the constructor's inject call fills them from the application graph.
     */
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject AlertUtils _alertUtils;
    @Inject LibraryModel _libraryModel;

    /**
     * Kept for the purchase flow, which casts it to PurchasingActivity.
     */
    private final Activity _activity;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final FolioPreviewProvider _previewProvider;

    private final ImageView _coverImage;
    private final TextView _titleText;
    private final TextView _numberText;
    private final TextView _dateText;
    private final ProgressBar _progressBar;
    private final Button _actionButton;
    private final Button _updateButton;
    private final Button _archiveButton;
    private final Button _pauseResumeButton;
    private final Button _cancelButton;

    private Folio _folio = null;
    /**
     * The operation this view listens to; refresh keeps it equal to the folio's current
     * state-changing operation, so at most one operation feeds this view.
     */
    private Operation<?> _operation = null;
    /**
     * Descriptor of the preview requested or shown; null means none, so the next requestPreview
     * always issues a request.
     */
    private PreviewDescriptor _previewDescriptor = null;
    private FolioPreviewProvider.RequestFuture _previewFuture = null;
    /**
     * Holds one reference owned by this view, released when another bitmap or null replaces it.
     */
    private RefCountedBitmap _previewBitmap = null;

    /**
     * Signals hold handlers weakly, so every handler lives in a field of this view.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            // Folio changes may be dispatched off the UI thread, so the refresh is posted.
            postRefresh();
        }
    };

    @SuppressWarnings("rawtypes")
    private final Signal.Handler _operationHandler = new Signal.Handler() {
        @Override
        public void onDispatch(Object operation) {
            postRefresh();
        }
    };

    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future) {
            // Runs on a loader thread; the bitmap is handed to the UI thread.
            if (future.isCancelled()) {
                return;
            }
            final RefCountedBitmap bitmap;
            try {
                bitmap = future.get();
            } catch (Exception e) {
                DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Preview failed for %s", future.getDescriptor());
                return;
            }
            if (bitmap == null) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread: if setFolio or a new width replaced the request
                    // meanwhile, the stale bitmap's reference is released instead of shown.
                    if (future == _previewFuture) {
                        setPreviewBitmap(bitmap);
                    } else {
                        bitmap.release();
                    }
                }
            });
        }
    };

    public CoverView(Activity activity, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider) {
        super(activity);
        // Injection must come before any listener below can reach the factory or executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _activity = activity;
        _loadPriorityGenerator = loadPriorityGenerator;
        _previewProvider = previewProvider;

        setOrientation(VERTICAL);
        // Inflating into this view makes the layout's children its own, so the findViewById calls
        // below find them.
        inflate(activity, R.layout.cover_view, this);

        _coverImage = (ImageView) findViewById(R.id.cover_image);
        _titleText = (TextView) findViewById(R.id.cover_title);
        _numberText = (TextView) findViewById(R.id.cover_number);
        _dateText = (TextView) findViewById(R.id.cover_date);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
        _actionButton = (Button) findViewById(R.id.cover_action_button);
        _updateButton = (Button) findViewById(R.id.cover_update_button);
        _archiveButton = (Button) findViewById(R.id.cover_archive_button);
        _pauseResumeButton = (Button) findViewById(R.id.cover_pause_resume_button);
        _cancelButton = (Button) findViewById(R.id.cover_cancel_button);

        _coverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover opens the folio only when it is idle and viewable; otherwise a tap
                // does nothing.
                if (_folio != null && _folio.getCurrentStateChangingOperation() == null && _folio.isViewable()) {
                    viewFolio();
                }
            }
        });
        _actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });
        _updateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh shows Update and Archive only for an idle installed folio, so the click
                // does not check again.
                startOperation(_operationFactory.createFolioUpdate(_folio));
            }
        });
        _archiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startOperation(_operationFactory.createFolioArchive(_folio));
            }
        });
        _pauseResumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Operation<?> operation = _operation;
                if (operation != null) {
                    // PAUSED or FAILED resumes and any other state pauses; refresh then redraws
                    // the label.
                    if (operation.getState() == OperationState.PAUSED || operation.getState() == OperationState.FAILED) {
                        operation.resume();
                    } else {
                        operation.pause();
                    }
                    refresh();
                }
            }
        });
        _cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Operation<?> operation = _operation;
                if (operation != null) {
                    operation.cancel();
                    refresh();
                }
            }
        });
    }

    /**
     * Shows the folio, or clears the slot when null.
     */
    public void setFolio(Folio folio) {
        // Only a different folio moves the handler, cancels the pending request and drops the
        // bitmap; setting the same folio again keeps its preview.
        if (folio != _folio) {
            if (_folio != null) {
                _folio.getChangedSignal().remove(_folioChangedHandler);
            }
            cancelPreview();
            setPreviewBitmap(null);

            _folio = folio;
            if (_folio != null) {
                _folio.getChangedSignal().add(_folioChangedHandler);
            }
        }

        // INVISIBLE instead of GONE keeps an empty slot's weighted width, so the other covers in
        // the row do not widen.
        setVisibility(_folio == null ? INVISIBLE : VISIBLE);
        refresh();
        // Before the first layout the width is zero and this returns early; onSizeChanged asks
        // again.
        requestPreview();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cover keeps the 3:4 shape of a portrait preview.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams params = _coverImage.getLayoutParams();
        // For example a width of 300 px gives an image height of 400 px.
        int imageHeight = width * 4 / 3;
        // During a measure with no width yet the layout's own height is left alone.
        if (width > 0 && params.height != imageHeight) {
            params.height = imageHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first size, or a new one, asks for a preview of that width.
        post(new Runnable() {
            @Override
            public void run() {
                requestPreview();
            }
        });
    }

    private void postRefresh() {
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void refresh() {
        Folio folio = _folio;
        // The operation comes from the folio, so one started elsewhere on the same folio shows
        // here too.
        Operation<?> operation = folio != null ? folio.getCurrentStateChangingOperation() : null;

        if (operation != _operation) {
            if (_operation != null) {
                _operation.getProgressSignal().remove(_operationHandler);
                _operation.getRemovedSignal().remove(_operationHandler);
            }
            _operation = operation;
            if (_operation != null) {
                _operation.getProgressSignal().add(_operationHandler);
                _operation.getRemovedSignal().add(_operationHandler);
            }
        }

        // A null folio still detaches the operation handlers above but leaves the old texts; the
        // view is invisible then.
        if (folio == null) {
            return;
        }

        _titleText.setText(folio.getMagazineTitle());
        _numberText.setText(folio.getFolioNumber());
        // A folio without a date shows an empty date line.
        _dateText.setText(folio.getDate() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(folio.getDate()) : "");

        // Everything is hidden first, so only the branch chosen below decides what shows.
        _actionButton.setVisibility(GONE);
        _updateButton.setVisibility(GONE);
        _archiveButton.setVisibility(GONE);
        _progressBar.setVisibility(GONE);
        _pauseResumeButton.setVisibility(GONE);
        _cancelButton.setVisibility(GONE);

        // The order sets priority: a viewable folio that is also free shows View, not Download,
        // and a running operation hides both.
        if (operation != null) {
            showProgress(operation);
        } else if (folio.isViewable()) {
            showAction(R.string.cover_view_button);
        } else if (canDownload(folio)) {
            showAction(R.string.cover_download_button);
        } else if (!Strings.isNullOrEmpty(folio.getPrice())) {
            _actionButton.setText(getResources().getString(R.string.cover_buy_button, folio.getPrice()));
            _actionButton.setVisibility(VISIBLE);
        }

        if (operation == null && folio.isInstalled()) {
            _archiveButton.setVisibility(VISIBLE);
            // For example installed version 2 with server version 3 shows Update.
            if (folio.getInstalledVersion() < folio.getCurrentServerVersion()) {
                _updateButton.setVisibility(VISIBLE);
            }
        }
    }

    private void showAction(int textId) {
        _actionButton.setText(textId);
        _actionButton.setVisibility(VISIBLE);
    }

    private void showProgress(Operation<?> operation) {
        _progressBar.setVisibility(VISIBLE);
        Object progress = operation.getProgress();
        // With an unknown or zero total the bar is indeterminate, which also keeps the division
        // below from dividing by zero.
        if (progress instanceof DownloadProgress && ((DownloadProgress) progress).getTotalBytes() > 0) {
            DownloadProgress downloadProgress = (DownloadProgress) progress;
            _progressBar.setIndeterminate(false);
            // Multiplying before dividing keeps the percentage exact, e.g. 512 of 2048 bytes gives
            // 25.
            _progressBar.setProgress((int) (100 * downloadProgress.getBytesDownloaded() / downloadProgress.getTotalBytes()));
        } else {
            _progressBar.setIndeterminate(true);
        }

        // Downloads and updates can be paused; a failed one that may go on is resumed.
        if (operation instanceof BaseFolioDownload) {
            OperationState state = operation.getState();
            // A failed download counts as resumable only when its failure is not terminal; every
            // other state labels the button Pause.
            boolean resumable = state == OperationState.PAUSED || (state == OperationState.FAILED && !operation.isFailureTerminal());
            _pauseResumeButton.setText(resumable ? R.string.cover_resume_button : R.string.cover_pause_button);
            _pauseResumeButton.setVisibility(VISIBLE);
        }
        _cancelButton.setVisibility(VISIBLE);
    }

    private boolean canDownload(Folio folio) {
        // Downloading is allowed for a free folio, a non-empty entitlement type, or a current
        // subscription.
        return folio.isFree() || !Strings.isNullOrEmpty(folio.getEntitlementType()) || _libraryModel.isCurrentlySubscribed();
    }

    private void onActionClicked() {
        final Folio folio = _folio;
        // Same precedence as refresh; a tap while an operation runs is ignored, which also blocks
        // a second start from a double tap.
        if (folio == null || folio.getCurrentStateChangingOperation() != null) {
            return;
        }

        if (folio.isViewable()) {
            viewFolio();
        } else if (canDownload(folio)) {
            // The download is created and started only inside the callback, after the
            // metered-connection check lets it go on.
            _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                @Override
                public void run() {
                    startOperation(_operationFactory.createFolioDownload(folio));
                }
            }, null);
        } else if (!Strings.isNullOrEmpty(folio.getPrice())) {
            // The hosting activity must be a PurchasingActivity, or this cast throws.
            startOperation(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) _activity));
        }
    }

    private void viewFolio() {
        startOperation(_operationFactory.createViewFolio(null, _folio));
    }

    private void startOperation(Operation<?> operation) {
        // A second start is only logged; refresh runs in both cases so the view picks up the
        // folio's current operation.
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e);
        }
        refresh();
    }

    /**
     * Asks for the cover at the current width, unless that preview is already shown or on its
     * way.
     */
    private void requestPreview() {
        int width = _coverImage.getWidth();
        // No folio or no width yet means there is nothing to size the preview by.
        if (_folio == null || width <= 0) {
            return;
        }
        PreviewDescriptor descriptor = PreviewDescriptor.createForWidth(_folio, Orientation.PORTRAIT, width);
        // Same folio and same width means that preview is already shown or on its way.
        if (descriptor.equals(_previewDescriptor)) {
            return;
        }
        // The old request is cancelled before the new one is stored, so only one request belongs
        // to this view.
        cancelPreview();
        _previewDescriptor = descriptor;
        _previewFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.next());
        // The done handler is attached before submit so a fast completion is not missed.
        _previewFuture.getDoneSignal().add(_previewDoneHandler);
        _previewProvider.submit(_previewFuture);
    }

    private void cancelPreview() {
        if (_previewFuture != null) {
            // cancel(false) does not interrupt a load in progress; the done handler then sees
            // isCancelled and drops the result.
            _previewFuture.cancel(false);
            _previewFuture = null;
        }
        // Cleared so the next requestPreview is not skipped as a duplicate.
        _previewDescriptor = null;
    }

    /**
     * Takes over the caller's reference and releases the one shown before.
     */
    private void setPreviewBitmap(RefCountedBitmap bitmap) {
        RefCountedBitmap old = _previewBitmap;
        _previewBitmap = bitmap;
        // The new bitmap is set before the old one is released, so the image view never holds a
        // released bitmap.
        if (bitmap != null) {
            _coverImage.setImageBitmap(bitmap.getBitmap());
        } else {
            _coverImage.setImageDrawable(null);
        }
        if (old != null) {
            old.release();
        }
    }
}
