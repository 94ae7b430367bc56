/*
 * Main library activity that, on creation, either finishes itself or installs one library
 * fragment. It picks the HTML library when the HTML library assets are available and the native
 * library otherwise. It also shows the authentication dialog on request. Sign-in goes to the
 * library fragment when that fragment implements ISignInHandler, and to the library model
 * otherwise. Injected services come from the application graph in the constructor.
 */
package mx.org.cydemex.gaceta;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory;
import mx.org.cydemex.gaceta.auth.AuthenticationFragment;
import mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory;
import mx.org.cydemex.gaceta.auth.ISignInHandler;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.SignIn;
import mx.org.cydemex.gaceta.purchasing.PurchasingActivity;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.AssetUtils;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;

	// Signals hold handlers weakly, so the pending sign-in retry is kept here.
	private Signal.Handler _signInRetryHandler;

	public LibraryActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// True when this activity is not the task root yet was started with
		// FLAG_ACTIVITY_NEW_TASK, for example a second launch stacked on an existing task. Such an
		// instance finishes instead of building a duplicate library.
		Boolean tooManyActivities =	!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK;

		if (tooManyActivities) {
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
			finish();
		}
		else {

			_deviceUtils.setOrientationFromManifestLock(this);

			super.setContentView(R.layout.activity_library);

			FragmentTransaction ftran = getFragmentManager().beginTransaction();

			// Reusing the fragment already under this tag keeps the one the fragment manager
			// restored after recreation instead of swapping in a new instance.
			Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

			if (fragment == null) {
				if (isHTMLLibraryEnabled()) {
					fragment = new HtmlLibraryFragment();
				} else {
					fragment = new NativeLibraryFragment();
				}
			}

			ftran.replace(R.id.library_fragment_container, fragment, "libraryFragmentTag");
			ftran.commit();
		}
	}

	public void showAuthentication() {
		// The tag check stops repeated calls from opening a second dialog.
		// executePendingTransactions makes the new dialog findable by tag at once, so an immediate
		// second call also sees it.
		if (getFragmentManager().findFragmentByTag("authDialog") == null) {
			AuthenticationFragment fragment = new AuthenticationFragment();
			fragment.show(getFragmentManager(), "authDialog");
			getFragmentManager().executePendingTransactions();
		}
	}

	public boolean shouldDisableNativeAlert() {
		return isHTMLLibraryEnabled();
	}

	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}
	
	@Override
	public SignIn signIn(final String username, final String password) {
		Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		
		SignIn signIn;
		
		// instanceof is false for a missing fragment as well, so in that case sign-in falls
		// through to the model.
		if (fragment instanceof ISignInHandler) {
			signIn = ((ISignInHandler)fragment).signIn(username, password);
		}
		else {
			signIn = _libraryModel.signIn(username, password);
		}
		
		// On null, the same credentials are retried once the current state-changing operation's
		// removed signal fires. That retry can register another one if it also returns null.
		if (signIn == null) {
			_signInRetryHandler = new Signal.Handler() {
				
				@Override
				public void onDispatch(Object payload) {
					signIn(username, password);
				}
			};
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(_signInRetryHandler);
		}
		
		return signIn;
	}
}
