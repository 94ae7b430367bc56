package mx.org.cydemex.gaceta.auth;

import mx.org.cydemex.gaceta.library.operation.SignIn;

public interface ISignInHandler
{
	/**
	 * Takes the sign-in URL and a JWT and returns a SignIn operation.
	 */
	SignIn signIn(String authenticationUrl, String jwt);
}
