/*
 * Entry point for analytics: each public track method checks the reader's opt-in, builds a
 * TrackEvent stamped with the current network and orientation, and adds folio, overlay, download
 * or HTML content details. Finished events go either straight to the Omniture tracker or to the
 * overlay tracking monitor, which sends starts, stops and video milestones. The app start/close
 * monitor and the folio controller are injected into it and call back, through a lazy reference,
 * into its package-private methods. A preference listener keeps the tracker's enabled flag and
 * _trackerEnabledSignal in step with the opt-in setting.
 */
package mx.org.cydemex.gaceta.analytics;

import android.content.SharedPreferences;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.NetworkType;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.PreferencesService;

/**
 * Builds the usage events and sends them while the reader has tracking enabled; otherwise they are
 * dropped. Overlay events go through the overlay tracking monitor, the others straight to the
 * tracker.
 */
@Singleton
public class TrackerService {

    private final PreferencesService _preferencesService;
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final DeviceUtils _deviceUtils;
    private final FolioViewModel _folioViewModel;
    private final OmnitureTracker _omnitureTracker;
    private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
    /** Held so that they report app start/close and folio/article views for as long as this lives. */
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsFolioController _folioController;
    /**
     * Created by the signal factory and dispatched only from the preference listener.
     */
    private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;

    /**
     * Kept in a field: the preferences hold their listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the usage tracking key matters; the resource string is the receiver of
                    // equals, so a null key simply fails the test.
                    if (MainApplication.getResourceString(R.string.usage_tracking_prefkey).equals(key)) {
                        // Read back through getTrackerEnabled, so a removed answer falls back to
                        // the viewer setting, as at start-up.
                        boolean enabled = getTrackerEnabled();
                        DpsLog.i(DpsLogCategory.ANALYTICS, "Usage tracking enabled: %b", enabled);
                        // The tracker's flag is updated before the signal dispatches the new
                        // state.
                        _omnitureTracker.setTrackingEnabled(enabled);
                        _trackerEnabledSignal.dispatch(enabled);
                    }
                }
            };

    @Inject
    public TrackerService(PreferencesService preferencesService, SettingsService settingsService,
                          NetworkUtils networkUtils, DeviceUtils deviceUtils, FolioViewModel folioViewModel,
                          SignalFactory signalFactory, OmnitureTracker omnitureTracker,
                          AnalyticsOverlayTrackingMonitor overlayTrackingMonitor,
                          AnalyticsAppStartCloseMonitor appStartCloseMonitor,
                          AnalyticsFolioController folioController) {
        _preferencesService = preferencesService;
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _deviceUtils = deviceUtils;
        _folioViewModel = folioViewModel;
        _omnitureTracker = omnitureTracker;
        _overlayTrackingMonitor = overlayTrackingMonitor;
        _appStartCloseMonitor = appStartCloseMonitor;
        _folioController = folioController;
        _trackerEnabledSignal = signalFactory.createSignal();

        // The tracker starts with the current answer; the listener registered next pushes later
        // changes.
        _omnitureTracker.setTrackingEnabled(getTrackerEnabled());
        _preferencesService.registerOnChangedListener(_preferenceChangeListener);
    }

    /**
     * The reader's answer to the opt-in. Until it is given, tracking is on only when the viewer is
     * not set to ask for it first.
     */
    public boolean getTrackerEnabled() {
        Boolean optedIn = _preferencesService.getBoolean(R.string.usage_tracking_prefkey);
        if (optedIn == null) {
            // No answer stored: the result is false only when the "Analytics/ShowOptInDialog"
            // setting is true; a missing or false setting gives true.
            return !Boolean.TRUE.equals(_settingsService.getBoolean("Analytics/ShowOptInDialog"));
        }
        // Unboxed here, where optedIn is known not to be null.
        return optedIn;
    }

    /**
     * Dispatches the new state each time the reader's answer changes.
     */
    public Signal<Boolean> getTrackerEnabledSignal() {
        return _trackerEnabledSignal;
    }

    // region Event building

    private TrackEvent createEvent(TrackEventType type) {
        TrackEvent event = new TrackEvent(type);
        // Each event is stamped with the network and orientation at the moment it is built.
        event.networkType = NetworkType.getNetworkType(_networkUtils.getNetworkInfo());
        event.orientation = _deviceUtils.getCurrentOrientation();
        return event;
    }

    /**
     * An event that happens while reading, in the folio being read.
     */
    private TrackEvent createReadingEvent(TrackEventType type) {
        TrackEvent event = createEvent(type);
        // With no open folio, the folio and issue ids stay null.
        Folio folio = _folioViewModel.getCurrentFolio();
        if (folio != null) {
            event.folioId = folio.getId();
            event.issueId = folio.getIssueId();
        }
        return event;
    }

