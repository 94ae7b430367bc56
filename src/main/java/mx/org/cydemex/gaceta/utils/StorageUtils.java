package mx.org.cydemex.gaceta.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

/**
 * The storage volumes folios can be kept on, and the one selected for new downloads.
 * <p/>
 * Locations are built on demand, never in the constructor: StorageLocation's constructor injects
 * this singleton.
 */
@Singleton
public class StorageUtils {

    /**
     * Stored as the selected volume until another is chosen.
     */
    private static final String INTERNAL_VOLUME_ID = "internal";

    private static final String SELECTED_VOLUME_KEY = "storage_selected_volume_id";
    private static final String VOLUME_SIZE_KEY_PREFIX = "storage_volume_size_";

    private final Context _context;
    private final StorageLocationFactory _storageLocationFactory;
    private final PreferencesService _preferencesService;

    @Inject
    public StorageUtils(Context context, StorageLocationFactory storageLocationFactory,
            PreferencesService preferencesService) {
        _context = context;
        _storageLocationFactory = storageLocationFactory;
        _preferencesService = preferencesService;
    }

    /**
     * The mounted locations, internal first. Each volume's size is remembered so that it can
     * still be represented when it is later unmounted.
     */
    public List<StorageLocation> getLocations() {
        final List<StorageLocation> locations = new ArrayList<StorageLocation>();
        // May be null while shared storage is unavailable; the other volumes are then still
        // listed.
        final File internalDir = _context.getExternalFilesDir(null);
        final List<File> dirs = new ArrayList<File>();
        if (internalDir != null) {
            dirs.add(internalDir);
        }
        final File[] externalDirs = _context.getExternalFilesDirs(null);
        if (externalDirs != null) {
            for (File dir : externalDirs) {
                // The primary directory is normally also the first entry here; the equals check
                // keeps it from being listed twice. Null entries stand for volumes that are not
                // mounted.
                if (dir != null && !dir.equals(internalDir)) {
                    dirs.add(dir);
                }
            }
        }
        for (File dir : dirs) {
            final StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
            if (location != null) {
                locations.add(location);
                // Only non-internal sizes are kept. Every call rewrites them, so each size is the
                // one seen at the latest mount.
                if (!location.isInternal()) {
                    getPreferences().edit()
                            .putLong(VOLUME_SIZE_KEY_PREFIX + location.getVolumeId(), location.getTotalBytes())
                            .apply();
                }
            } else {
                DpsLog.w(DpsLogCategory.UTILS, "Storage location unusable: %s", dir);
            }
        }
        return locations;
    }

    /**
     * The location with this volume id. A volume seen before but not mounted now gives a
     * placeholder location that cannot be written; an unknown id gives null.
     */
    public StorageLocation getLocation(String volumeId) {
        if (volumeId == null) {
            return null;
        }
        // Each lookup rebuilds every location and rewrites the stored sizes.
        for (StorageLocation location : getLocations()) {
            if (volumeId.equals(location.getVolumeId())) {
                return location;
            }
        }
        final String sizeKey = VOLUME_SIZE_KEY_PREFIX + volumeId;
        // The default of 0 is never used: the key is known to exist.
        if (getPreferences().contains(sizeKey)) {
            return _storageLocationFactory.createStorageLocation(volumeId, getPreferences().getLong(sizeKey, 0));
        }
        return null;
    }

    /**
     * The volume new downloads go to; the internal one until another is chosen.
     */
    public String getSelectedLocationVolumeId() {
        // The stored id may name a volume that is no longer mounted; getLocation then gives a
        // placeholder or null.
        return getPreferences().getString(SELECTED_VOLUME_KEY, INTERNAL_VOLUME_ID);
    }

    /**
     * The location must not be null. apply() writes in the background, but the new id is read back
     * at once.
     */
    public void setSelectedLocation(StorageLocation location) {
        getPreferences().edit().putString(SELECTED_VOLUME_KEY, location.getVolumeId()).apply();
    }

    private SharedPreferences getPreferences() {
        return _preferencesService.getSharedPreferences();
    }
}
