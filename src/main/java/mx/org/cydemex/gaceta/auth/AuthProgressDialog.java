/*
 * Shows a cancelable, indeterminate signing-in spinner while a sign-in runs; cancelling it tells
 * the owning AuthenticationFragment to detach its handler and clear its progress flag.
 */
package mx.org.cydemex.gaceta.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import mx.org.cydemex.gaceta.R;

/**
 * This provides a progress dialog for use during authentication.
 */
public class AuthProgressDialog extends DialogFragment {

	/**
	 * Must be set through setAuthFragment before the dialog can be cancelled, since onCancel uses
	 * it without a null check.
	 */
	private AuthenticationFragment _fragment = null;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final ProgressDialog d = new ProgressDialog(getActivity());
		d.setMessage(getResources().getString(R.string.signing_in));
		d.setIndeterminate(true);
		// Being cancelable lets the user abandon the wait, which routes through onCancel.
		d.setCancelable(true);
		return d;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		_fragment.cleanupAfterDialog();
	}

	public void setAuthFragment(final AuthenticationFragment fragment) {
		_fragment = fragment;
	}

}
