/*
 * Keeps the sign-in token and user name for the entitlement service, mirrored in private
 * preferences so they survive restarts, and makes its HTTP requests to the URL configured under
 * Endpoints/EntitlementOrigin. Every request goes through openConnection with the parameter list
 * built by createParameters, which adds the current token when there is one. So sign-in, renewal
 * and sign-out change what later entitlement and receipt requests send. Credential changes go
 * through setCredentials or logout, which update memory and preferences under the object's lock
 * and then dispatch the authentication and token signals. Device registration and token renewal
 * can be queued until the network is up, then run on the background executor.
 */
package mx.org.cydemex.gaceta.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.entitlement.exceptions.EntitlementException;
import mx.org.cydemex.gaceta.purchasing.Product;
import mx.org.cydemex.gaceta.purchasing.Receipt;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.HttpUtils;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.SharedPreferencesFactory;
import mx.org.cydemex.gaceta.utils.UriUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the entitlement service (Endpoints/EntitlementOrigin) and the authentication provider
 * of an app with an AccountId. It keeps the sign-in token, fetches the user's entitlements and
 * registers purchase receipts. Sign-in goes to the direct entitlement service when
 * Endpoints/DirectEntitlement is set.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
	private static final String PREFERENCES_NAME = "EntitlementPrefs";
	private static final String TOKEN_KEY = "entitlementTicket";
	private static final String USER_NAME_KEY = "entitlementUserName";

	private final SettingsService _settingsService;
	private final HttpUtils _httpUtils;
	private final DeviceUtils _deviceUtils;
	private final NetworkUtils _networkUtils;
	private final BackgroundExecutor _executor;
	private final EntitlementXmlParser _xmlParser;
	private final DirectEntitlementParser _directEntitlementParser;
	private final DirectEntitlementService _directEntitlementService;
	private final SharedPreferences _preferences;

	private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
	private final SignalFactory.SignalImpl<String> _tokenChangedSignal;

	/**
	 * Null means signed out; isAuthenticated tests only this field. It and _userName are read and
	 * written while holding this object's monitor.
	 */
	private String _token;
	private String _userName;

	/**
	 * Work queued while offline; each handler runs its task once the network is back. Kept here
	 * because signals hold their handlers weakly.
	 */
	private final List<Signal.Handler<NetworkInfo>> _pendingWork = new ArrayList<Signal.Handler<NetworkInfo>>();

	@Inject
	public EntitlementService(SignalFactory signalFactory, SettingsService settingsService, HttpUtils httpUtils,
			DeviceUtils deviceUtils, NetworkUtils networkUtils, BackgroundExecutor executor,
			EntitlementXmlParser xmlParser, DirectEntitlementParser directEntitlementParser,
			DirectEntitlementService directEntitlementService, SharedPreferencesFactory sharedPreferencesFactory)
	{
		_settingsService = settingsService;
		_httpUtils = httpUtils;
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_executor = executor;
		_xmlParser = xmlParser;
		_directEntitlementParser = directEntitlementParser;
		_directEntitlementService = directEntitlementService;
		_authenticationChangedSignal = signalFactory.createSignal();
		_tokenChangedSignal = signalFactory.createSignal();

		// Only the stored values are read here; no request is made.
		_preferences = sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A token stored by an earlier session makes the service count as signed in at once,
		// before any renewal has confirmed it.
		_token = _preferences.getString(TOKEN_KEY, null);
		_userName = _preferences.getString(USER_NAME_KEY, null);
	}

	//
	// AuthenticationProvider
	//

	@Override
	public boolean authenticate(String username, String password, String authenticationUrl) throws Exception
	{
		DirectEntitlementResponse response;
		try
		{
			// Any non-empty value selects the direct service; the entitlement origin is then not
			// used for sign-in.
			if (!Strings.isNullOrEmpty(_settingsService.getString("Endpoints/DirectEntitlement")))
			{
				response = _directEntitlementService.getToken(username, password);
			}
			else
			{
				response = signInWithCredentials(username, password);
			}
		}
		catch (IOException e)
		{
			// Only IOException is mapped here. A parser or entitlement exception from either path
			// passes through unchanged, which the throws Exception clause allows.
			throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign in failed: " + e.getMessage(), true);
		}

		// A token means success whatever the response code, so httpResponseCode is consulted only
		// on refusal.
		if (!Strings.isNullOrEmpty(response.token))
		{
			setCredentials(response.token, username);
			return true;
		}

		DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign in refused, response code %d, error code %s",
				response.httpResponseCode, response.errorCode);
		// No reply at all, or a server failure, is not a refusal of the credentials.
		if (response.httpResponseCode == -1 || response.httpResponseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)
		{
			throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE,
					"Sign in failed with response code " + response.httpResponseCode, true);
		}
		return false;
	}

	/**
	 * Clears the token and the user name. The signals are sent only if the user was signed in.
	 */
	@Override
	public void logout()
	{
		boolean changed;
		synchronized (this)
		{
			changed = _token != null;
			_token = null;
			_userName = null;
			// commit() writes synchronously, so the cleared values are on disk before the lock is
			// released and before any handler hears of the change.
			_preferences.edit().remove(TOKEN_KEY).remove(USER_NAME_KEY).commit();
		}
		// The signals are dispatched after the lock is released, so handlers that call getToken or
		// isAuthenticated do not run while this thread holds the monitor.
		if (changed)
		{
			_authenticationChangedSignal.dispatch(false);
			_tokenChangedSignal.dispatch(null);
		}
	}

	@Override
	public synchronized boolean isAuthenticated()
	{
		return _token != null;
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal()
	{
		return _authenticationChangedSignal;
	}

	public Signal<String> getTokenChangedSignal()
	{
		return _tokenChangedSignal;
	}

	public synchronized String getToken()
	{
		return _token;
	}

	public synchronized String getUserName()
	{
		return _userName;
	}

	//
	// Entitlements and receipts
	//

	/**
	 * Returns the entitlements of this device, and of the user when signed in.
	 */
	public List<Entitlement> getEntitlements() throws EntitlementException
	{
		HttpURLConnection connection = null;
		try
		{
			// The GET carries authToken only when signed in, so the reply covers the user only in
			// that case.
			connection = openConnection("/entitlements", createParameters(), null, "GET");
			int responseCode = connection.getResponseCode();
			if (!HttpUtils.isHttpSuccessful(responseCode))
			{
				// No error body is parsed here, so only the HTTP code picks the exception code:
				// 401 gives UNAUTHORIZED, 404 gives NOT_FOUND, and any other failure, such as 503,
				// gives INTERNAL_SERVER_ERROR.
				throw new EntitlementException(codeForResponse(responseCode, null),
						"Entitlements request failed with response code " + responseCode);
			}
			return _xmlParser.parseEntitlements(connection.getInputStream());
		}
		catch (IOException e)
		{
			// This also covers an unset origin or a null connection, since openConnection reports
			// both as IOException.
			throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Entitlements request failed", e);
		}
		catch (EntitlementParserException e)
		{
			throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Entitlements reply could not be read", e);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	public void registerReceipt(String folioId, Receipt receipt) throws EntitlementException
	{
		postReceipt(folioId, receipt, Product.Type.SINGLE);
	}

	public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException
	{
		postReceipt(null, receipt, Product.Type.SUBSCRIPTION);
	}

	/**
	 * Sends the receipt; an errorCode in the reply (INVALID_PURCHASE, PUBLICATION_CONFIGURATION,
	 * NOT_FOUND...) becomes the code of the exception.
	 */
	private void postReceipt(String folioId, Receipt receipt, Product.Type type) throws EntitlementException
	{
		// createParameters returns a new list, so adding the receipt fields here does not affect
		// other requests.
		List<NameValuePair> parameters = createParameters();
		parameters.add(new BasicNameValuePair("productId", receipt.productId));
		parameters.add(new BasicNameValuePair("type", type.name()));
		// valueOf keeps a null marketplace as the text "null" instead of throwing.
		parameters.add(new BasicNameValuePair("marketplace", String.valueOf(receipt.marketplace)));
		if (folioId != null)
		{
			parameters.add(new BasicNameValuePair("folioId", folioId));
		}

		HttpURLConnection connection = null;
		try
		{
			connection = openConnection("/receipts", parameters, receipt.toString(), "POST");
			int responseCode = connection.getResponseCode();
			// On a failing status the error stream is parsed instead, so the errorCode of a
			// refusal can still reach codeForResponse.
			DirectEntitlementResponse result = _xmlParser.parseResult(HttpUtils.isHttpSuccessful(responseCode)
					? connection.getInputStream() : connection.getErrorStream());
			// A success status is not enough: a 200 reply that carries an errorCode is still
			// rejected.
			if (!HttpUtils.isHttpSuccessful(responseCode) || !Strings.isNullOrEmpty(result.errorCode))
			{
				throw new EntitlementException(codeForResponse(responseCode, result.errorCode),
						"Receipt for " + receipt.productId + " was not accepted");
			}
		}
		catch (IOException e)
		{
			throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Receipt registration failed", e);
		}
		catch (EntitlementParserException e)
		{
			throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Receipt reply could not be read", e);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	//
	// Work queued at start-up
	//

	/**
	 * Registers this device with the entitlement service once the network is available.
	 */
	public void queueReregisterDevice()
	{
		// The request carries the shared app, device and token parameters and no body. The reply
		// code is only logged, and failures are logged, never thrown.
		runWhenOnline(new Runnable() {
			@Override
			public void run()
			{
				HttpURLConnection connection = null;
				try
				{
					connection = openConnection("/devices", createParameters(), null, "POST");
					DpsLog.d(DpsLogCategory.ENTITLEMENT, "Device registration answered %d", connection.getResponseCode());
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Device registration failed");
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
		});
	}

	/**
	 * Renews the stored token once the network is available. A refused token signs the user out.
	 */
	public void queueAuthenticate()
	{
		runWhenOnline(new Runnable() {
			@Override
			public void run()
			{
				// The check runs when the task starts, not when it is queued, so a logout while
				// offline turns the renewal into a no-op.
				if (!isAuthenticated())
				{
					return;
				}
				HttpURLConnection connection = null;
				try
				{
					connection = openConnection("/RenewAuthToken", createParameters(), null, "GET");
					int responseCode = connection.getResponseCode();
					// Only 401 signs the user out. Other failures, and a successful reply without
					// a token, keep the current token.
					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
					{
						logout();
					}
					else if (HttpUtils.isHttpSuccessful(responseCode))
					{
						DirectEntitlementResponse response = _xmlParser.parseResult(connection.getInputStream());
						if (!Strings.isNullOrEmpty(response.token))
						{
							// The user name is kept as it was. setCredentials sends the token
							// signal again, but not the authentication signal, because a token is
							// already held.
							setCredentials(response.token, getUserName());
						}
					}
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Token renewal failed");
				}
				catch (EntitlementParserException e)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Token renewal reply could not be read");
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
		});
	}

	private void runWhenOnline(final Runnable task)
	{
		// When online the task goes straight to the executor; the caller never runs it.
		if (_networkUtils.isOnline())
		{
			_executor.execute(task);
			return;
		}
		Signal.Handler<NetworkInfo> handler = new Signal.Handler<NetworkInfo>() {
			@Override
			public void onDispatch(NetworkInfo networkInfo)
			{
				// The signal fires on every network change, including losses, so the handler
				// checks again and keeps waiting while still offline.
				if (_networkUtils.isOnline())
				{
					// The handler removes itself from both the signal and the pending list before
					// starting the task, so a later network change cannot start the same task
					// again.
					_networkUtils.getNetworkChangedSignal().remove(this);
					synchronized (_pendingWork)
					{
						_pendingWork.remove(this);
					}
					_executor.execute(task);
				}
			}
		};
		synchronized (_pendingWork)
		{
			// Adding to _pendingWork keeps a strong reference to the handler, because the signal
			// holds it only weakly, as the field's comment says.
			_pendingWork.add(handler);
		}
		_networkUtils.getNetworkChangedSignal().add(handler);
	}

	//
	// Requests
	//

	/**
	 * Sign-in against the entitlement service itself, in the shape of direct entitlement
	 * version 2.
	 */
	private DirectEntitlementResponse signInWithCredentials(String username, String password)
			throws IOException, DirectEntitlementParserException, EntitlementException
	{
		// Returned unchanged when a credential is missing, so authenticate sees no token and reads
		// whatever httpResponseCode this new object holds.
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			return response;
		}

		HttpURLConnection connection = null;
		try
		{
			connection = openConnection("/SignInWithCredentials", createParameters(),
					_directEntitlementParser.createCredentialsPayload(username, password), "POST");
			int responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode))
			{
				// A success keeps whatever code the parser puts in the result. Only a failing
				// status is copied into httpResponseCode, which authenticate uses to tell a
				// refusal from a server failure.
				response = _xmlParser.parseResult(connection.getInputStream());
			}
			else
			{
				response.httpResponseCode = responseCode;
			}
		}
		catch (EntitlementParserException e)
		{
			// An IOException is not caught here; authenticate maps it to NETWORK_UNAVAILABLE.
			throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Sign in reply could not be read", e);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return response;
	}

	private HttpURLConnection openConnection(String path, List<NameValuePair> parameters, String body, String method)
			throws IOException
	{
		// The origin is read on every request, so a changed setting takes effect on the next call.
		String origin = _settingsService.getString("Endpoints/EntitlementOrigin");
		if (Strings.isNullOrEmpty(origin))
		{
			// A missing origin is reported as IOException, so each caller treats it like a network
			// failure.
			throw new IOException("Endpoints/EntitlementOrigin is not set");
		}
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Accept", "application/xml"));
		// The path is joined to the origin, so "/entitlements" goes to the entitlements resource
		// under the configured origin.
		HttpURLConnection connection = _httpUtils.createConnection(UriUtils.combinePathParts(origin, path), parameters,
				body, headers, "application/xml", method, 0);
		if (connection == null)
		{
			throw new IOException("No connection available for " + origin);
		}
		// Connecting here means callers can read the response code at once. Any connect failure
		// reaches them as IOException.
		connection.connect();
		return connection;
	}

	/**
	 * The parameters every request carries: the app, the device, and the token when signed in.
	 */
	private List<NameValuePair> createParameters()
	{
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
		parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
		// Goes through the synchronized getter, so a token set or cleared on another thread is
		// seen here.
		String token = getToken();
		if (token != null)
		{
			parameters.add(new BasicNameValuePair("authToken", token));
		}
		return parameters;
	}

	private static ViewerExceptionCode codeForResponse(int responseCode, String errorCode)
	{
		// An errorCode from the reply takes precedence over the HTTP status. It must match a
		// ViewerExceptionCode constant name exactly, including case; any other text gives
		// UNKNOWN_ERROR instead of letting valueOf's exception escape.
		if (!Strings.isNullOrEmpty(errorCode))
		{
			try
			{
				return ViewerExceptionCode.valueOf(errorCode);
			}
			catch (IllegalArgumentException e)
			{
				return ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}
		if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
		{
			return ViewerExceptionCode.UNAUTHORIZED;
		}
		if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
		{
			return ViewerExceptionCode.NOT_FOUND;
		}
		return ViewerExceptionCode.INTERNAL_SERVER_ERROR;
	}

	private void setCredentials(String token, String userName)
	{
		boolean authenticationChanged;
		synchronized (this)
		{
			// Only a change from signed out to signed in counts as an authentication change, so
			// replacing one token with another does not dispatch it.
			authenticationChanged = _token == null;
			_token = token;
			_userName = userName;
			_preferences.edit().putString(TOKEN_KEY, token).putString(USER_NAME_KEY, userName).commit();
		}
		if (authenticationChanged)
		{
			_authenticationChangedSignal.dispatch(true);
		}
		// Sent on every call, including renewals, so listeners always hold the latest token. Like
		// logout, it is dispatched outside the lock.
		_tokenChangedSignal.dispatch(token);
	}
}
