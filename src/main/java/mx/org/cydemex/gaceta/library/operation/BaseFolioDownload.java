/*
 * Drives the download of one Folio as a cancelable, pausable Operation whose worker thread runs
 * doWork. The worker checks connectivity and compatibility, then loops: preDownload runs the
 * entitlement, quota, storage, manifest and metadata checks, and processQueue moves sections from
 * a priority queue into a one-slot active collection, starting or resuming each section's
 * download. Between passes the worker waits on _workLock until a section's done handler, cancel or
 * resume wakes it. Meanwhile the progress handler folds section byte counts into folio-wide
 * progress. The queued and active sections are serialized into a database column on persist and
 * restored lazily on first access, so an interrupted download continues where it stopped.
 */
package mx.org.cydemex.gaceta.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.distribution.EntitlementVerificationResponse;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioReaderException;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.instantviewing.ContentProviderLocationReponse;
import mx.org.cydemex.gaceta.instantviewing.InstantDownloadUtils;
import mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils;
import mx.org.cydemex.gaceta.library.operation.exceptions.FolioDownloadException;
import mx.org.cydemex.gaceta.library.operation.exceptions.ManifestRetrievalFailedException;
import mx.org.cydemex.gaceta.library.operation.exceptions.MetadataRetrievalFailedException;
import mx.org.cydemex.gaceta.library.operation.exceptions.NetworkUnavailableException;
import mx.org.cydemex.gaceta.library.operation.exceptions.OperationException;
import mx.org.cydemex.gaceta.library.operation.exceptions.SectionDownloadException;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.logging.LoggingService;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.persistence.Persistable;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.persistence.PostConstruct;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.collection.SignalingArrayList;
import mx.org.cydemex.gaceta.utils.AlertUtils;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.NotificationHelper;
import mx.org.cydemex.gaceta.utils.StorageLocation;
import mx.org.cydemex.gaceta.utils.StorageUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

