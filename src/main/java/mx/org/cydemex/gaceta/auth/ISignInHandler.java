package mx.org.cydemex.gaceta.auth;

import mx.org.cydemex.gaceta.library.operation.SignIn;

public interface ISignInHandler
{
	/**
	 * Takes the user name and password typed in and returns a SignIn operation.
	 */
	SignIn signIn(String username, String password);
}
