/*
 * Builds a single-choice dialog listing each location from the target SettingsFragment's
 * StorageUtils, labelled by describe, with the currently selected volume pre-checked. Tapping a
 * writable location stores it, refreshes the settings summary and closes the dialog. Tapping one
 * that cannot be written does nothing, and the dialog stays open.
 */
package mx.org.cydemex.gaceta.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;

import java.util.List;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.StorageLocation;
import mx.org.cydemex.gaceta.utils.StorageUtils;

/**
 * Lets the user pick where new downloads are stored, among the storage locations with their free
 * and total space. Locations that cannot be written are listed but cannot be chosen. Shown by
 * SettingsFragment, its target, whose storage utilities it uses.
 */
public class StorageSelectorFragment extends DialogFragment {

    /**
     * Labels a location as internal or external. An unwritable location gets the unavailable text;
     * otherwise its free and total bytes are formatted for display. SettingsFragment also uses
     * this for its summary line.
     */
    static String describe(Context context, StorageLocation location) {
        String name = context.getString(location.isInternal() ? R.string.storage_internal : R.string.storage_external);
        if (!location.canWrite()) {
            return context.getString(R.string.storage_unavailable, name);
        }
        return context.getString(R.string.storage_space, name,
                Formatter.formatFileSize(context, location.getFreeBytes()),
                Formatter.formatFileSize(context, location.getTotalBytes()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog must be shown with a SettingsFragment as its target fragment, because it
        // reads that fragment's injected StorageUtils directly and has none of its own.
        final SettingsFragment settings = (SettingsFragment) getTargetFragment();
        final StorageUtils storageUtils = settings._storageUtils;
        final List<StorageLocation> locations = storageUtils.getLocations();

        String selectedVolumeId = storageUtils.getSelectedLocationVolumeId();
        String[] labels = new String[locations.size()];
        // Stays -1 when no location's volume id equals the stored one, including when the stored
        // id is null, so no item starts checked.
        int checked = -1;
        for (int i = 0; i < locations.size(); i++) {
            labels[i] = describe(getActivity(), locations.get(i));
            if (locations.get(i).getVolumeId().equals(selectedVolumeId)) {
                checked = i;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.storage_selector_title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StorageLocation location = locations.get(which);
                        if (location.canWrite()) {
                            DpsLog.i(DpsLogCategory.SETTINGS, "Storage location set to %s", location);
                            storageUtils.setSelectedLocation(location);
                            settings.updateStorageSummary();
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
    }
}