    private TrackEvent createOverlayEvent(TrackEventType type, String overlayName, OverlayType overlayType,
                                          int stackIndex, int screenIndex) {
        // Overlay events also get the current folio's ids, plus the name, type and position the
        // caller gives.
        TrackEvent event = createReadingEvent(type);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.stackIndex = stackIndex;
        event.screenIndex = screenIndex;
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType type, String folioId, String issueId,
                                           PurchaseType purchaseType, String subscriberId, String subscriberType) {
        // Download events take the ids passed in, not those of the folio being read.
        TrackEvent event = createEvent(type);
        event.folioId = folioId;
        event.issueId = issueId;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType type, Folio folio) {
        // The purchase type comes from the folio's stored download entitlement notation; null or
        // an unknown notation gives UNKNOWN.
        return createDownloadEvent(type, folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
                folio.getSubscriberType());
    }

    private TrackEvent createHtmlContentEvent(TrackEventType type, String productId, String folioManifestId,
                                              String price, String screenId, String stackId, String stackTitle,
                                              String[] customVariables) {
        // HTML content events carry no folio ids from the reading state; callers add any they
        // need.
        TrackEvent event = createEvent(type);
        event.productId = productId;
        event.folioManifestId = folioManifestId;
        event.price = price;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        // The caller's array is stored as it is, not copied.
        event.customVariables = customVariables;
        return event;
    }

    private void send(TrackEvent event) {
        // Bypasses the overlay monitor; used for events that need no start and stop pairing.
        _omnitureTracker.track(event);
    }

    // endregion

    // region App, folio and article

    void trackAppStart() {
        // Called by the app start/close monitor, like trackAppClose below.
        if (getTrackerEnabled()) {
            send(createEvent(TrackEventType.APP_START));
        }
    }

    void trackAppClose() {
        // Stops of started overlays are dispatched first and outside the enabled check; the close
        // event follows only when tracking is enabled.
        trackOverlaysStoppedOnLeave();
        if (getTrackerEnabled()) {
            send(createEvent(TrackEventType.APP_CLOSE));
        }
    }

    void trackFolioView(Folio folio) {
        if (getTrackerEnabled()) {
            // The ids come from the folio the folio controller passes in on a folio change.
            TrackEvent event = createEvent(TrackEventType.FOLIO_VIEW);
            event.folioId = folio.getId();
            event.issueId = folio.getIssueId();
            send(event);
        }
    }

    void trackArticleView(Article article) {
        if (getTrackerEnabled()) {
            // The folio ids come from the view model's current folio; the article adds its id and
            // its index as stackIndex.
            TrackEvent event = createReadingEvent(TrackEventType.FOLIO_ARTICLE_VIEW);
            event.articleId = article.getId();
            event.stackIndex = article.getIndex();
            send(event);
        }
    }

    /**
     * Leaving an article (or the app) stops every overlay that was started in it.
     */
    void trackOverlaysStoppedOnLeave() {
        // Built fresh so that the stops carry the current network and orientation; the monitor
        // also forgets every video's duration and milestone count at this point.
        _overlayTrackingMonitor.dispatchOverlayStoppedEvents(createEvent(TrackEventType.FOLIO_OVERLAY_STOP));
    }

    // endregion

    // region Overlays

