/*
 * Hands one http URI to ExternalIntentHandler twice. With no activity able to view it, the call
 * returns false and starts nothing. After a ResolveInfo for ACTION_VIEW of that URI is added to
 * Robolectric's package manager, both checks return true. The started intent must then carry the
 * view action, the URI and FLAG_ACTIVITY_NEW_TASK.
 */
package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;

/** A link is handed to another app only when one can view it. */
public class ExternalIntentHandlerTest extends AppTestCase {

	@Test
	public void linkOpensInAnotherAppOnlyWhenOneCanViewIt() {
		ExternalIntentHandler handler = get(ExternalIntentHandler.class);
		Uri uri = Uri.parse("http://example.org/page");
		assertFalse(handler.handleUriWithAnalytics(uri, "overlay1", OverlayType.WEBVIEW));
		// Null means no activity was started.
		assertNull(shadowOf(app()).getNextStartedActivity());

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		// Registered for exactly this intent, a view of this URI, so that intent now resolves.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), browser);
		assertTrue(handler.canHandleUri(uri));
		assertTrue(handler.handleUriWithAnalytics(uri, "overlay1", OverlayType.WEBVIEW));
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getData());
		// The start is seen on the application's shadow, and a start outside an activity needs a
		// new task.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
