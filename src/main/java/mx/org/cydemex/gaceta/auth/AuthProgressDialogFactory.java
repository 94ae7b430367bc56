package mx.org.cydemex.gaceta.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class to get an authentication progress dialog
 */
@Singleton
public class AuthProgressDialogFactory {
	/**
	 * Singleton with no state; every call still returns a fresh dialog instance.
	 */
	@Inject
	public AuthProgressDialogFactory() {
	}

	public AuthProgressDialog createAuthProgressDialog() {
		return new AuthProgressDialog();
	}
}
