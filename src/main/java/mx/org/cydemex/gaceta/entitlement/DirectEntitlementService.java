/*
 * Signs in against the configured direct entitlement endpoint and returns the parsed reply.
 * getToken checks the credentials, reads the protocol version and endpoint from SettingsService,
 * and adds device identity parameters. For version 1 it sends the credentials as parameters; for
 * version 2 it POSTs an XML body built by DirectEntitlementParser. A successful HTTP code has its
 * body parsed, while any other code is stored in the response. A connection, once created, is
 * always disconnected.
 */
package mx.org.cydemex.gaceta.entitlement;

import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.HttpUtils;
import mx.org.cydemex.gaceta.utils.UriUtils;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService
{
	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;
		
	@Inject
	public DirectEntitlementService(final SignalFactory signalFactory, final HttpUtils httpUtils,
        final SettingsService settingsService, final DeviceUtils deviceUtils,
        final DirectEntitlementParser xmlParser)
	{
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
	}

    public DirectEntitlementResponse getToken(final String username, final String password)
            throws Exception {
        // Declared outside the try so the finally block can disconnect it.
        HttpURLConnection connection = null;

        // Returned unchanged for empty credentials, a missing endpoint or no connection, so its
        // code stays -1.
        DirectEntitlementResponse response = new DirectEntitlementResponse();

        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }
        else
        {
            String httpMethod = "GET";
            String postString = null;
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            
            // Version 1 sends the credentials as GET parameters and version 2 as a POST XML body;
            // any other value sends neither, only the device parameters, still by GET.
            int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
            
            if (version == 1)
            {
            	parameters.add(new BasicNameValuePair("emailAddress", username));
            	parameters.add(new BasicNameValuePair("password", password));
            }
            else if (version == 2)
            {
            	httpMethod = "POST";
            	postString = _xmlParser.createCredentialsPayload(username, password);
            }
            
            // Added for every version, after emailAddress and password when version is 1.
            parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            

            try
            {
            	String directEntitlementEndpoint = _settingsService.getString("Endpoints/DirectEntitlement");
            	
            	if (!Strings.isNullOrEmpty(directEntitlementEndpoint))
            	{
    	            List<Header> headers = new ArrayList<Header>();
    	            headers.add(new BasicHeader("Accept", "application/xml"));

    	            // Appends the sign-in operation path to the configured base endpoint.
    	            String endpoint = UriUtils.combinePathParts(directEntitlementEndpoint, "/SignInWithCredentials");
    	            connection =_httpUtils.createConnection(endpoint, parameters, postString, headers, 
    	            	"application/xml", httpMethod, 0);
    	            if (connection != null)
    	            {
    	                connection.connect();

    	                int responseCode = connection.getResponseCode();

    	                // Only a success code has its body parsed; a parser exception leaves
    	                // getToken after the finally block disconnects.
    	                if (HttpUtils.isHttpSuccessful(responseCode))
    	                {
    	                    response = _xmlParser.parseSignInResponse(connection.getInputStream());
    	                }
    	                else
    	                {
    	                    // Only the code is recorded, so token and errorCode stay null for the
    	                    // caller to test.
    	                    response.httpResponseCode = responseCode;
    	                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
    	                }
    	            }
    	            else
    	            {
    	                DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s",
    	                        directEntitlementEndpoint);
    	            }
            	}
            	else
            	{
            		DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
            	}
            }
            finally
            {
                // Also runs when connect, getResponseCode or parsing throws.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            // Makes sure callers receive a response object rather than null.
            if (response == null)
            {
            	response = new DirectEntitlementResponse();
            }
        }

        return response;
    }
}
