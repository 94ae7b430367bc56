package mx.org.cydemex.gaceta.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.analytics.UrlDestination;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;

/**
 * Opens URIs in other apps (the device browser, mail, maps...) with ACTION_VIEW.
 */
@Singleton
public class ExternalIntentHandler {

    private final Context _context;
    private final TrackerService _trackerService;

    @Inject
    public ExternalIntentHandler(Context context, TrackerService trackerService) {
        _context = context;
        _trackerService = trackerService;
    }

    /**
     * Whether some installed activity can view the URI.
     */
    public boolean canHandleUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Queried with flags 0, so any matching activity counts, not only those declared as
        // default.
        return !_context.getPackageManager().queryIntentActivities(createViewIntent(uri), 0).isEmpty();
    }

    /**
     * Starts the activity that views the URI, from the current activity when there is one.
     *
     * @return whether an activity was started
     */
    public boolean handleUri(Uri uri) {
        // Checked first, so a URI that no app handles returns false without throwing.
        if (!canHandleUri(uri)) {
            DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activity can open %s", uri);
            return false;
        }
        final Intent intent = createViewIntent(uri);
        final Activity activity = MainApplication.getCurrentActivity();
        try {
            if (activity != null) {
                // Started from the current activity, the viewer opens in that activity's task.
                activity.startActivity(intent);
            } else {
                // Starting an activity from a non-activity context requires NEW_TASK; without it
                // startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _context.startActivity(intent);
            }
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opened %s", uri);
            return true;
        } catch (ActivityNotFoundException e) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e, "Cannot open %s", uri);
            return false;
        }
    }

    /**
     * As {@link #handleUri(Uri)}, and an opened web link is reported as a click to the device
     * browser.
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayId, OverlayType overlayType) {
        final boolean handled = handleUri(uri);
        // Only links that opened and that UriUtils.isHttpUri accepts are tracked; failures and
        // other schemes are not.
        if (handled && UriUtils.isHttpUri(uri)) {
            _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, overlayId, overlayType);
        }
        return handled;
    }

    private static Intent createViewIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
