/*
 * Sends a viewer article error event through LoggingService's builder, then polls the server's
 * logged events until one carries the test's issue id. It then checks the event's JSON fields and
 * that its uuid equals DeviceUtils' device id.
 */
package mx.org.cydemex.gaceta.logging;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.Test;

/** A client event, built as ArticleParse builds it, is posted to the logging service of the settings. */
public class LoggingServiceTest extends AppTestCase {

	/**
	 * Parses each logged event body and returns the first whose issueId equals the argument, or
	 * null if none does. optString gives an empty string for a missing key, so events without an
	 * issueId never match.
	 */
	private static JSONObject loggedEventOf(String issueId) throws Exception {
		for (String event : server().getLoggedEvents()) {
			JSONObject json = new JSONObject(event);
			if (issueId.equals(json.optString("issueId"))) {
				return json;
			}
		}
		return null;
	}

	@Test
	public void eventIsPostedToTheServer() throws Exception {
		get(LoggingService.class).createLogBuilder()
				.setIssueId("logged-issue")
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
				.setArticleId("a1")
				.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
				.send();
		// The post may arrive after send returns, so the test polls for up to 10 seconds.
		waitFor("the logged event", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return loggedEventOf("logged-issue") != null;
			}
		}, 10000);
		// The event is looked up again because the polling callable drops what it found.
		JSONObject event = loggedEventOf("logged-issue");
		assertEquals("VIEWER_ARTICLE_ERROR", event.getString("clientEvent"));
		assertEquals("XML_PARSE", event.getString("clientEventErrorType"));
		assertEquals("CANNOT_LOAD_ARTICLE", event.getString("clientEventUnderlyingReason"));
		assertEquals("a1", event.getString("articleId"));
		assertEquals(get(DeviceUtils.class).getDeviceId(), event.getString("uuid"));
	}
}
