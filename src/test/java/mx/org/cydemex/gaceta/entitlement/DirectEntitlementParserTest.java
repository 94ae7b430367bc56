/*
 * Checks the direct-entitlement parser on sign-in replies given as UTF-8 XML text, and on the
 * credentials XML it builds for a request.
 */
package mx.org.cydemex.gaceta.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectEntitlementParserTest {

	/**
	 * JUnit makes a new test instance per method, so each test gets its own parser.
	 */
	private final DirectEntitlementParser _parser = new DirectEntitlementParser();

	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void signInReplyWithTokenGivesTheToken() throws Exception {
		// An empty errorCode attribute next to an authToken element still yields code 200 and the
		// token.
		DirectEntitlementResponse response = _parser.parseSignInResponse(xml(
				"<result httpResponseCode=\"200\" errorCode=\"\">\n  <authToken>TOKEN-1</authToken>\n</result>"));

		assertEquals(200, response.httpResponseCode);
		assertEquals("TOKEN-1", response.token);
	}

	@Test
	public void signInReplyWithErrorCodeGivesNoToken() throws Exception {
		// A reply with no authToken element leaves token null.
		DirectEntitlementResponse response = _parser.parseSignInResponse(xml(
				"<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>"));

		assertEquals(401, response.httpResponseCode);
		assertEquals("InvalidCredentials", response.errorCode);
		assertNull(response.token);
	}

	@Test(expected = DirectEntitlementParserException.class)
	public void replyWithoutResponseCodeIsRefused() throws Exception {
		// The httpResponseCode attribute is required; without it parsing fails even though a token
		// is present.
		_parser.parseSignInResponse(xml("<result errorCode=\"\"><authToken>T</authToken></result>"));
	}

	@Test
	public void credentialsPayloadEscapesTheValues() throws Exception {
		// Both "<" and "&" come out as XML entities, in the email and in the password.
		assertEquals("<credentials><emailAddress>a&lt;b@x.mx</emailAddress><password>p&amp;q</password></credentials>",
				_parser.createCredentialsPayload("a<b@x.mx", "p&q"));
	}
}
