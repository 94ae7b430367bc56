/*
 * Contract for signing in with a user name, password and URL, signing out, checking state, and
 * exposing a Boolean Signal for authentication changes.
 */
package mx.org.cydemex.gaceta.auth;

import mx.org.cydemex.gaceta.signal.Signal;

public interface AuthenticationProvider
{
	void logout();

	boolean authenticate(String username, String password, String authenticationUrl) throws Exception;

	boolean isAuthenticated();

	Signal<Boolean> getAuthenticationChangedSignal();
}
