/*
 * Fetches the viewer-role configuration from a remote service over HttpURLConnection and hands the
 * reply body to ConfigXmlParser. The result is a ViewerRoleResponse holding the parsed endpoint
 * map and the Last-Modified header. A caller can pass an earlier Last-Modified value back as
 * ifModifiedSinceDate to get a not-modified reply instead of a full body. IO and parse failures
 * are logged rather than thrown, so they still yield a response object. The shared singleton
 * instance remembers whether any fetch has succeeded.
 */
package mx.org.cydemex.gaceta.configuration;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.configuration.exceptions.ConfigParserException;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigService
{
	private ConfigXmlParser _configParser = null; /**< Service library for parsing returned Xml */
	private HttpUtils _httpUtils = null;
	/**
	 * Never reset once set, so it reports whether any call has succeeded, not whether the latest
	 * one did.
	 */
	private boolean _hasRetrievedEndpoints = false; /**< Set once the service has returned a successful response. */

	@Inject
	public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils)
	{
		_configParser = configParser;
		_httpUtils = httpUtils;
	}

	public ViewerRoleResponse getViewerRoleEndpoints(String endpoint, String accountId, String integratorId, String ifModifiedSinceDate)
	{
		HttpURLConnection connection = null;
		ViewerRoleResponse result = new ViewerRoleResponse();

		// Add query parameters.
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("role", "viewer"));

		if (!Strings.isNullOrEmpty(integratorId))
		{
			parms.add(new BasicNameValuePair("integratorId", integratorId));
		}

		// Add the account id to the url if we have one.
		String urlWithVersion = endpoint + "/1";
		// For example, endpoint "E" and accountId "42" give "E/1/accounts/42", and without an
		// account id the URL is just "E/1".
		if (!Strings.isNullOrEmpty(accountId))
		{
			urlWithVersion += "/accounts/" + accountId;
		}

		// Create connection.
		try
		{
			connection = _httpUtils.createConnection(urlWithVersion, parms);

			// A null connection skips the request and leaves the empty default response.
			if (connection != null)
			{
				connection.setReadTimeout(5000); // 5 seconds
				if (!Strings.isNullOrEmpty(ifModifiedSinceDate))
				{
					connection.setRequestProperty("If-Modified-Since", ifModifiedSinceDate);
				}

				connection.connect();

				// Check for success
				int statusCode = connection.getResponseCode();

				// If parsing then fails, lastModifiedDate is already set, while endpoints keeps
				// its empty default and the flag stays false.
				if (HttpUtils.isHttpSuccessful(statusCode))
				{
					result.lastModifiedDate = connection.getHeaderField("Last-Modified");
					result.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
					_hasRetrievedEndpoints = true;
				}
				else if (HttpURLConnection.HTTP_NOT_MODIFIED == statusCode)
				{
					// On 304 the default response is returned, with a null lastModifiedDate and an
					// empty map.
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		}
		catch (IOException ex)
		{
			DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
		}
		catch (ConfigParserException ex)
		{
			DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return result;
	}

	public boolean hasRetrievedEndpoints()
	{
		return _hasRetrievedEndpoints;
	}

	class ViewerRoleResponse
	{
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<String, String>(0);
	}
}
