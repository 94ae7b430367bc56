package mx.org.cydemex.gaceta.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.library.operation.SignIn;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.UriUtils;

/**
 * This fragment provides the UI for signing in to the DPS.
 */
public class AuthenticationFragment extends DialogFragment {

	private View _view = null;
	/**
	 * Maps an EditText view id to the watcher that clears its current error text; holds at most
	 * one watcher per field.
	 */
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
	/**
	 * Saved across recreation so onResume can reattach to the progress dialog the FragmentManager
	 * restored.
	 */
	private boolean progressDialogShowing = false;
	private AuthenticationHandler _handler = null;

	@Inject
	AuthenticationHandlerFactory _authenticationHandlerFactory;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	AuthProgressDialogFactory _authProgressDialogFactory;

	/** Provides access to network status utilities */
	@Inject
	NetworkUtils _networkUtils;

	/** Provides access to app settings */
	@Inject
	SettingsService _settingsService;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		((MainApplication) activity.getApplicationContext())
				.getApplicationGraph().inject(this);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());

		builder.setTitle(getResources().getString(R.string.authentication));

		builder.setIcon(R.drawable.ic_action_apps);

		// The hosting activity performs the actual sign-in; when it does not implement
		// ISignInHandler the handler gets null and tapping sign in would fail.
		Activity currentActivity = MainApplication.getCurrentActivity();
		final ISignInHandler signInHandler = (currentActivity instanceof ISignInHandler) ?
				(ISignInHandler) currentActivity : null;

		_handler = _authenticationHandlerFactory
				.createAuthenticationHandler(this, signInHandler);

		// Get the Layout Inflater has a hook to get the view hierarchy
		// from the XML file. Then set that to be the dialog's view to be
		// displayed.
		_view = getActivity().getLayoutInflater().inflate(R.layout.authentication_fragment, null);

		// wire up button to launch task to talk to server
		final Button signInButton = _view
				.findViewById(R.id.signInButton);
		signInButton.setOnClickListener(_signInButtonClickListener);

		// Allow users to tap Done on the soft keyboard to begin
		// authentication.
		final EditText txtPassword = _view
				.findViewById(R.id.log_in_activity_password_field);
		txtPassword.setOnEditorActionListener(_doneButtonHandler);

		// The forgot password and create account links come from the
		// configuration and are hidden if no valid URL is configured.
		connectWebLink(R.id.forgot_password_link,
			"SignInUi/ForgotPasswordUrl", _forgotPasswordListener);

		// A link whose setting is missing or has no URL scheme is hidden instead of wired.
		connectWebLink(R.id.create_account_link,
			"SignInUi/CreateAccountUrl", _createAccountListener);

		// if we are being restored, then look for restored text watchers
		if (savedInstanceState != null) {
			// Each saved error message is keyed by the view id as a string, matching what
			// onSaveInstanceState writes.
			restoreTextWatchers(savedInstanceState);

			if (savedInstanceState.getBoolean("progressDialogShowing")) {
				progressDialogShowing = true;
			}
		}

		builder.setView(_view);

		final AlertDialog d = builder.create();
		// Pan rather than resize so the focused field stays visible above the soft keyboard.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		d.setCanceledOnTouchOutside(true);
		return d;
	}

	@Override
	public void onResume() {
		super.onResume();

		// check that we're in a network environment that is capable
		// of reaching the DPS
		validateNetwork();

		// add text entry field listeners to do validation of input
		final EditText emailIdField = _view
				.findViewById(R.id.log_in_activity_email_address_field);
		// Listeners are attached here, after _view exists, and validate only when a field loses
		// focus.
		emailIdField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus == false) {
					validateAuthIdInput();
				}
			}
		});

		final EditText passwordField = _view
				.findViewById(R.id.log_in_activity_password_field);
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus == false) {
					validatePasswordInput();
				}
			}
		});

		// After recreation the sign-in may have finished while nothing was listening; if it is
		// still running reattach, otherwise close the spinner and report the result now.
		if (progressDialogShowing) {
			final AuthProgressDialog progDialog = (AuthProgressDialog) getFragmentManager()
					.findFragmentByTag("AuthProgressDialog");
			// The restored dialog lost its fragment reference, so it must be reset before it can
			// be cancelled.
			progDialog.setAuthFragment(this);

			final Operation operation = _libraryModel
					.getCurrentStateChangingOperation();

			if (operation instanceof SignIn
					&& operation.getState() != OperationState.FAILED) {
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");

				_handler.attach();
			} else {
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");

				// Must run before respondToAuthentication, which itself also calls dismissDialog;
				// the second call only logs that no dialog was found.
				dismissDialog();
				_handler.respondToAuthentication(null);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		int key;

		// Only the message text is saved; watchers are rebuilt from it in restoreTextWatchers.
		for (int x = 0; x < _viewsWithTextWatchers.size(); x++) {
			key = _viewsWithTextWatchers.keyAt(x);

			final String msg = _viewsWithTextWatchers.get(key).getErrorText();

			outState.putString(Integer.toString(key), msg);
		}

		if (progressDialogShowing) {
			outState.putBoolean("progressDialogShowing", true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with attach in onResume or handleAuthentication so no signal handler outlives the
		// visible fragment.
		_handler.detach();
	}

	public String getAuthId() {
		return ((EditText) _view.findViewById(R.id.log_in_activity_email_address_field))
				.getText().toString();

	}

	public String getPassword() {
		return ((EditText) _view.findViewById(R.id.log_in_activity_password_field))
				.getText().toString();
	}

	/**
	 * Only one error shows at a time: returns false and keeps the existing text when the label is
	 * already non-empty.
	 */
	public boolean showError(final String message) {
		final boolean added;

		final TextView errorTV = _view
				.findViewById(R.id.log_in_activity_error_label);

		if (errorTV.getText() != null && errorTV.getText().length() >= 1) {
			added = false;
		} else {
			// set the error text
			errorTV.setText(message);

			added = true;
		}

		return added;
	}

	/**
	 * Clears the label only when it still shows exactly this message, so another error is not
	 * wiped out.
	 */
	public boolean clearError(final String message) {
		final boolean removed;

		final TextView errorTV = _view
				.findViewById(R.id.log_in_activity_error_label);

		if (errorTV.getText() != null && errorTV.getText().equals(message)) {
			// clear the error text
			errorTV.setText("");

			removed = true;
		} else {
			removed = false;
		}

		return removed;
	}

	/**
	 * Clears any error and schedules removal of every watcher; the map entries are not deleted
	 * here.
	 */
	public boolean clearError() {
		boolean cleared = false;

		final TextView errorTV = _view
				.findViewById(R.id.log_in_activity_error_label);

		if (errorTV.getText() != null && errorTV.getText().length() > 0) {
			// clear the error text
			errorTV.setText("");

			// until we change the logic to handle individual text
			// watchers and their errors, then we have to remove
			// all text watchers
			for (int x = 0; x < _viewsWithTextWatchers.size(); x++) {
				final int key = _viewsWithTextWatchers.keyAt(x);

				removeTextWatcher(key, _viewsWithTextWatchers.get(key));
			}

			cleared = true;
		}

		return cleared;
	}

	/**
	 * Returns without adding watchers if another error was already showing, because showError left
	 * the label unchanged.
	 */
	public void showTransientError(final String message) {
		// show it until something changes
		if (showError(message)) {
			addClearingTextWatcher(R.id.log_in_activity_email_address_field,
					message);

			addClearingTextWatcher(R.id.log_in_activity_password_field, message);
		}
	}

	public void showTransientError(final String message, final int viewToMonitor) {
		// show it until near view's content is changed
		if (showError(message)) {
			addClearingTextWatcher(viewToMonitor, message);
		}
	}

	public void clearTransientError(final int viewId,
			final ErrorClearingTextWatcher watcher, final String error) {
		// The map entry is deleted only when the label really held this error.
		if (clearError(error)) {
			_viewsWithTextWatchers.delete(viewId);
			removeTextWatcher(viewId, watcher);
		}
	}

	public boolean validateAuthIdInput() {
		// check that we've got something for an email address
		boolean authIdValid = true;

		if (Strings.isNullOrEmpty(((EditText) _view
				.findViewById(R.id.log_in_activity_email_address_field))
				.getText().toString())) {
			authIdValid = false;
		}

		if (!authIdValid) {
			showTransientError(
					getResources().getString(R.string.need_email_address),
					R.id.log_in_activity_email_address_field);
		}

		return authIdValid;
	}

	public boolean validatePasswordInput() {
		// check that we've got something for the
		// password field
		boolean passwordValid = true;
		// A null password counts as empty, the same as a zero-length one.
		final String pwText;

		pwText = getPassword();

		if (pwText != null) {
			if (pwText.length() <= 0) {
				passwordValid = false;
			}
		} else {
			passwordValid = false;
		}

		if (!passwordValid) {
			showTransientError(
					getResources().getString(R.string.need_password),
					R.id.log_in_activity_password_field);
		}

		return passwordValid;
	}

	/**
	 * Check for network connection, and gripe if we don't have one.
	 *
	 * @return True if we are online, false if we are not.
	 */
	public boolean validateNetwork() {
		// Offline shows the hint; online removes it only when the hint is the error currently
		// shown.
		final String offlineMsg = getResources().getString(
				R.string.account_offline_hint);
		final boolean online = _networkUtils.isOnline();

		if (!online) {
			showError(offlineMsg);
		} else {
			clearError(offlineMsg);
		}

		return online;
	}

	public void showProgressDialog() {
		final AuthProgressDialog progDialog = _authProgressDialogFactory
				.createAuthProgressDialog();

		progDialog.setAuthFragment(this);
		// The tag must match the lookups in onResume and dismissDialog.
		progDialog.show(getFragmentManager(), "AuthProgressDialog");

		progressDialogShowing = true;

		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]",
				progDialog.toString());
	}

	public void dismissDialog() {
		final AuthProgressDialog progDialog = (AuthProgressDialog) getFragmentManager()
				.findFragmentByTag("AuthProgressDialog");

		if (progDialog != null) {
			progDialog.dismiss();
		} else {
			DpsLog.i(DpsLogCategory.AUTH_VIEW,
					"dismissDialog was requested, but no dialog was found to dismiss.");
		}

		// Runs even if no dialog was found, so the handler is always detached and the flag reset.
		cleanupAfterDialog();
	}

	public void cleanupAfterDialog() {
		_handler.detach();

		progressDialogShowing = false;
	}

	private void restoreTextWatchers(final Bundle savedState) {
		restoreTextWatcher(savedState, R.id.log_in_activity_email_address_field);
		restoreTextWatcher(savedState, R.id.log_in_activity_password_field);
	}

	private void restoreTextWatcher(final Bundle savedState, final int viewId) {
		final String msg = savedState.getString(Integer.toString(viewId));

		if (msg != null) {
			addClearingTextWatcher(viewId, msg);
		}
	}

	private void addClearingTextWatcher(final int viewToMonitor,
			final String errorToClear) {
		addClearingTextWatcherToView(
				_view.findViewById(viewToMonitor), errorToClear);
	}

	// this not really a fully baked approach
	// this logic should really be revisited - should
	// be able to handle multiple error labels cleared
	// For now ensure only one text watcher had an associated error.
	private void addClearingTextWatcherToView(final EditText monitoredView,
			final String errorToClear) {

		final ErrorClearingTextWatcher etw = new ErrorClearingTextWatcher(
				this, monitoredView.getId(), errorToClear);

		// The new watcher is added before the old one for the same view is removed, and that
		// removal is posted, so for a moment both may be attached.
		monitoredView.addTextChangedListener(etw);

		final ErrorClearingTextWatcher oldEtw = _viewsWithTextWatchers.get(monitoredView.getId());

		if (oldEtw != null) {
			removeTextWatcher(monitoredView.getId(), oldEtw);
			DpsLog.d(DpsLogCategory.AUTH_VIEW,
					"Now actually removing TW for view ID [%d] with message [%s].",
					monitoredView.getId(), errorToClear);
		}

		_viewsWithTextWatchers.put(monitoredView.getId(), etw);
	}

	private void removeTextWatcher(final int editTextId,
			final ErrorClearingTextWatcher textWatcher) {

		final EditText foundView = _view.findViewById(editTextId);

		// post the removal onto the UI thread event queue instead of
		// removing the text watcher directly
		foundView.post(new Runnable() {
			@Override
			public void run() {
				foundView.removeTextChangedListener(textWatcher);

				DpsLog.d(DpsLogCategory.AUTH_VIEW,
						"Now actually removing TW for view ID [%d] with message [%s].",
						editTextId, textWatcher.getErrorText());
			}
		});
	}

	private void connectWebLink(
		final int controlId,
		final String settingId,
		final View.OnClickListener listener)
	{
		final TextView link = _view.findViewById(controlId);

		final String linkUrl = _settingsService.getString(settingId);

		// A null setting hides the link; a string that fails to parse or has no scheme hides it
		// too.
		if (linkUrl != null) {
			URI url = null;

			try {
				// ensure that the configuration file item is actually a URL
				// visibility is used to hide a feature if no URL is provided
				url = UriUtils.stringToJavaUri(linkUrl);
			} catch (final URISyntaxException e) {
				DpsLog.w(DpsLogCategory.AUTHENTICATION, e,
						"unable to parse a valid URL from the text in the configuration file: %s",
						linkUrl);
			}

			if (url != null && url.getScheme() != null) {
				link.setOnClickListener(listener);
			}
			else {
				link.setVisibility(View.GONE);
			}
		}
		else {
			link.setVisibility(View.GONE);
		}
	}

	private final OnClickListener _forgotPasswordListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The URL is read again on each click instead of being kept from connectWebLink.
			final Uri uri = Uri.parse(
				_settingsService.getString("SignInUi/ForgotPasswordUrl"));

			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};

	private final OnClickListener _createAccountListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Uri uri = Uri.parse(
				_settingsService.getString("SignInUi/CreateAccountUrl"));

			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};

	private final OnClickListener _signInButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			_handler.handleAuthentication();
		}
	};

	private final OnEditorActionListener _doneButtonHandler = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(final TextView v, final int actionId,
				final KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				_handler.handleAuthentication();
			}
			// Returning false leaves the default editor action processing, such as closing the
			// keyboard, in place.
			return false;
		}
	};
}
