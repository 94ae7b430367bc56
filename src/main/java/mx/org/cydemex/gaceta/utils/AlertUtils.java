/*
 * Shows alert dialogs on the current activity, mainly a warning before a download over a metered
 * connection. warnUserIfMeteredConnectionBeforeDownload checks a saved preference and the network.
 * It then either runs the download action at once or uses createAlertBuilder to build a
 * three-button dialog on the UI thread.
 */
package mx.org.cydemex.gaceta.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

@Singleton
public class AlertUtils
{
	@Inject NetworkUtils _networkUtils;
	@Inject PreferencesService _preferencesService;
	@Inject ThreadUtils _threadUtils;
	
	@Inject
	public AlertUtils()
	{	
		
	}

	/**
	 * Returns null and logs an error when no activity is current, so callers must check for null.
	 */
	public AlertDialog.Builder createAlertBuilder()
	{
		AlertDialog.Builder builder = null;
		
		if (MainApplication.getCurrentActivity() != null)
		{
			builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());			
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
		}
		return builder;
	}
	
	public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable)
	{
		// The preference defaults to false, so the dialog keeps appearing on metered networks
		// until the user chooses to save permission.
		if (!_preferencesService.getBoolean(R.string.hd_download_allowed_prefkey, false) && _networkUtils.isNetworkMetered())
		{
			_threadUtils.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Built inside the UI runnable, so the current activity is read just before
					// the dialog shows.
					AlertDialog.Builder builder = createAlertBuilder();
					// No activity to show the dialog on; the failure is already logged.
					if (builder == null)
					{
						return;
					}
					
					builder.setTitle(R.string.metered_title);
					builder.setMessage(R.string.metered_warn_download);
					// Not cancelable, so the dialog closes only through one of its buttons.
					builder.setCancelable(false);
							
					builder.setPositiveButton(R.string.hd_download_positive_no_save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								positiveRunnable.run();
								dialogInterface.dismiss();
							}
							});
					
					builder.setNeutralButton(R.string.hd_download_positive_yes_save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Saved before running the action, so later calls skip the dialog
								// and run positiveRunnable directly.
								_preferencesService.setBoolean(R.string.hd_download_allowed_prefkey, true);
								positiveRunnable.run();
								dialogInterface.dismiss();
							}
							});
					
					builder.setNegativeButton(R.string.hd_download_negative, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							if (negativeRunnable != null)
							{
								negativeRunnable.run();
							}
							dialogInterface.dismiss();
						}
					});
					
					builder.show();
				}
			});
		}
		else
		{
			// Runs synchronously on the caller's thread, unlike the dialog path; positiveRunnable
			// must not be null on either path.
			positiveRunnable.run();
		}
	}
}