/**
 * FolioDownload, once initialized and executed, will oversee the download of a
 * {@link Folio}. Subclasses decide how sections are downloaded and tracked.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable,
        PostConstruct {
    /**
     * Foreign-key column for the folio row. When this object is loaded from the database and
     * setFolio has not been called, _getFolio replaces it on first access with a full query by its
     * local storage id.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    DistributionService _distributionService;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    LoggingService _loggingService;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    InstantViewingUtils _instantViewingUtils;
    @Inject
    InstantDownloadUtils _instantDownloadUtils;
    @Inject
    TrackerService _trackerService;
    /**
     * Also serves as the monitor in loadSerializedPersistenceData; once true, the serialized
     * section collections are never read again.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Sections waiting to download, taken head-first in Section's natural ordering. The same
     * section can appear more than once, since this queue does not reject duplicates.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Capacity one, so at most one section is active at a time. assignMoreWork only adds while the
     * size is below one, which keeps add from hitting the full-queue exception.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
    /**
     * False only for an instance whose folio came from the database without setFolio; _getFolio
     * then reloads the folio once and flips it.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * Last progress snapshot seen for each section operation, the baseline against which
     * _progressHandler computes deltas. resetProgress seeds it, and _doneHandler drops the entries
     * of sections that leave the active slot.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();
    /**
     * Latest failure reported by a section operation, stored serialized with the row.
     * checkForFailure rethrows it on the worker thread, and resume clears it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;
    /**
     * Monitor the worker waits on at the end of each loop pass; doMoreWork and cancel notify it.
     */
    private final Object _workLock = new Object();
    /**
     * Orders the DAO write in persist against the delete in unpersist, so a write that was already
     * scheduled cannot recreate the row after the delete.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Set once by unpersist and never cleared. persist checks it both before scheduling and again
     * under _persistenceLock.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Entitlement result from preDownload. postDownload reads its download-complete nonce, so
     * postDownload is only reached after a successful preDownload.
     */
    protected EntitlementVerificationResponse _er;
    /**
     * Set by preDownloadExtra and cleared by resume; while it is false, every worker loop pass
     * runs preDownload again.
     */
    protected boolean _preDownloadComplete = false;
    /**
     * Created in acquireWifiLock at the start of doWork and released in its finally block.
     */
    private WifiManager.WifiLock _wifiLock = null;
    /**
     * Guards the writes to _executionException in _doneHandler and the check-and-throw in
     * checkForFailure.
     */
    private final Object _exceptionLock = new Object();
    @Inject
    FileUtils _fileUtils;
    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    NotificationHelper _notificationHelper;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    AlertUtils _alertUtils;
    /**
     * Base64 text of the queued and active section collections, written by persist and decoded
     * once by loadSerializedPersistenceData; both sides must use the same collection order.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;
    /**
     * Static, so it is filled once by the separate static injector rather than for each instance.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Folds one section's cumulative byte counts into the folio totals by adding only the change
     * since that section's last report; a section's first report is measured from zero. For
     * example, with 5000 folio bytes downloaded and a section moving from 400 to 1000, the new
     * folio figure is 5600. The baseline is stored as a clone, so later changes to the section's
     * live progress object do not shift it. The baseline is recorded even when this download is
     * not ACTIVE, although listeners are only updated while it is.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            BaseSectionDownload.Progress oldSectionProgress = _operationProgress.get(operation);

            long oldDownloaded = oldSectionProgress == null ? 0 : oldSectionProgress.getBytesDownloaded();
            long oldExtracted = oldSectionProgress == null ? 0 : oldSectionProgress.getBytesExtracted();
            long oldValidated = oldSectionProgress == null ? 0 : oldSectionProgress.getBytesValidated();

            long downloadedDelta = operation.getProgress().getBytesDownloaded() - oldDownloaded;
            long extractedDelta = operation.getProgress().getBytesExtracted() - oldExtracted;
            long validatedDelta = operation.getProgress().getBytesValidated() - oldValidated;

            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(null, null, getProgress().getBytesDownloaded()
                    + downloadedDelta, getProgress().getBytesExtracted() + extractedDelta, getProgress().getBytesValidated()
                    + validatedDelta, null);
            _operationProgress.put(operation, operation.getProgress().clone());

            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(newProgress);
            }
        }
    };

    /**
     * Runs when a watched section operation finishes. It records any failure and detaches both
     * handlers, so a later watchOperation call re-attaches them from scratch. It then settles the
     * active slot, gives the subclass its hook and wakes the worker.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(final Operation<BaseSectionDownload.Progress> operation) {
            synchronized (_exceptionLock) {
                if (operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }
            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);
            // There are three outcomes. Success frees the active slot and forgets the baseline. A
            // terminal failure does the same and puts the section back in the queue. A
            // non-terminal failure leaves the section active, so assignMoreWork can resume its
            // operation on the next pass. The test reads the folio-wide field, so a failure
            // recorded earlier by another section also counts here.
            if (operation.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
                _operationProgress.remove(operation);
                if (_executionException != null) {
                    // The operation's owner is cast to Section, so requeueing relies on section
                    // downloads being owned by their section.
                    _getSectionQueue().add((Section) operation.getOwner());
                }
            }
            onSectionDownloadDone(operation);
            doMoreWork();
        }
    };

    /**
     * Called from _doneHandler after the active slot and queue have been updated and before the
     * worker is woken.
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

    /**
     * Consulted by addSection, and again when assignMoreWork polls the queue; a false answer drops
     * the section from the queue without error.
     */
    protected abstract boolean shouldDownloadSection(Section section);

    /**
     * Called with a section that is already in the active collection and has no current
     * state-changing operation to resume, either fresh from the queue or still active from a
     * previous pass.
     */
    protected abstract void downloadSection(Section section);

    /**
     * Analytics hooks. Cancel is reported from triggerCompletion, completion from postDownload and
     * failure from preDownload. A pause is reported from pause when no section failure is
     * recorded, start or resume once the storage check passes, and recoverable errors from
     * checkForFailure.
     */
    protected abstract void trackCancel();

    protected abstract void trackComplete();

    protected abstract void trackFailure(Throwable throwable);

    protected abstract void trackPaused();

    protected abstract void trackPausedByAnotherDownload();

    protected abstract void trackStartResume();

    protected abstract void trackRecoverableError(Throwable throwable);

    /**
     * DAO through which persist and unpersist write this object, cast to the concrete row type T.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Enables cancel and pause support in the base Operation and marks progress as determinate,
     * meaning byte totals are known.
     */
    public BaseFolioDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    public void postConstruct() {
        super.postConstruct();

        // A download restored from the database in the CANCELLED state is finished off on the
        // executor. The folio is reset and completion is triggered with broadcasts halted, which
        // also makes triggerCompletion unpersist the row.
        if (getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);
                    try {
                        triggerCompletion(true);
                    } catch (OperationException ex) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, ex);
                    }
                }
            });
        }
    }

    /**
     * Assigning the folio directly marks it as loaded, so _getFolio never re-queries it, and makes
     * it the operation's owner.
     */
    public void setFolio(Folio _folio) {
        this._folio = _folio;
        this._haveLoadedFolio.set(true);
        setOwner(_folio);
    }

    /**
     * When no progress exists, for example right after the object is restored from the database,
     * resetProgress builds it lazily from section state. Holding _progressLock keeps two callers
     * from building it twice.
     */
    @Override
    public FolioDownloadProgress getProgress() {
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }
            return super.getProgress();
        }
    }

    @Override
    public void doWork() throws Throwable {
        try {
            _downloadManager.monitor(this);

            // A new run starts non-terminal, so a section failure is treated as recoverable unless
            // something marks it terminal again.
            synchronized (_isFailureTerminalLock) {
                _isFailureTerminal = false;
            }

            // Connectivity, folio presence and compatibility are checked before the Wi-Fi lock is
            // taken, so these early failures leave no lock held.
            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion()
                                + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }

            acquireWifiLock();

            // Persisting here makes the download recoverable from the database before any byte is
            // fetched; the write itself happens on the executor.
            persist();

            checkForInterruption(false);

            // The installed version is recorded as the current server version up front, before any
            // section arrives.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            // The storage volume is chosen only once, so a resumed download keeps writing to the
            // location it started on.
            if (_getFolio().getVolumeId() == null) {
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
            } else {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
            }

            long downloadStartTimestamp = System.currentTimeMillis();
            /* Be sure we don't queue too many times */
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // Every section of the folio is queued, including ones the subclass may reject;
                // shouldDownloadSection filters them only when they are polled. A restored or
                // already running queue is left alone.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }
            // Limits the instant-viewing manifest request to one attempt per run. Every branch
            // below clears it, whether the request succeeds, throws IOException, or there is no
            // usable first article.
            boolean stillChecking = true;
            // Loops until pre-download has completed and both the queue and the active slot are
            // empty; any exception thrown inside ends it early.
            while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                // Retried on every pass until it succeeds; a pause during pre-download leaves the
                // flag false, and the loop simply waits.
                preDownloadIfNecessary();
                SignalingArrayList<Article> articles;
                Article article;
                String articleId;
                String articleVersion;
                // Check once, via the first article, whether the folio is instant viewable
                if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && stillChecking) {
                    articles = _folio.getArticles();
                    if (articles.size() > 0) {
                        article = articles.get(0);
                        if (article != null) {
                            articleId = article.getServerId();
                            articleVersion = String.valueOf(article.getCurrentServerVersion());

                            if (articleId != null) {
                                try {
                                    // The first article's manifest decides instant viewability for
                                    // the whole folio; an IOException leaves the folio's flag as
                                    // it was.
                                    ContentProviderLocationReponse cplr = _instantViewingUtils.downloadManifest(articleId, articleVersion,
                                            null);
                                    _folio.setInstantViewable(_key, cplr.getInstantViewable());
                                    stillChecking = false;
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.INSTANTVIEWING, "BaseFolioDownload: downloadManifest Response failed %s", e);
                                    stillChecking = false;
                                }
                            } else {
                                stillChecking = false;
                            }
                        } else {
                            stillChecking = false;
                        }
                    } else {
                        stillChecking = false;
                    }
                }

                // Sections are only dispatched once the entitlement, space and metadata checks
                // have passed.
                if (_preDownloadComplete) {
                    try {
                        processQueue();
                    } catch (PausedException e) {
                        /*
                         * We shouldn't trigger this here, but there is no harm
                         * being careful
                         */
                    }
                }

                // Waits only while something is still pending and no section has failed, checked
                // under the lock that the done handler notifies on. If the queue just emptied with
                // nothing active, the loop runs again and exits.
                synchronized (_workLock) {
                    if ((!_preDownloadComplete || !_getActiveSections().isEmpty()) && _executionException == null) {
                        _workLock.wait();
                    }
                }

                checkForInterruption();
                // A section failure recorded by _doneHandler ends the loop here: checkForFailure
                // pauses this download and rethrows the failure.
                checkForFailure();
            }

            // The instant-viewing background pass runs only after all sections have finished and
            // only when the folio was flagged instant viewable.
            if (_folio.isInstantViewable()) {
                backgroundDownloadFolio(_getFolio());
            }

            // postDownload needs _er from preDownload, which the loop guarantees by not exiting
            // before _preDownloadComplete is true.
            postDownload();

            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(),
                    System.currentTimeMillis() - downloadStartTimestamp);
        } catch (Throwable t) {
            // Every failure is offered to the user alert and then rethrown unchanged so the base
            // Operation sees it; the Wi-Fi lock is released either way.
            handleDownloadException(t);
            throw t;
        } finally {
            releaseWifiLock();
        }
    }

    /**
     * Downloads article assets in two passes. The first pass visits every article once,
     * downloading those not yet installed and queueing the failures; already installed articles
     * add their size to a skipped-byte total that resets the background progress baseline. The
     * retry pass gets a budget equal to the number of first-pass failures, spent one poll at a
     * time. For example, with A and B failed the budget is 2: A fails again and is requeued (1
     * left), B succeeds (0 left), then A is polled with no budget left and a
     * FolioDownloadException is thrown.
     */
    protected void backgroundDownloadFolio(Folio folio) throws Throwable {
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());
        if (!folio.getArticles().isEmpty()) {
            ArrayDeque<Article> failedQueue = new ArrayDeque<Article>();
            ArrayDeque<Article> articles = new ArrayDeque<Article>();
            articles.addAll(folio.getArticles());

            // Background progress continues from the bytes the section download has already
            // counted, measured against the folio's total.
            _instantDownloadUtils.initBackgroundDownload(getProgress().getBytesDownloaded(), getProgress().getTotalBytes());

            long bytesSkipped = 0;
            Article article = articles.poll();

            while (article != null) {
                checkForInterruption();
                if (!article.isInstalled()) {
                    if (!backgroundDownloadArticle(folio, article)) {
                        failedQueue.add(article);
                    } else {
                        article.setInstalled(_key, true);
                        article.persist();
                    }
                } else {
                    // The skipped total is cumulative, so each installed article moves the
                    // baseline forward by its own size.
                    bytesSkipped += article.getDownloadSize();
                    _instantDownloadUtils.resetProgress(bytesSkipped);
                }
                article = articles.poll();
            }

            // Handle failed articles
            int attempts = failedQueue.size();
            article = failedQueue.poll();
            while (article != null) {
                checkForInterruption();
                if (attempts > 0) {
                    DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.", article.getServerId());
                    // An article that became installed after failing is not fetched again, but it
                    // still uses up one retry.
                    if (!article.isInstalled()) {
                        if (!backgroundDownloadArticle(folio, article)) {
                            failedQueue.add(article);
                        } else {
                            article.setInstalled(_key, true);
                            article.persist();
                        }
                    }
                } else {
                    throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED, "Articles failed to download.");
                }
                attempts--;
                article = failedQueue.poll();
            }

        }
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
    }

    /**
     * Returns true only if the article's tile lists were obtained and every asset download
     * succeeded. Tiles come from the loaded manifest when it is available; otherwise Folio.xml is
     * fetched into the article's root when absent, and then parsed. Returns false at once when the
     * article's folio is not instant viewable.
     */
    protected boolean backgroundDownloadArticle(Folio folio, Article article) throws InterruptedException {
        boolean result = false;
        if (!article.getFolio().isInstantViewable()) {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.", article.getServerId());
            result = false;
        } else {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.", article.getServerId());

            // Download Article assets
            File folioFile = null;
            List<Tile> portraitTiles = null;
            List<Tile> landscapeTiles = null;
            if (article.isArticleManifestLoaded()) {
                portraitTiles = article.getPortraitTiles();
                landscapeTiles = article.getLandscapeTiles();
            } else {
                try {
                    File dir = article.getRoot();
                    String folioFileName = dir.getAbsolutePath() + File.separatorChar + "Folio.xml";
                    folioFile = _fileUtils.createFile(folioFileName);
                    // An existing Folio.xml is reused, so a manifest saved by an earlier attempt
                    // is parsed without another request.
                    if (!folioFile.exists()) {
                        String articleId = article.getServerId();
                        String articleVersion = String.valueOf(article.getCurrentServerVersion());
                        _instantViewingUtils.downloadManifest(articleId, articleVersion, folioFile.getPath());
                    }
                    // The stream is closed in the finally block even if parsing throws.
                    InputStream folioInputStream = _streamFactory.createFileInputStream(folioFile);
                    ArticleDescriptor ad;
                    try {
                        ad = _folioXmlReader.readArticleFolioXml(folioInputStream, dir, folio.isRightBinding());
                    } finally {
                        folioInputStream.close();
                    }
                    portraitTiles = ad.portraitTiles;
                    landscapeTiles = ad.landscapeTiles;
                } catch (FolioReaderException fre) {
                    if (folioFile != null) {
                        folioFile.delete();
                    }
                    return false;
                } catch (IOException e) {
                    // IO failures are reported to the logging service as a missing-data article
                    // error carrying the exception message, and the article counts as failed.
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.message = e.getMessage();

                    _loggingService.createLogBuilder().setIssueId(folio.getId()).setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setExternalErrorCode(payload.httpStatusCode)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA).setArticleId(article.getId())
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).setPayload(payload).send();

                    return false;
                }
            }

            if (article.getTocThumbnail() != null) {
                long tocThumbnailSize = _instantViewingUtils.backgroundDownloadAsset(folio, article.getTocThumbnail().getPath());
                // A negative size is how backgroundDownloadAsset signals failure; only
                // non-negative sizes are added to the byte count.
                if (tocThumbnailSize < 0) {
                    result = false;
                } else {
                    result = true;
                    _instantDownloadUtils.incBytesDownloaded(tocThumbnailSize);
                }
            } else {
                result = true;
            }

            if (portraitTiles != null) {
                for (Tile tile : portraitTiles) {
                    checkForInterruption();
                    // The non-short-circuit & keeps downloading the remaining tiles after one
                    // fails, while still making the overall result false.
                    result = result & backgroundDownloadTile(folio, tile);
                    updateBackgroundDownloadProgress();
                }
            }

            if (landscapeTiles != null) {
                for (Tile tile : landscapeTiles) {
                    checkForInterruption();
                    result = result & backgroundDownloadTile(folio, tile);
                    updateBackgroundDownloadProgress();
                }
            }
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.", article.getServerId());
        }
        return result;
    }

    /**
     * Fetches a tile's browse thumbnail, content and scrubber thumbnail when each has a URI, then
     * its overlays. A failed asset makes the result false but does not stop the others, and each
     * successful asset's size is added to the background byte count.
     */
    private boolean backgroundDownloadTile(Folio folio, Tile tile) throws InterruptedException {
        boolean result = true;

        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null) {
            long browseThumbnailSize = _instantViewingUtils.backgroundDownloadAsset(folio, tile.browseThumbnail.uri.getPath());
            if (browseThumbnailSize < 0) {
                result = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(browseThumbnailSize);
            }
        }

        if (tile.content != null && tile.content.uri != null) {
            long contentSize = _instantViewingUtils.backgroundDownloadAsset(folio, tile.content.uri.getPath());
            if (contentSize < 0) {
                result = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(contentSize);
            }
        }

        if (tile.scrubberThumbnail != null && tile.scrubberThumbnail.uri != null) {
            long scrubberThumbnailSize = _instantViewingUtils.backgroundDownloadAsset(folio, tile.scrubberThumbnail.uri.getPath());
            if (scrubberThumbnailSize < 0) {
                result = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(scrubberThumbnailSize);
            }
        }

        if (!tile.overlays.isEmpty()) {
            for (Overlay overlay : tile.overlays) {
                checkForInterruption();
                // handleOverlays reports whether the overlay's resources are loaded; a false
                // answer marks the whole tile as failed.
                boolean resourcesAreLoaded = _instantDownloadUtils.handleOverlays(folio, overlay);
                result = result & resourcesAreLoaded;
                updateBackgroundDownloadProgress();
            }
        }
        return result;
    }

    /**
     * Throttles progress updates to whole blocks. The block index is bytesDownloaded divided by
     * BLOCKSIZE, and an update is sent only when it exceeds the last index reported. For example,
     * with 30000-byte blocks, 59999 bytes gives index 1 and 60000 gives index 2; if index 1 was
     * already reported, only the second count triggers an update.
     */
    private void updateBackgroundDownloadProgress() {
        FolioDownloadProgress fdp;
        final long bytesDownloaded = _instantDownloadUtils.getBytesDownloaded();
        // Progress is only reported once per 30000-byte block
        final long block = bytesDownloaded / _instantDownloadUtils.BLOCKSIZE;
        if (block > _instantDownloadUtils.getPreviousBlock()) {
            _instantDownloadUtils.setPreviousBlock(block);
            fdp = getProgress();
            final long totalBytes = fdp.getTotalBytes();
            DpsLog.d(
                    DpsLogCategory.INSTANTVIEWING,
                    "** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d",
                    bytesDownloaded, totalBytes);
            // The same byte count fills the downloaded, extracted and validated fields, the total
            // is kept as it was, and the state is forced to DOWNLOADING.
            fdp = fdp.cloneForUpdate(totalBytes, null, bytesDownloaded, bytesDownloaded, bytesDownloaded,
                    FolioDownloadProgress.State.DOWNLOADING);
            if (OperationState.ACTIVE.equals(getState())) {
                updateProgress(fdp);
            }
        }
    }

    /**
     * Runs preDownload only until it has completed once. A PausedException is swallowed so the
     * worker falls through to its wait instead of failing, and the next pass tries again.
     */
    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException,
            InterruptedException, IOException {
        if (!_preDownloadComplete) {
            try {
                preDownload();
            } catch (PausedException e) {

            }
        }
    }

    /*
     * Shows the user-facing error message, if any, while the library is in front
     */
    private void handleDownloadException(Throwable t) {
        // Only ViewerExceptions carrying a user-facing message produce an alert, and only while
        // the current activity is a LibraryActivity that allows native alerts. The activity is
        // checked again on the UI thread before the dialog is shown, since it may have changed
        // meanwhile. Every error in this path is swallowed, so it cannot replace the exception
        // that doWork rethrows.
        if (t instanceof ViewerException) {

            final ViewerException exception = (ViewerException) t;
            if (exception.getUserFacingErrorMessage() != null) {
                try {
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity
                            && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                        currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                String errorText = exception.getUserFacingErrorMessage();

                                try {
                                    AlertDialog.Builder b = _alertUtils.createAlertBuilder();
                                    if (b != null) {
                                        b.setMessage(errorText);
                                        b.setNegativeButton(R.string.general_ok, null);
                                        final AlertDialog dialog = b.create();

                                        if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            dialog.show();
                                        }
                                    }
                                } catch (Throwable t) {

                                }
                            }
                        });
                    }
                } catch (Throwable ignored) {

                }
            }
        }
    }

    @Override
    public boolean cancel() {
        // Cancelling also cancels the active section's operation, then wakes the worker with
        // notifyAll so it leaves its wait and sees the cancellation.
        if (super.cancel()) {
            Operation<?> operation;
            for (Section section : _getActiveSections()) {
                operation = section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.cancel();
                }
            }
            // This will wake the work thread up
            synchronized (_workLock) {
                _workLock.notifyAll();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend() {
        // Suspension is passed on to the operation of each active section.
        if (super.suspend()) {
            Operation<?> operation;
            for (Section section : _getActiveSections()) {
                operation = section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.suspend();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean pause() {
        // The pause is tracked only when no section failure is recorded; pauses triggered by
        // checkForFailure are reported through trackRecoverableError instead. Tracking happens
        // before super.pause, whatever that call returns.
        if (_executionException == null) {
            trackPaused();
        }

        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections()
                    .size());
            for (Section section : _getActiveSections()) {
                Operation<?> operation = section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.pause();
                }
            }
            // Saves the current queue so a restart continues from here; nothing is written before
            // the operation has started.
            persistIfStarted();
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        // Both flags are cleared before super.resume, so the worker reruns pre-download and does
        // not rethrow the old section failure on its next check.
        _preDownloadComplete = false;
        _executionException = null;
        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections()
                    .size());
            // Progress shows QUOTA_PENDING until pre-download moves it on, and doMoreWork wakes
            // the worker if it is waiting.
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
            persistIfStarted();
            doMoreWork();

            return true;
        }
        return false;
    }

    /**
     * Add a new section to this folio download.
     * <p/>
     * This operation will fail if section does not exist on this folio or if
     * should download section fails
     *
     * @param section
     * @return result of the operation
     */
    public boolean addSection(Section section) {
        // The section must belong to this folio and pass shouldDownloadSection. This queue's add
        // always returns true, so a section that is already queued is queued again and its size is
        // added to the requested bytes again. For example, 10 MB requested plus a 2 MB section
        // gives 12 MB.
        boolean result = false;
        if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
            synchronized (_getSectionQueue()) {
                result = _getSectionQueue().add(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                persistIfStarted();
            }
        }
        return result;
    }

    /**
     * Persist the folio download to the database.
     *
     * @throws java.sql.SQLException
     */
    public void persist() throws SQLException {
        // Persisting is asynchronous. The check here only skips scheduling after unpersist, and
        // the task checks again under _persistenceLock because unpersist may run in between. The
        // queue is serialized first and the active sections second, the order in which
        // loadSerializedPersistenceData reads them back. If serialization fails, the previous
        // serialized text is kept and the row is still written.
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
                    /*
                     * Set the serialized stream
                     */
                    ArrayList<Collection<Section>> collections = new ArrayList<Collection<Section>>(2);
                    collections.add(0, _getSectionQueue());
                    collections.add(1, _getActiveSections());
                    try {
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e,
                                "There was a problem serializing the Section collections for foliodownload [%s]",
                                BaseFolioDownload.this);
                    }
                    synchronized (_persistenceLock) {
                        if (_unpersisted.get()) {
                            return;
                        }
                        try {
                            getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        } catch (SQLException ex) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, ex, "Failed to persist FolioDownload");
                        }

                    }
                }
            });
        }
    }

    /**
     * Unpersist this folio download from the database
     *
     * @throws java.sql.SQLException
     */
    public void unpersist() throws SQLException {
        // getAndSet schedules the delete at most once and sets the flag before scheduling, so
        // persist calls after this point do nothing.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException ex) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, ex, "Failed to unpersist FolioDownload");
                        }

                    }
                }
            });
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }

    protected Folio _getFolio() {
        // The loaded flag is set before the query, so a failed query is not retried, and the
        // foreign-key folio that came with the row is returned as it is.
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s",
                            _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    @Override
    protected void cleanUp() {
        try {
            // Cleanup saves the download's current state and then resets the folio through this
            // download's key; a persist failure is logged and the reset still happens.
            persist();
        } catch (SQLException se) {
            DpsLog.e(DpsLogCategory.DATABASE, se, "Failed to persist BaseFolioDownload during cleanup");
        }
        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean haltBroadcastingUpdates) throws OperationException {
        super.triggerCompletion(haltBroadcastingUpdates);

        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        // The row is deleted when broadcasts are halted, when the download ended in any state
        // other than FAILED, or when the failure is terminal. Only a recoverable failure keeps the
        // row, so the download can be restored later.
        if (haltBroadcastingUpdates || getState() != OperationState.FAILED || isFailureTerminal()) {
            // Remove us from the database
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    // Loads the persisted section collections on first access
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        // Every access to either collection goes through the lazy restore, so callers never see
        // the collections before the persisted contents have been loaded.
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    // Loads the persisted section collections on first access
    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * This will load the serialized section collections (active and queued)
     */
    private void loadSerializedPersistenceData() {
        // Runs once per object. Null or empty serialized data leaves both collections empty.
        // Otherwise the queue and then the active sections are read in the order persist wrote
        // them, with a lookup that loads each section by id from the Section DAO. Errors are
        // logged and not retried, and whatever was read before the error stays in the collections.
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                try {
                    if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        byte[] serializedPersistenceData = Base64.decode(this._serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream serializedObjectInputStream = new ObjectInputStream(new ByteArrayInputStream(
                                serializedPersistenceData));
                        Queryable<Section> queryable = new Queryable<Section>() {
                            @Override
                            public Section queryForId(String id) throws SQLException {
                                return Section.getDao().queryForId(id);
                            }
                        };
                        /* Load the section queue */
                        _persistenceUtils.readPersistedObjectCollection(serializedObjectInputStream, _sectionQueue, queryable);
                        /* Load the active sections queue */
                        _persistenceUtils.readPersistedObjectCollection(serializedObjectInputStream, _activeSections, queryable);
                        /* Cleanup */
                        serializedObjectInputStream.close();
                    }
                } catch (IOException ex) {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to read persisted data for [%s]", this);
                } catch (SQLException se) {
                    DpsLog.w(DpsLogCategory.DATABASE, se, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    private void acquireWifiLock() {
        Context appContext = MainApplication.getAppContext();
        if (appContext != null) {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // A full-mode lock, tagged with the download log category name, keeps Wi-Fi up
                // during the download. It is skipped when no application context or Wi-Fi manager
                // is available.
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock() {
        if (_wifiLock != null && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    /**
     * Entitlement, download allowance, manifest and metadata are fetched in parallel on the
     * executor. The space check starts only after the entitlement response has updated the folio,
     * because it reads the folio's format version and sizes. Interruption is checked between every
     * wait.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException,
            InterruptedException, IOException {
        checkForInterruption(true);

        FutureTask<Boolean> verifyDownloadFuture = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return _distributionService.verifyDownloadAllowed();
            }
        });
        FutureTask<EntitlementVerificationResponse> verifyEntitlementFuture = new FutureTask<EntitlementVerificationResponse>(
                new Callable<EntitlementVerificationResponse>() {
                    public EntitlementVerificationResponse call() throws Exception {
                        return _distributionService.verifyEntitlement(_getFolio());
                    }
                });
        FutureTask<FolioDownloadException> spaceFuture = new FutureTask<FolioDownloadException>(
                new Callable<FolioDownloadException>() {
                    @SuppressWarnings("deprecation")
                    public FolioDownloadException call() throws Exception {
                        FolioDownloadException result = null;
                        // A folio whose format is older than the minimum parseable version fails
                        // before any storage check.
                        if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                            result = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                                    "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion()
                                            + ") is smaller than the min version("
                                            + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                        } else {
                            /* Check the storage portion first */
                            StorageLocation sl = _storageUtils.getLocation(_folio.getVolumeId());
                            // A missing storage location for the folio's volume, or one that
                            // cannot be written, fails the download.
                            if (sl == null || !sl.canWrite()) {
                                result = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                        "External storage is not present! Cannot download content.");
                            } else {
                                StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                                StatFs tempStat = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());

                                long availableBlocks;
                                long blockSize;
                                long availableTempBlocks;
                                long tempBlockSize;

                                // Before API 18, only the int-returning StatFs methods are
                                // available.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    availableBlocks = stat.getAvailableBlocks();
                                    blockSize = stat.getBlockSize();

                                    availableTempBlocks = tempStat.getAvailableBlocks();
                                    tempBlockSize = tempStat.getBlockSize();
                                } else {
                                    availableBlocks = stat.getAvailableBlocksLong();
                                    blockSize = stat.getBlockSizeLong();

                                    availableTempBlocks = tempStat.getAvailableBlocksLong();
                                    tempBlockSize = tempStat.getBlockSizeLong();
                                }

                                // Equal free-block counts are taken to mean that the folio root
                                // and the temp file share one filesystem, which must then hold the
                                // compressed download and the uncompressed content together. For
                                // example, 1000 free blocks of 4096 bytes give 4,096,000 bytes,
                                // which is less than a 1,500,000-byte download plus 3,000,000
                                // uncompressed, so the check fails. Otherwise the temp location
                                // must fit the download and the root the uncompressed size.
                                if (availableBlocks == availableTempBlocks) {
                                    if (availableBlocks * blockSize < (_getFolio().getDownloadSize() + _getFolio()
                                            .calculateUncompressedSize())) {
                                        result = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                                "There is not enough space to download " + _getFolio());
                                    }
                                } else {
                                    if ((tempBlockSize * availableTempBlocks < _getFolio().getDownloadSize())
                                            || (availableBlocks * blockSize < _getFolio().calculateUncompressedSize())) {
                                        result = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                                "There is not enough space to download " + _getFolio());
                                    }
                                }
                            }
                        }
                        return result;
                    }
                });

        FutureTask<FolioDescriptor> manifestFuture = getManifestFuture();
        FutureTask<FolioDescriptor> metadataFuture = getMetadataFuture();

        /* Start the work */
        _executor.execute(verifyEntitlementFuture);
        _executor.execute(verifyDownloadFuture);
        _executor.execute(manifestFuture);
        _executor.execute(metadataFuture);

        try {
            // The download allowance is checked first; false fails the download with
            // DOWNLOAD_VERIFICATION_FAILED.
            if (!verifyDownloadFuture.get()) {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                        "It appears that this publisher account has run out of downloads.");
            }

            checkForInterruption(true);

            _er = verifyEntitlementFuture.get();

            checkForInterruption(true);

            if (_er == null) {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                        "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            } else {
                // The entitlement's descriptor updates the folio before the space check starts, so
                // that check uses current sizes.
                _getFolio().updateWith(_key, _er.folioDescriptor);
            }
            _executor.execute(spaceFuture);

            checkForInterruption(true);

            FolioDownloadException exception = spaceFuture.get();
            if (exception != null) {
                throw exception;
            }

            checkForInterruption(true);
            long sectionRequestedSize = 0;
            Iterator<Section> iter = _getSectionQueue().iterator();
            while (iter.hasNext()) {
                Section section = iter.next();
                sectionRequestedSize += section.getDownloadSize();
            }

            // Total bytes become the folio's download size. Requested bytes are set to the sum of
            // the queued section sizes only when no positive figure has been recorded yet: with 2
            // MB and 3 MB queued and 0 requested this gives 5 MB, while a figure already built by
            // addSection is kept.
            updateProgress(getProgress()
                    .cloneForUpdate(
                            _getFolio().getDownloadSize(),
                            getProgress().getTotalRequestedBytes() <= 0 ? Long.valueOf(sectionRequestedSize) : null,
                            null,
                            null,
                            null,
                            FolioDownloadProgress.State.METADATA));
            trackStartResume();

            FolioDescriptor manifestDescriptor = manifestFuture.get();

            checkForInterruption(true);

            // A null manifest or metadata descriptor is tracked and thrown as a retrieval failure;
            // a non-null one updates the folio.
            if (manifestDescriptor == null) {
                ManifestRetrievalFailedException mrfe = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(mrfe);
                throw mrfe;
            }
            else {
                _getFolio().updateWith(_key, manifestDescriptor);
            }

            checkForInterruption(true);

            FolioDescriptor metadataDescriptor = metadataFuture.get();

            checkForInterruption(true);

            if (metadataDescriptor == null) {
                MetadataRetrievalFailedException mrfe = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(mrfe);
                throw mrfe;
            }
            else {
                _getFolio().updateWith(_key, metadataDescriptor);
            }
        } catch (ExecutionException e) {
            // Failures inside the tasks arrive wrapped. Illegal arguments and manifest or metadata
            // failures are tracked and rethrown. Any other cause is only logged, and pre-download
            // goes on to persist the folio and complete.
            Throwable cause = e.getCause();
            if (cause instanceof IllegalArgumentException) {
                IllegalArgumentException iae = (IllegalArgumentException) cause;
                trackFailure(iae);
                throw iae;
            } else if (cause instanceof ManifestRetrievalFailedException) {
                ManifestRetrievalFailedException mrfe = (ManifestRetrievalFailedException) cause;
                trackFailure(cause);
                throw mrfe;
            } else if (cause instanceof MetadataRetrievalFailedException) {
                MetadataRetrievalFailedException mrfe = (MetadataRetrievalFailedException) cause;
                trackFailure(cause);
                throw mrfe;
            } else {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
            }
        }

        checkForInterruption(true);

        /* Persist the changed folio metadata to the db */
        _executor.execute(new Runnable() {
            public void run() {
                try {
                    // The updated folio metadata is saved on the executor, so the worker does not
                    // wait for the database.
                    _getFolio().persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });

        preDownloadExtra();
    }

    /**
     * Give subclasses a chance to do more in pre-download.
     */
    protected void preDownloadExtra() {
        /* Switch to downloading and mark pre-download as done */
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // A subclass that overrides preDownloadExtra must still set this flag, or doWork keeps
        // calling preDownload on every pass.
        _preDownloadComplete = true;
    }

    /**
     * Both tasks are created unstarted; preDownload submits them to the executor together with the
     * verification tasks.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

    /**
     * Give subclasses a chance to do more in post-download.
     *
     * @throws FolioDownloadException
     */
    protected void postDownload() throws FolioDownloadException {
        // Sends the completion nonce from the entitlement response. A rejection fails the
        // download; success marks the folio installed and viewable and saves it synchronously on
        // this thread.
        updateProgressState(FolioDownloadProgress.State.NONCE);
        boolean complete = _distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce);

        if (!complete) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        trackComplete();

        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
        try {
            _getFolio().persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }

    private void processQueue() throws InterruptedException {
        checkForInterruption(true);

        // Lock down queue manipulation operations here
        synchronized (this) {
            // Queue changes run under this object's monitor. The queue is persisted only when
            // assignMoreWork reports an active section, so an exhausted queue triggers no write.
            if (!assignMoreWork()) {
                return;
            }
        }

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]",
                    BaseFolioDownload.this);
        }
    }

    /**
     * @return false if the section queue ran out before a section became active
     */
    private boolean assignMoreWork() {
        // Resume or restart the work of sections that are already active
        if (!_getActiveSections().isEmpty()) {
            // Sections that are already active, for instance restored from the database or left
            // behind by a non-terminal failure, are picked up first. With no operation a new
            // download starts, an inactive operation is re-watched and resumed, and a running one
            // is just re-watched.
            for (Section section : _getActiveSections()) {
                Operation<?> operation = section.getCurrentStateChangingOperation();
                if (operation == null) {
                    downloadSection(section);
                } else if (!operation.isActive()) {
                    watchOperation(section);
                    operation.resume();
                } else {
                    // Still active so keep watching
                    watchOperation(section);
                }
            }
        }

        // Fills the single active slot from the queue. Rejected sections are dropped and polling
        // continues; false is returned only when the queue empties while the slot is still empty.
        // For example, with A rejected and B accepted, A is discarded, B becomes active, and the
        // method returns true.
        while (_getActiveSections().size() < 1) {
            Section section;
            synchronized (_getSectionQueue()) {
                section = _getSectionQueue().poll();
            }

            if (section == null) {
                return false;
            } else if (!shouldDownloadSection(section)) {
                continue;
            }

            // We have something to act on so now it counts as active
            _getActiveSections().add(section);

            Operation<?> operation = section.getCurrentStateChangingOperation();
            if (operation != null) {
                watchOperation(section);
                operation.resume();
            } else {
                downloadSection(section);
            }
        }
        return true;
    }

    /**
     * Only BaseSectionDownload operations are watched; _doneHandler removes the handlers added
     * here when the operation finishes.
     */
    protected void watchOperation(Section section) {
        Operation<?> po = section.getCurrentStateChangingOperation();
        if (po instanceof BaseSectionDownload) {
            @SuppressWarnings("unchecked")
            BaseSectionDownload<BaseSectionDownload.Progress> bsd = (BaseSectionDownload<BaseSectionDownload.Progress>) po;
            bsd.getProgressSignal().add(_progressHandler);
            bsd.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * notify wakes a single waiter, the worker blocked in doWork; cancel uses notifyAll instead.
     */
    private void doMoreWork() {
        synchronized (_workLock) {
            _workLock.notify();
        }
    }

    /**
     * Copies the total and the three byte counters from the given progress, leaving the requested
     * bytes and the state unchanged.
     */
    private void updateDownloadProgress(DownloadProgress downloadProgress) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(
                    downloadProgress.getTotalBytes(),
                    null,
                    downloadProgress.getBytesDownloaded(),
                    downloadProgress.getBytesExtracted(),
                    downloadProgress.getBytesValidated(),
                    null));
        }
    }

    protected void updateProgressState(FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
        }
    }

    protected void updateRequestedBytesProgress(long requestedBytes) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
        }
    }

    private void checkForFailure() throws Throwable {
        // A FAILED state while the worker is still looping is treated as a programming error and
        // reported as IllegalStateException.
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized (_exceptionLock) {
            // A recorded section failure pauses this download, is reported as recoverable, and is
            // thrown to end doWork; resume clears it later.
            if (_executionException != null) {
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * Rebuilds progress from scratch. The total is the folio's download size, and the downloaded
     * bytes are the active section's current count plus the full size of each installed section.
     * For example, an active section 300 bytes in plus installed sections of 1000 and 2000 bytes
     * gives 3300. The active section's progress also becomes its baseline in _operationProgress,
     * so its next report adds only new bytes.
     */
    private void resetProgress() {
        FolioDownloadProgress fp = new FolioDownloadProgress(_getFolio().getDownloadSize());
        long bytesDownloaded = 0;
        for (Section s : _getActiveSections()) {
            // Sections restored from the database are linked back to the loaded folio here.
            s.associateFolio(_getFolio());
            if (s.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                @SuppressWarnings("unchecked")
                BaseSectionDownload<BaseSectionDownload.Progress> sds = (BaseSectionDownload<BaseSectionDownload.Progress>) s.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress progress = sds.getProgress();
                bytesDownloaded += progress.getBytesDownloaded();
                _operationProgress.put(sds, progress);
            }
        }

        for (Section s : _getFolio().getSections().values()) {
            if (s.isInstalled()) {
                bytesDownloaded += s.getDownloadSize();
            }
        }

        fp.setBytesDownloaded(bytesDownloaded);
        setProgress(fp);
    }

    protected void persistIfStarted() {
        // Skips the write until the operation has started, so pausing, resuming or adding sections
        // before then leaves the database untouched.
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Joins the magazine title, product id and issue id with ": " between them.
     */
    public String getFolioName() {
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }

}
