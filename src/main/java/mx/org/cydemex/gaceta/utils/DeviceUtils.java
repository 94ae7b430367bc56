package mx.org.cydemex.gaceta.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.google.common.base.Strings;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.model.Orientation;

/**
 * Facts about this device and this app: ids, versions, display space and orientation.
 */
@Singleton
public class DeviceUtils {

    /**
     * Preferences key of the generated fallback id; renaming it gives every such device a new id.
     */
    private static final String DEVICE_ID_KEY = "device_id";

    private final Context _context;
    private final PreferencesService _preferencesService;

    /** The orientation the manifest locks the app to, or null while unknown or unlocked. */
    private volatile Orientation _lockedOrientation = null;

    @Inject
    public DeviceUtils(Context context, PreferencesService preferencesService) {
        _context = context;
        _preferencesService = preferencesService;
    }

    /**
     * A stable id for this device: ANDROID_ID, or when there is none a random id created once and
     * kept in the preferences.
     */
    public synchronized String getDeviceId() {
        // ANDROID_ID wins whenever present, so the stored fallback is read only on devices that
        // report none.
        final String androidId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!Strings.isNullOrEmpty(androidId)) {
            return androidId;
        }
        final SharedPreferences prefs = _preferencesService.getSharedPreferences();
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        // The method is synchronized so two concurrent first calls cannot generate and store two
        // different ids.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences already return this id to
            // the next call.
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getApplicationId() {
        return _context.getPackageName();
    }

    /**
     * The app's versionName, or an empty string when it cannot be read.
     */
    public String getMarketingVersion() {
        try {
            final String versionName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
            // A missing versionName gives an empty string, the same result as a failed lookup.
            return Strings.nullToEmpty(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.e(DpsLogCategory.UTILS, e, "Cannot read the package version");
            return "";
        }
    }

    public Orientation getCurrentOrientation() {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Applies the screen orientation that the manifest declares for the activity, and remembers
     * it as the app's locked orientation.
     */
    public void setOrientationFromManifestLock(Activity activity) {
        try {
            final int declared = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).screenOrientation;
            // UNSPECIFIED leaves the activity free to rotate, so nothing is requested and the
            // locked orientation becomes null.
            if (declared != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                activity.setRequestedOrientation(declared);
            }
            // Values such as SENSOR or USER map to null, so getDefaultOrientation falls back to
            // the natural orientation.
            _lockedOrientation = toOrientation(declared);
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.e(DpsLogCategory.UTILS, e, "Cannot read the declared orientation of %s", activity);
        }
    }

    /**
     * The locked orientation when the app has one, else the device's natural orientation.
     */
    public Orientation getDefaultOrientation() {
        // Read once into a local, because the volatile field may change between the null check and
        // the return.
        final Orientation locked = _lockedOrientation;
        if (locked != null) {
            return locked;
        }
        final DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // Without a window manager, the display is taken as unrotated.
        int rotation = Surface.ROTATION_0;
        final WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        // At 90 or 270 degrees the current width and height are the natural ones swapped. For
        // example, a 1920x1200 reading at ROTATION_90 is a 1200x1920 natural display, which is
        // portrait.
        final boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        final int naturalWidth = rotated ? metrics.heightPixels : metrics.widthPixels;
        final int naturalHeight = rotated ? metrics.widthPixels : metrics.heightPixels;
        // Equal sides count as portrait.
        return naturalWidth > naturalHeight ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /** The display size held in portrait: (short edge, long edge). */
    public Dimension getPortraitDisplaySpace() {
        final DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // For example, metrics of 1200x1920 and of 1920x1200 both give (1200, 1920), whatever the
        // current rotation.
        return new Dimension(Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /** The display size held in landscape: (long edge, short edge). */
    public Dimension getLandscapeDisplaySpace() {
        final DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return new Dimension(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * Returns null for any value not pinned to one orientation, such as UNSPECIFIED, SENSOR or
     * USER.
     */
    private static Orientation toOrientation(int screenOrientation) {
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                return Orientation.PORTRAIT;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                return Orientation.LANDSCAPE;
            default:
                return null;
        }
    }
}
