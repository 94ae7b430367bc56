/*
 * Starts a JDK HttpServer on a free port of 127.0.0.1. Its one handler records three strings per
 * request: the method with raw path and query, then Accept and Content-Type, then the body read as
 * UTF-8. It answers 404 for paths ending in "missing" and 200 otherwise. The test checks two
 * connections from HttpUtils.createConnection against those records. One is a POST with
 * parameters, a header, a body and a content type; the other is a GET whose parameters join an
 * existing query. The server stops in the finally block.
 */
package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/** HttpUtils sends what its callers build: query parameters, method, headers, content type and body. */
public class HttpUtilsTest extends AppTestCase {

	@Test
	public void requestCarriesParametersHeadersAndBody() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// Port 0 lets the system pick a free port, read back for the root URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "?"
						+ exchange.getRequestURI().getRawQuery());
				seen.add(exchange.getRequestHeaders().getFirst("Accept") + "|"
						+ exchange.getRequestHeaders().getFirst("Content-Type"));
				seen.add(new String(ByteStreams.toByteArray(exchange.getRequestBody()), "UTF-8"));
				// A length of -1 sends no response body.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			HttpUtils http = get(HttpUtils.class);
			// As DirectEntitlementService signs in (version 2): POST of XML with parameters and headers.
			List<NameValuePair> parameters = Arrays.<NameValuePair>asList(
					new BasicNameValuePair("emailAddress", "año@x.mx"), new BasicNameValuePair("password", "a&b c"));
			List<Header> headers = Arrays.<Header>asList(new BasicHeader("Accept", "application/xml"));
			HttpURLConnection post = http.createConnection(root + "/SignInWithCredentials", parameters,
					"<credentials>ñ</credentials>", headers, "application/xml", "POST", 0);
			assertTrue(HttpUtils.isHttpSuccessful(post.getResponseCode()));
			post.disconnect();
			// Parameters are form-encoded in UTF-8: ñ becomes %C3%B1, @ becomes %40, & becomes %26
			// and a space becomes +.
			assertEquals("POST /SignInWithCredentials?emailAddress=a%C3%B1o%40x.mx&password=a%26b+c", seen.get(0));
			assertEquals("application/xml|application/xml", seen.get(1));
			// The body round-trips through UTF-8 unchanged.
			assertEquals("<credentials>ñ</credentials>", seen.get(2));

			// As ConfigService asks: a GET left unconnected, so the caller can add properties.
			HttpURLConnection get = http.createConnection(root + "/1/missing?x=1",
					Arrays.<NameValuePair>asList(new BasicNameValuePair("role", "viewer")));
			// The connection is not yet connected, so a property can still be set; getResponseCode
			// then connects.
			get.setRequestProperty("Accept", "text/xml");
			assertFalse(HttpUtils.isHttpSuccessful(get.getResponseCode()));
			get.disconnect();
			// The parameters are appended after the URL's own query with &.
			assertEquals("GET /1/missing?x=1&role=viewer", seen.get(3));
			// The GET sends no Content-Type, so getFirst gives null, which the concatenation
			// writes as "null".
			assertEquals("text/xml|null", seen.get(4));
			// An empty URL gives no connection.
			assertNull(http.createConnection("", null));
		} finally {
			server.stop(0);
		}
	}
}
