package mx.org.cydemex.gaceta.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.library.model.LibraryModel;

/**
 * A factory to provide AuthenticationHandler instances.
 */
@Singleton
public class AuthenticationHandlerFactory {

	/** The library model that will be shared by the handlers. */
	@Inject
	LibraryModel _libraryModel;

	/**
	 * Constructor.
	 */
	@Inject
	public AuthenticationHandlerFactory() {
	}

	/**
	 * Creates a new AuthenticationHandler instance and wires up its
	 * dependencies.
	 *
	 * @param authFragment
	 *            The authentication fragment that will own the new handler.
	 * @param signInHandler
	 *            The handler that performs the sign-in.
	 * @return A new AuthenticationHandler.
	 */
	public AuthenticationHandler createAuthenticationHandler(
			final AuthenticationFragment authFragment, final ISignInHandler signInHandler) {
		// Every handler shares the factory's injected LibraryModel; a new handler is built each
		// time the dialog is created.
		return new AuthenticationHandler(authFragment, _libraryModel, signInHandler);
	}
}
