/*
 * Drives an HtmlAssetView through Robolectric's ShadowWebView. The view starts invisible with the
 * bridge and reading API interfaces registered. loadContent shows it and loads the URL. Calling
 * the WebViewClient's onPageStarted and onPageFinished by hand injects the bridge scripts and
 * moves the ready state from READY_TO_DISPLAY to FULLY_READY, and unloadContent loads about:blank
 * and hides the view. The second test checks that a page whose reading API received its startup
 * events is still garbage collected once nothing holds it.
 */
package mx.org.cydemex.gaceta.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

import mx.org.cydemex.gaceta.content.HtmlAssetView;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle.ReadyState;
import mx.org.cydemex.gaceta.foliomodel.HtmlAsset;
import mx.org.cydemex.gaceta.jsapi.ReadingApiMediator;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** An article's web page: hidden until loaded, bridge scripts injected, ready once the page finished. */
public class DpsAbstractWebViewTest extends AppTestCase {

	@Test
	public void pageLoadsWithTheBridgeAndBecomesReady() {
		// The shadow records the loaded URL instead of fetching it, so this address is only
		// compared.
		String url = "http://127.0.0.1:18080/content/folios/sample1/a2/web/index.html";
		HtmlAssetView view = new HtmlAssetView(app(), new HtmlAsset(Uri.parse(url), null),
				LoadPriority.ContentType.TILE_FOREGROUND, null, true, get(SignalFactory.class),
				get(ActivityLifecycleService.class));
		ShadowWebView shadow = shadowOf(view);
		assertEquals(View.INVISIBLE, view.getVisibility());
		// Both interfaces are attached at construction, before any content is loaded.
		assertTrue(shadow.getJavascriptInterface(DpsAbstractWebView.JS_BRIDGE_NAME) instanceof DpsWebViewJavascriptInterface);
		assertTrue(shadow.getJavascriptInterface(DpsAbstractWebView.READING_API_NAME) instanceof ReadingApiMediator);

		assertTrue(view.loadContent());
		// A second load while the content is already loaded returns false.
		assertFalse(view.loadContent());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(url, shadow.getLastLoadedUrl());
		assertEquals(ReadyState.READY_TO_DISPLAY, view.getLifecycleDelegate().getReadyState());

		// The shadow runs no page, so the client callbacks are invoked directly;
		// getLastEvaluatedJavascript shows the script the view injected at each step.
		shadow.getWebViewClient().onPageStarted(view, url, null);
		assertTrue(shadow.getLastEvaluatedJavascript().contains("window.dpsViewer = {"));
		shadow.getWebViewClient().onPageFinished(view, url);
		assertTrue(shadow.getLastEvaluatedJavascript().contains("dpsWebViewBridge.openInNewWindow"));
		// Only onPageFinished moves the state past READY_TO_DISPLAY.
		assertEquals(ReadyState.FULLY_READY, view.getLifecycleDelegate().getReadyState());

		view.unloadContent();
		assertEquals("about:blank", shadow.getLastLoadedUrl());
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void aDroppedPageThatUsedTheReadingApiCanBeCollected() throws Exception {
		// Once readingPage returns, the view is reachable only through this weak reference.
		final WeakReference<HtmlAssetView> dropped = new WeakReference<HtmlAssetView>(readingPage());
		// System.gc is only a request, so it is repeated inside the poll until the reference
		// clears or the limit passes.
		waitFor("the dropped page to be collected", () -> {
			System.gc();
			return dropped.get() == null;
		}, 10000);
	}

	/** A trusted page whose script has activated the reading API's services. */
	private static HtmlAssetView readingPage() {
		HtmlAssetView view = new HtmlAssetView(app(), new HtmlAsset(Uri.parse("http://127.0.0.1:18080/"), null),
				LoadPriority.ContentType.TILE_FOREGROUND, null, true, get(SignalFactory.class),
				get(ActivityLifecycleService.class));
		((ReadingApiMediator) shadowOf(view).getJavascriptInterface(DpsAbstractWebView.READING_API_NAME)).out(
				"[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.readingBridge\"}},"
				+ "{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"1.1\",\"id\":\"reading\"}}]");
		// The mediator's reaction to the events is posted to the main looper; idle() runs it.
		shadowOf(Looper.getMainLooper()).idle();
		// The startup events lead the view to load a script URL ending in ",'_initialize')", which
		// the shadow keeps as the last loaded URL.
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith(",'_initialize')"));
		return view;
	}
}