    public void trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex) {
        if (getTrackerEnabled()) {
            // View events go straight to the tracker; only starts, stops and video events go
            // through the monitor.
            send(createOverlayEvent(TrackEventType.FOLIO_OVERLAY_VIEW, overlayName, overlayType, stackIndex,
                    screenIndex));
        }
    }

    public void trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex,
                                         int screenIndex, EngagementType engagementType,
                                         String triggeringOverlayName, OverlayType triggeringOverlayType) {
        if (getTrackerEnabled()) {
            TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType,
                    stackIndex, screenIndex);
            event.engagementType = engagementType;
            event.triggeringOverlayName = triggeringOverlayName;
            event.triggeringOverlayType = triggeringOverlayType;
            // The monitor sends the start itself and keeps it for the stop, so the event does not
            // go through send().
            _overlayTrackingMonitor.monitorOverlayStarted(event);
        }
    }

    /**
     * A start by the reader of an overlay at the folio's current article and that article's
     * current screen.
     */
    public void trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType) {
        // -1 stands for an unknown position, as in TrackEvent.
        int stackIndex = -1;
        int screenIndex = -1;
        Folio folio = _folioViewModel.getCurrentFolio();
        if (folio != null) {
            // Example: focus index 2 in a folio of 5 articles, with screen focus 3 in article 2,
            // gives stackIndex 2 and screenIndex 3; focus 7 keeps stackIndex 7 and leaves
            // screenIndex at -1.
            stackIndex = folio.getScrollPosition().getFocusIndex();
            List<Article> articles = folio.getArticles();
            if (stackIndex >= 0 && stackIndex < articles.size()) {
                screenIndex = articles.get(stackIndex).getScrollPosition().getFocusIndex();
            }
        }
        // No triggering overlay; the enabled check happens inside this call, after the position
        // lookup.
        trackFolioOverlayStarted(overlayId, overlayType, stackIndex, screenIndex, EngagementType.USER_INITIATED,
                null, null);
    }

    public void trackFolioOverlayStopped(String overlayName, OverlayType overlayType) {
        if (getTrackerEnabled()) {
            // The stop goes to the monitor for the overlay's type, with its position left at -1.
            _overlayTrackingMonitor.monitorOverlayStopped(
                    createOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType, -1, -1));
        }
    }

    public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int position,
                                              int duration) {
        if (getTrackerEnabled()) {
            TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO,
                    stackIndex, screenIndex);
            event.videoPosition = position;
            event.videoDuration = duration;
            // The monitor records the duration and zero milestones sent for this overlay name,
            // then sends the start; milestones need this start to have been recorded.
            _overlayTrackingMonitor.monitorVideoStarted(event);
        }
    }

    public void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex, int position) {
        // Stop, pause and resume differ only in event type; all three go through trackVideoEvent.
        trackVideoEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, stackIndex, screenIndex, position);
    }

    public void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex, int position) {
        trackVideoEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, stackIndex, screenIndex, position);
    }

    public void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex, int position) {
        trackVideoEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, stackIndex, screenIndex, position);
    }

    private void trackVideoEvent(TrackEventType type, String overlayName, int stackIndex, int screenIndex,
                                 int position) {
        if (getTrackerEnabled()) {
            TrackEvent event = createOverlayEvent(type, overlayName, OverlayType.VIDEO, stackIndex, screenIndex);
            event.videoPosition = position;
            // Milestone example: duration 200000 ms and a first event at 110000 give 11,000,000
            // against 5,000,000 for 25% and 10,000,000 for 50%, but not 15,000,000 for 75%, so
            // milestones 25 and 50 are sent and the count becomes 2; a later event at 150000 sends
            // only 75.
            _overlayTrackingMonitor.monitorVideoEvent(event);
        }
    }

    /**
     * A link opened from an overlay; the event takes the overlay's engagement type when the overlay
     * was started.
     */
    public void trackURLClicks(String url, UrlDestination destination, String overlayId, OverlayType overlayType) {
        if (getTrackerEnabled()) {
            // The position is unknown for link clicks, so both indices stay -1.
            TrackEvent event = createOverlayEvent(TrackEventType.URL_CLICK, overlayId, overlayType, -1, -1);
            event.url = url;
            event.urlDestination = destination;
            event.engagementType = _overlayTrackingMonitor.getEngagementTypeOfOverlay(overlayId, overlayType);
            send(event);
        }
    }

    // endregion

    // region HTML content

    public void trackFolioPurchaseExtra(TrackEventType type, PurchaseType purchaseType, String productId,
                                        String issueId, String folioManifestId, String price, String subscriberId,
                                        String subscriberType, String screenId, String stackId, String stackTitle,
                                        String... customVariables) {
        if (getTrackerEnabled()) {
            // Built without folio ids; the issue id and subscriber values are set from the
            // arguments afterwards.
            TrackEvent event = createHtmlContentEvent(type, productId, folioManifestId, price, screenId, stackId,
                    stackTitle, customVariables);
            event.purchaseType = purchaseType;
            event.issueId = issueId;
            event.subscriberId = subscriberId;
            event.subscriberType = subscriberType;
            send(event);
        }
    }

    public void trackCustom(TrackEventType type, String productId, String folioManifestId, String price,
                            String screenId, String stackId, String stackTitle, String... customVariables) {
        if (getTrackerEnabled()) {
            // A custom event of whatever type the caller names, carrying only the HTML content
            // fields.
            send(createHtmlContentEvent(type, productId, folioManifestId, price, screenId, stackId, stackTitle,
                    customVariables));
        }
    }

    // endregion

    // region Downloads

    public void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType,
                                          String subscriberId, String subscriberType) {
        if (getTrackerEnabled()) {
            // The purchase and subscriber values come from the caller rather than from a Folio.
            send(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType,
                    subscriberId, subscriberType));
        }
    }

    public void trackFolioDownloadResume(String folioId) {
        if (getTrackerEnabled()) {
            // A resume carries only the folio id, with no issue, purchase or subscriber data.
            TrackEvent event = createEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
            event.folioId = folioId;
            send(event);
        }
    }

    public void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType,
                                            String subscriberId, String subscriberType) {
        if (getTrackerEnabled()) {
            send(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType,
                    subscriberId, subscriberType));
        }
    }

    public void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        if (getTrackerEnabled()) {
            // The folio-based overload fills the ids, entitlement and subscriber data from the
            // folio.
            TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio);
            event.downloadErrorType = errorType;
            send(event);
        }
    }

    public void trackFolioDownloadCancelled(Folio folio) {
        if (getTrackerEnabled()) {
            // Carries the same folio data as a failure, with no error type.
            send(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio));
        }
    }

    public void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        if (getTrackerEnabled()) {
            TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_ERROR, folio);
            event.downloadErrorType = errorType;
            send(event);
        }
    }

    public void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState pathingState) {
        if (getTrackerEnabled()) {
            TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio);
            // Unlike the other folio-based download events, this one adds the pause cause.
            event.downloadPathingState = pathingState;
            send(event);
        }
    }

    // endregion
}
