/*
 * Downloads a folio's uninstalled sections and reports each stage to analytics, building on
 * BaseFolioDownload. Each section that needs downloading is started as its own operation on the
 * shared executor and is watched. When a watched SectionDownload signals that its priority
 * download is done, the folio is marked viewable and persisted in the background.
 * prioritizeArticle moves an article ahead: it goes straight to an active SectionDownload when it
 * can, and otherwise waits in a queue that preDownloadExtra drains. The track methods turn start,
 * resume, pause, cancel and failure into tracker calls, picking an error category from the cause.
 */
package mx.org.cydemex.gaceta.library.operation;

import static mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadErrorType.DISK_ERROR;
import static mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
import static mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
import static mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadErrorType.VIEWER_ERROR;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Iterator;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadErrorType;
import mx.org.cydemex.gaceta.analytics.AnalyticsFolioDownloadPathingState;
import mx.org.cydemex.gaceta.analytics.PurchaseType;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.operation.exceptions.FolioDownloadException;
import mx.org.cydemex.gaceta.library.operation.exceptions.ManifestRetrievalFailedException;
import mx.org.cydemex.gaceta.library.operation.exceptions.MetadataRetrievalFailedException;
import mx.org.cydemex.gaceta.library.operation.exceptions.SectionDownloadException;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.persistence.ModelObjectCache;
import mx.org.cydemex.gaceta.signal.Signal;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {
	
    /**
     * One DAO is shared by all instances and is created on the first getDao call;
     * _persistenceManager must already be set by then.
     */
    private static Dao<FolioDownload, String> _dao = null;
    /**
     * Holds the last article passed to a SectionDownload, or the tail of the last drained queue; a
     * repeat request for the same object is accepted without doing anything.
     */
    private Article                           _lastPrioratized                 = null;
    /**
     * Holds articles requested before their section's download could take them, in request order
     * and without duplicates; every access synchronizes on the deque itself.
     */
    private ArrayDeque<Article>               _pendingPrioritizedArticleQueue  = new ArrayDeque<Article>();
    private Signal.Handler<Void>              _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
                                                                                     @Override
														                             public void onDispatch(Void nothing) {
														                        	     Folio folioToPersist = null;
														                                 // The folio is changed only if it is not yet
														                                 // viewable, so a second signal finds it viewable and
														                                 // persists nothing.
														                                 if (!_getFolio().isViewable()) {
														                                	 _getFolio().setViewable(_key, true);
														                                	 folioToPersist = _getFolio();
														                                 }
														                         
														                                 if (folioToPersist != null) {
														                                	 final Folio folioToPersistReffinal = folioToPersist;
															                                 Runnable task = new Runnable() {
															                                	 
															                                	 public void run() {
															                                		 try {
															                                			 folioToPersistReffinal.persist();
															                                		 } catch(SQLException e) {
															                                			 DpsLog.e(DpsLogCategory.DATABASE, e , "Error when trying to persist folio [%s] to database", folioToPersistReffinal);
															                                		 }					
															                                	 }
															    
															                                 };
															                                 // The write runs on the executor rather than on the
															                                 // thread that dispatched the signal; an SQLException
															                                 // there is logged and not rethrown.
															                                 _executor.execute(task);
														                                 }
														                             }
                                                                                  };
    
    public static Dao<FolioDownload,String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }
    
    @Override
    public void postConstruct() {
        if (this.getId() != null) {
            try {
                // Registers this instance in the DAO's object cache under its id, so a later
                // lookup by that id returns this same object; a download without an id is not
                // cached, and this happens before super.postConstruct runs.
                ModelObjectCache modelObjectCache = (ModelObjectCache) FolioDownload.getDao() .getObjectCache();
                modelObjectCache.silentPut(FolioDownload.class, this.getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }
        super.postConstruct();
    }

    /**
     * Prioritize the section for an article.
     *
     * @param   article the article to prioritize
	 * @return  True if the article was successfully prioritized, false otherwise
     */
    public boolean prioritizeArticle(Article article) {
        Section section;
        boolean returnValue = false;
        
        // The test compares object identity, so only the same Article instance counts as a repeat.
        // If the folio is not viewable the method returns false and queues nothing.
        if (article == _lastPrioratized) {
            // Ignore repeat prioritizes.
            returnValue = true;
        } else if (_getFolio().isViewable()) {
            // Ignore priotize if the predownloads have not completed or if there isn't a corresponding section downleaded active.
            if (_preDownloadComplete == true) {
                section = article.getSection();
                if (_getActiveSections().contains(section)) {
                    Operation sectionInProgressOp = section.getCurrentStateChangingOperation();

                    // The article goes straight through only when its section is active and that
                    // section's current operation is a running SectionDownload.
                    if (sectionInProgressOp instanceof SectionDownload && sectionInProgressOp.isActive()) {
                        _lastPrioratized = article;
                        ((SectionDownload) sectionInProgressOp).reprioritizeArticle(article);
                        returnValue = true;
                    }
                }
            }

            // Any other case defers the article and still reports success, because the queue is
            // applied later.
            if (!returnValue) {
                // To ensure we don't loose a prioritize, place it in a queue until the SectionDownload
                // containing this article has started.
                synchronized (_pendingPrioritizedArticleQueue) {
                    // Removing before adding moves a repeated article to the tail, so each article
                    // appears once: with a queue of [A, B], prioritizing A leaves [B, A].
                    _pendingPrioritizedArticleQueue.remove(article);
                    _pendingPrioritizedArticleQueue.add(article);
                }
                returnValue = true;
            }
        }

        return returnValue;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Marks the progress state as downloading and applies any pending prioritizes.
     */
    @Override
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // The flag is set before the queue is drained, so prioritizeArticle calls from here on can
        // go straight to the SectionDownload.
        _preDownloadComplete = true;

        // If we already have an active article queued, allow it to download first.
        if (_getActiveSections().size() > 0) {
        	// Takes the first section in the array order of the active-section collection and uses
        	// its current operation; if that operation is null, the pending queue is dropped
        	// without being applied.
        	SectionDownload sd = (SectionDownload) ((Section) _getActiveSections().toArray()[0]).getCurrentStateChangingOperation();
            prioritizePendingArticles(sd);
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // If the section is not installed, then we want to download it!
    	return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section) {
        Operation sectionDownload = _operationFactory.createSectionDownload(section);
        // watchOperation runs before start, so the priority handler is registered before the new
        // download begins.
        watchOperation(section);
        try {
			sectionDownload.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
    }

    @Override
    protected void watchOperation(Section section) {
        super.watchOperation(section);

        Operation sectionInProgressOp = section.getCurrentStateChangingOperation();
        // addOnce registers the handler for a single dispatch of that section's signal.
        if (sectionInProgressOp instanceof SectionDownload) {
            ((SectionDownload) sectionInProgressOp).getPriorityDownloadDoneSignal().addOnce(
                    _priorityDownloadDoneSignalHandler);
        }
    }

    /**
     * Nothing extra is done when a section finishes; the work happens in the priority signal
     * handler and in the base class.
     */
    @Override
    protected void onSectionDownloadDone(@SuppressWarnings("unused") Operation<BaseSectionDownload.Progress> sectionDownload) {
    }

	private void prioritizePendingArticles(SectionDownload sectionInProgressOp) {
		synchronized (_pendingPrioritizedArticleQueue) {
			// Queued articles are applied in order, so the tail ends up as the highest priority
			// and is recorded: for [A, B], A and then B are reprioritized and _lastPrioratized
			// becomes B. With a null operation the queue is only cleared.
			if (!_pendingPrioritizedArticleQueue.isEmpty()) {
			    if (sectionInProgressOp != null) {
			        Iterator<Article> iter = _pendingPrioritizedArticleQueue.iterator();
			        while (iter.hasNext()) {
			            sectionInProgressOp.reprioritizeArticle(iter.next());
			        }
			        _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
			    }
			}
			_pendingPrioritizedArticleQueue.clear();
		}
	}

    @Override
    protected void trackStartResume() {
        Folio folio = _getFolio();

        // A first start is tracked only when no section is active and zero bytes have been
        // downloaded; any other case is tracked as a resume.
        if (_getActiveSections().isEmpty() && getProgress().getBytesDownloaded() == 0) {
            PurchaseType type = PurchaseType.calculateDownloadEntitlementType(folio);
            // The entitlement type is stored on the folio here, and trackComplete later reads it
            // back to report the purchase type.
            folio.setDownloadEntitlementType(_key, type.getViewerPurchaseTypeNotation());
            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), type, folio.getSubscriberId(),
                    folio.getSubscriberType());
        } else {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete() {
        Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
                folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable cause) {
        if(cause instanceof MetadataRetrievalFailedException ||
           cause instanceof ManifestRetrievalFailedException) {
            // NETWORK_UNAVAILABLE maps to a network error, INTERNAL_SERVER_ERROR or PARSE_ERROR
            // map to a fulfillment error, and any other code maps to a viewer error.
            ViewerExceptionCode errorCode = ((ViewerException) cause).getErrorCode();
            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), NETWORK_ERROR);
            } else if ( errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR || errorCode == ViewerExceptionCode.PARSE_ERROR) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), FULFILLMENT_ERROR);
            } else {
                _trackerService.trackFolioDownloadFailed(_getFolio(), VIEWER_ERROR);
            }
            
        } else {
            _trackerService.trackFolioDownloadFailed(_getFolio(), VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel() {
        // A cancel is reported only if work has begun, meaning a section is active or more than
        // zero bytes have been downloaded.
        if (!_getActiveSections().isEmpty() || getProgress().getBytesDownloaded() > 0) {
            // Only track the cancel if something has been downloaded.
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable cause) {
        AnalyticsFolioDownloadErrorType errortype = null;

        if(cause instanceof SectionDownloadException) {
            SectionDownloadException sectionDownloadCause = (SectionDownloadException)cause;
            // Section error codes map onto analytics categories; both disk-related codes become
            // DISK_ERROR, and unknown or unlisted codes become VIEWER_ERROR.
            switch (sectionDownloadCause.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errortype = NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errortype = VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errortype = FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errortype = DISK_ERROR;
                    break;
               default:
                    errortype = VIEWER_ERROR;
                    break;
            }
        } else if(cause instanceof FolioDownloadException) {
            // Among folio download errors, only DOWNLOAD_COMPLETE_NOT_ACCEPTED is reported; any
            // other code returns without tracking anything.
            if (((FolioDownloadException)cause).getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
                errortype = VIEWER_ERROR;
            } else {
                return;
            }
        }
        // Any other cause type leaves errortype null, so firstNonNull falls back to VIEWER_ERROR.
        _trackerService.trackFolioDownloadRecoverableError(this.getFolio(),
                MoreObjects.firstNonNull(errortype, VIEWER_ERROR));
    }

    @Override
    protected void trackPaused() {
        // A pause is tagged as user-driven here, while trackPausedByAnotherDownload tags it as
        // caused by a competing download.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
