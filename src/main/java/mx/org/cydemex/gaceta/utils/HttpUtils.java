package mx.org.cydemex.gaceta.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.net.HttpUrlConnectionFactory;

/**
 * Builds HTTP connections: query parameters, method, headers and body.
 */
@Singleton
public class HttpUtils {

    private final HttpUrlConnectionFactory _connectionFactory;

    @Inject
    public HttpUtils(HttpUrlConnectionFactory connectionFactory) {
        _connectionFactory = connectionFactory;
    }

    /**
     * A GET connection to the URL with the parameters as its query; not yet connected.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> parameters) throws IOException {
        // No body, headers or content type; a timeout of 0 keeps the connection's own timeouts.
        return createConnection(url, parameters, null, null, null, "GET", 0);
    }

    /**
     * A connection to the URL with the parameters as its query, the method, headers and content
     * type set. A non-null body is written at once (UTF-8), which sends the request; otherwise
     * the caller may still set properties before connecting.
     *
     * @param timeoutMillis connect and read timeout; 0 keeps the defaults
     * @return the connection, or null when the URL is empty
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> parameters, String body,
            List<Header> headers, String contentType, String method, int timeoutMillis) throws IOException {
        if (Strings.isNullOrEmpty(url)) {
            DpsLog.e(DpsLogCategory.NETWORK, "No URL to connect to");
            return null;
        }
        final String fullUrl = appendQuery(url, parameters);
        DpsLog.d(DpsLogCategory.NETWORK, "%s %s", method, fullUrl);

        // A URL that cannot be parsed throws MalformedURLException, which is an IOException.
        final HttpURLConnection connection = _connectionFactory.create(new URL(fullUrl));
        connection.setRequestMethod(method);
        // One value is used for both connect and read; a negative value is treated like 0 and
        // never reaches setters that reject it.
        if (timeoutMillis > 0) {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
        }
        if (headers != null) {
            for (Header header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
        // Set after the headers, so it overrides any Content-Type passed among them.
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (body != null) {
            // The length is counted in UTF-8 bytes, not chars: "ñ" is 1 char but 2 bytes.
            final byte[] bytes = body.getBytes(Charsets.UTF_8);
            connection.setDoOutput(true);
            // Must be set before getOutputStream, and exactly this many bytes must then be
            // written.
            connection.setFixedLengthStreamingMode(bytes.length);
            // Opening the output stream connects, so request properties can no longer be changed
            // afterwards.
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    public static boolean isHttpSuccessful(int statusCode) {
        // Only 2xx counts; for example, 204 gives true and 304 gives false.
        return statusCode >= 200 && statusCode < 300;
    }

    private static String appendQuery(String url, List<NameValuePair> parameters) throws UnsupportedEncodingException {
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }
        final StringBuilder builder = new StringBuilder(url);
        // An existing query is continued with '&'. For example, "a?x=1" with (y, "b c") becomes
        // "a?x=1&y=b+c".
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (NameValuePair parameter : parameters) {
            builder.append(separator)
                    .append(URLEncoder.encode(parameter.getName(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(Strings.nullToEmpty(parameter.getValue()), "UTF-8"));
            separator = '&';
        }
        return builder.toString();
    }
}
