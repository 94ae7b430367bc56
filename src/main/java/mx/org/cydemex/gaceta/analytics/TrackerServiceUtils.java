package mx.org.cydemex.gaceta.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.PreferencesService;

/**
 * Asks the reader whether usage tracking may be enabled.
 */
@Singleton
public class TrackerServiceUtils {

    private final PreferencesService _preferencesService;

    /** The prompt on screen, so that a second resume does not stack another one. */
    private AlertDialog _prompt = null;

    @Inject
    public TrackerServiceUtils(PreferencesService preferencesService) {
        _preferencesService = preferencesService;
    }

    /**
     * Shows the opt-in prompt on the activity. It must be answered: the answer is stored as the
     * usage tracking preference, which switches tracking and ends the prompting.
     */
    public void showEnableUsageTrackerPrompt(Activity activity) {
        // A prompt that is still showing is reused; one that was dismissed without an answer
        // leaves a non-null reference that is not showing, so a new prompt is built.
        if (_prompt != null && _prompt.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.usage_tracking_prompt_title);
        builder.setMessage(R.string.usage_tracking_prompt_message);
        // Back and outside taps cannot close it, so it only goes away through a button, and every
        // close stores an answer.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.usage_tracking_prompt_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                storeAnswer(true);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.usage_tracking_prompt_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                storeAnswer(false);
                dialogInterface.dismiss();
            }
        });
        // The prompt is kept so the check above can see it on a later call.
        _prompt = builder.show();
    }

    private void storeAnswer(boolean enabled) {
        DpsLog.i(DpsLogCategory.ANALYTICS, "Usage tracking opt-in answered: %b", enabled);
        _preferencesService.setBoolean(R.string.usage_tracking_prefkey, enabled);
        // Cleared before the button dismisses the dialog, so the next call builds a new prompt.
        _prompt = null;
    }
}
