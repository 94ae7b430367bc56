package mx.org.cydemex.gaceta.auth;

import java.util.List;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.SignIn;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.signal.Signal;

/**
 * This class handles the user interaction during the authentication attempt
 * sequence that is managed within the AuthenticationFragment - a dialog. It is
 * preferable to have a separate class managing the interaction since attaching
 * to events of signals always makes unattaching a necessity - can't do that in
 * an onPause() scenario. This class handles that nicely by only attaching to
 * the signal during a sign-in operation, with detach being called in either
 * onPause() or in the handler for the done sign-in operation state.
 */
public class AuthenticationHandler {

	private final AuthenticationFragment _authFragment;
	private final LibraryModel _libraryModel;
	private final ISignInHandler _signInHandler;

	/**
	 * Waits for the library model's current operation to become a SignIn, then subscribes once to
	 * that operation's completion.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<LibraryModel>> changes) {
			for (final PropertyChange<LibraryModel> change : changes) {

				// just watch for the current operation changing
				if (change.getPropertyName().equals(
						"currentStateChangingOperation")) {
					final Operation operation = _libraryModel
							.getCurrentStateChangingOperation();

					// only care if it is a sign-in operation
					if (operation instanceof SignIn) {
						final SignIn signIn = (SignIn) operation;

						// add an event handler so that when the operation is
						// done, we can get a notification and handle it
						// appropriately
						// this has to be unregistered or we will attempt small
						// changes when layout changes happen and we need to
						// keep the event registrations cleaned up for
						// onCreate/onPause.
						signIn.getWorkDoneSignal().addOnce(
								_signInDoneHandler);
					}
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch( final Operation<Void> operation) {
			final Throwable throwable = operation.getThrowable();

			// have to update the UI on the UI thread
			_authFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					respondToAuthentication(throwable);
				}
			});
		}
	};

	protected AuthenticationHandler(final AuthenticationFragment authFragment,
			final LibraryModel libraryModel, final ISignInHandler signInHandler) {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

		// Only the fragment is checked; a null signInHandler gets through and fails later in
		// handleAuthentication.
		if (authFragment == null) {
			throw new IllegalArgumentException(
					"AuthenticationHandler must be created with a non-null AuthenticationFragment");
		}

		_authFragment = authFragment;
		_libraryModel = libraryModel;
		_signInHandler = signInHandler;
	}

	public void handleAuthentication() {
		// Clears the old error first so that validation can show its own message, since showError
		// will not overwrite existing text.
		_authFragment.clearError();

		// check we have internet
		if (_authFragment.validateNetwork()
			// account field has content
			&& _authFragment.validateAuthIdInput()
			// have password
			&& _authFragment.validatePasswordInput())
		{

			// bring up a progress dialog
			_authFragment.showProgressDialog();

			// Attached before signIn starts so the change to the current operation cannot be
			// missed.
			attach();

			_signInHandler.signIn(
				_authFragment.getAuthId(),
				_authFragment.getPassword());
		}
	}

	public void attach() {
		// then attach the handler that will observe the updates
		// to the sign-in operation's progression
		_libraryModel.getChangedSignal().add(_changeHandler);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
	}

	public void detach() {
		// remove that listener before history is rebuilt due to an orientation
		// change, else it results in a bunch of failed state changes
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");

		// Removes both subscriptions; it is harmless when neither one was added.
		_libraryModel.getChangedSignal().remove(_changeHandler);

		final Operation current = _libraryModel
				.getCurrentStateChangingOperation();

		if (current instanceof SignIn) {
			final SignIn signin = (SignIn) current;

			signin.getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}

	/**
	 * throwable may be null, as when called from onResume; then any failure is reported as the
	 * generic, non-connection error.
	 */
	public void respondToAuthentication(final Throwable throwable) {
		// clean up the dialog
		_authFragment.dismissDialog();

		// check the library model's signed in state
		if (_libraryModel.isSignedIn()) {
			// success! dismiss the fragment
			_authFragment.dismiss();
		} else {
			// fail. address it if we can
			if (throwable instanceof ViewerException
					&& ((ViewerException) throwable).temporary) {
				// transient error
				_authFragment.showTransientError(_authFragment.getResources()
						.getString(R.string.failed_sign_in_connection));
			} else {
				// generic error, not transient
				_authFragment.showError(_authFragment.getResources()
						.getString(R.string.failed_sign_in));
			}
		}

		// detach the sign-in listener
		// otherwise a rebuilt LibraryModel during an orientation change
		// results in stray events and attempted state changes that failed
		// due to a missing or non-signed in LibraryModel
		detach();
	}
}
