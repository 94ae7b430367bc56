/*
 * Drives the HTML library bridge from the page's side. openHtmlLibrary waits for the start-up
 * refresh, mounts the fragment, takes the JsApiMediator the view registered and plays the page's
 * handshake into it. send wraps one action as a LibraryAPIActions event, and waitFor pumps the
 * main looper while collecting the javascript URLs the view loads, so tests can assert on what
 * reached the page.
 */
package mx.org.cydemex.gaceta.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.HtmlLibraryFragment;
import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.WebViewActivity;
import mx.org.cydemex.gaceta.jsapi.JsApiMediator;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationManager;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.library.settings.SettingsActivity;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The HTML library bridge as a publisher's page drives it. No page ships, so the test puts the
 * HtmlLibraryFragment (shown when assets/library/index.html exists) into LibraryActivity and speaks
 * for the page through the interface the view exposes.
 */
public class HtmlLibraryViewTest extends AppTestCase {

	private LibraryActivity _activity;
	private HtmlLibraryView _view;
	private JsApiMediator _mediator;
	/**
	 * Every URL the view loaded while waitFor ran, in order; the shadow only exposes the last
	 * loaded URL, so updates pushed to the page are kept here.
	 */
	private final List<String> _sent = new ArrayList<String>();

	private void openHtmlLibrary() throws Exception {
		_activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final LibraryModel model = get(LibraryModel.class);
		// Both stub folios must be in the model and no state-changing operation may remain, so the
		// fragment starts from a settled library.
		waitFor("the start-up refresh", () -> model.getFolios().size() == 2 && model.getCurrentStateChangingOperation() == null, 30000);
		HtmlLibraryFragment fragment = new HtmlLibraryFragment();
		_activity.getFragmentManager().beginTransaction().replace(2131099663, fragment, "libraryFragmentTag").commitNow();
		_view = (HtmlLibraryView) fragment.getView();
		assertEquals("file:///android_asset/library/index.html", shadowOf(_view).getLastLoadedUrl());
		_mediator = (JsApiMediator) shadowOf(_view).getJavascriptInterface(HtmlLibraryView.JS_INTERFACE_NAME);
		// The page's half of the handshake: it names where the bridge lives on the window object
		// and announces the library API, after which the view sends its _initialize call to
		// window.libraryBridge.
		_mediator.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.libraryBridge\"}},"
				+ "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"library\"}}]");
	}

	private void send(String destination, String action, String data) {
		// Built by concatenation, so data must already be a JSON value (an object literal in these
		// tests) and action and destination must contain no quotes.
		_mediator.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"" + action
				+ "\",\"destination\":\"" + destination + "\",\"data\":" + data + "}]}}");
	}

	/** Runs the main looper task by task until the condition holds, keeping every URL sent to the page. */
	private void waitFor(String what, Callable<Boolean> condition) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		// Has a fixed 30-second limit and steps tasks one at a time, so a URL loaded by one task
		// is seen before a later task replaces it.
		while (!condition.call()) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				String url = shadowOf(_view).getLastLoadedUrl();
				// Appends the last loaded URL only when it is not the same String object as the
				// last entry kept, so a URL that did not change is not stored again.
				if (_sent.isEmpty() || url != _sent.get(_sent.size() - 1)) {
					_sent.add(url);
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			// Sleeps between polls because background threads, not only the looper, may be what
			// makes the condition true.
			Thread.sleep(20);
		}
	}

	@Test
	public void bridgeInitializesThePageAndOpensSignIn() throws Exception {
		openHtmlLibrary();
		// idle() runs every queued task, including the view's reply to LibraryAPIReady.
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(_view).getLastLoadedUrl();
		String prefix = "javascript:window.libraryBridge.input(";
		// The initialize call carries a JSON array with one update per service path, in the order
		// checked below; the call's wrapper is stripped before parsing.
		assertTrue(url, url.startsWith(prefix) && url.endsWith(",'_initialize')"));
		JSONArray init = new JSONArray(url.substring(prefix.length(), url.length() - ",'_initialize')".length()));
		StringBuilder paths = new StringBuilder();
		for (int i = 0; i < init.length(); i++) {
			paths.append(init.getJSONObject(i).getString("path")).append(' ');
		}
		assertEquals("authenticationService libraryService transactionService dialogService deviceService "
				+ "configurationService analyticsService settingsService ", paths.toString());
		assertEquals(false, init.getJSONObject(0).getJSONObject("update").getBoolean("isUserAuthenticated"));
		JSONArray folios = init.getJSONObject(1).getJSONObject("update").getJSONArray("folioMap");
		assertEquals(2, folios.length());
		assertTrue(folios.toString(), folios.toString().contains("\"id\":\"sample1\""));

		send("authenticationService", "call", "{\"method\":\"displaySignIn\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(_activity.getFragmentManager().findFragmentByTag("authDialog"));

		send("settingsService", "call", "{\"method\":\"displaySettingsDialog\"}");
		// getNextStartedActivity consumes the queued intent, so the one read next is the
		// dialogService one.
		assertEquals(SettingsActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		// A page's dialog opens in WebViewActivity, which shows the URL.
		send("dialogService", "call", "{\"method\":\"open\",\"url\":\"http://127.0.0.1:18080/\"}");
		Intent dialog = shadowOf(_activity).getNextStartedActivity();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, dialog).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1:18080/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void transactionsRunUnderThePagesIds() throws Exception {
		openHtmlLibrary();
		final Folio folio = get(LibraryModel.class).getFolios().get("sample1");
		final OperationManager manager = get(OperationManager.class);
		// The page chooses the operation id; the manager stores the download under it, and cancel
		// and the later updates use that same id.
		send("transactionService", "add", "{\"id\":\"page-1\",\"type\":\"FolioDownload\",\"folioId\":\"sample1\"}");
		Operation<?> cancelled = manager.getCurrentOperations().get("page-1");
		send("transactionService", "call", "{\"method\":\"cancel\",\"id\":\"page-1\"}");
		// Cancellation finishes on background threads, so this looper-pumping wait is needed
		// before checking state and the URLs sent.
		waitFor("the cancel", () -> cancelled.getState() == OperationState.CANCELLED);
		assertTrue(!folio.isInstalled());
		// The exact _update pushed when an operation leaves the transaction map; earlier entries
		// in _sent should hold its add and its CANCELLED state.
		final String removal = "javascript:window.libraryBridge.input([{\"remove\":[\"page-1\"],"
				+ "\"path\":\"transactionService.transactionMap\"}],'_update')";
		waitFor("the removal sent to the page", () -> _sent.contains(removal));
		assertTrue(_sent.toString(), _sent.toString().contains("{\"add\":[{\"id\":\"page-1\",\"type\":\"FolioDownload\""));
		assertTrue(_sent.toString(), _sent.toString().contains("{\"id\":\"page-1\",\"type\":\"FolioDownload\",\"state\":\"CANCELLED\""));

		send("transactionService", "add", "{\"id\":\"page-2\",\"type\":\"FolioDownload\",\"folioId\":\"sample1\"}");
		Operation<?> download = manager.getCurrentOperations().get("page-2");
		send("transactionService", "call", "{\"method\":\"pause\",\"id\":\"page-2\"}");
		waitFor("the pause", () -> download.getState() == OperationState.PAUSED);
		send("transactionService", "call", "{\"method\":\"resume\",\"id\":\"page-2\"}");
		// Pause and resume are addressed by the page's id; after resuming, the download runs to
		// completion and the folio becomes viewable.
		waitFor("the download", () -> download.getState() == OperationState.COMPLETED);
		assertTrue(folio.isViewable());
	}

	@Test
	public void subscribeAsksTheStoreUnderThePagesIdAndTheUnpaidStoreRefuses() throws Exception {
		openHtmlLibrary();
		send("transactionService", "add", "{\"id\":\"page-3\",\"type\":\"Subscribe\","
				+ "\"productId\":\"mx.org.cydemex.gaceta.subscription\"}");
		// The Subscribe transaction reports COMPLETED to the page even though the stub store
		// grants nothing; the model is left with no subscription.
		waitFor("the end sent to the page", () -> _sent.toString().contains("{\"id\":\"page-3\",\"type\":\"Subscribe\",\"state\":\"COMPLETED\""));
		assertTrue(_sent.toString(), _sent.toString().contains("{\"add\":[{\"id\":\"page-3\",\"type\":\"Subscribe\""));
		assertFalse(get(LibraryModel.class).isCurrentlySubscribed());
		assertTrue(get(LibraryModel.class).getSubscriptions().isEmpty());
	}
}
