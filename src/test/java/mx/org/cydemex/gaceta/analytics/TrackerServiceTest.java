/*
 * Checks the usage events OmnitureTracker records. These cover download start and completion with
 * folio id and purchase type, and folio, article and overlay views while reading. They also cover
 * overlay start and stop around moving to the next article, subscriber downloads, the opt-in
 * prompt switching tracking off and on, and app start and close across a configuration change.
 * events and only filter the recorded list by type, and open runs the view-folio operation and
 * builds the reading screen from the intent it starts.
 */
package mx.org.cydemex.gaceta.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.content.overlays.IOverlayView;
import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.PreferencesService;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Usage events of the library's jobs and of the reading screen, as the app records them. */
public class TrackerServiceTest extends AppTestCase {

	/**
	 * An event carries a set of types, so one event can be returned for several types; order
	 * follows the recorded list.
	 */
	private static List<TrackEvent> events(TrackEventType type) {
		List<TrackEvent> found = new ArrayList<TrackEvent>();
		for (TrackEvent event : get(OmnitureTracker.class).getTrackedEvents()) {
			if (event.eventTypes.contains(type)) {
				found.add(event);
			}
		}
		return found;
	}

	/**
	 * Fails unless exactly one event has the type, and the message lists what was found, for
	 * example "FOLIO_VIEW events: []" when none was recorded.
	 */
	private static TrackEvent only(TrackEventType type) {
		List<TrackEvent> found = events(type);
		assertEquals(type + " events: " + found, 1, found.size());
		return found.get(0);
	}

	/**
	 * Waits for the operation to end, then fails with its throwable as the message unless it
	 * completed.
	 */
	private static void finish(final Operation<?> op) throws Exception {
		awaitEnd(op);
		assertEquals(String.valueOf(op.getThrowable()), OperationState.COMPLETED, op.getState());
	}

	/** Opens the folio as the cover's view button does, and shows the reading screen it starts. */
	private static ActivityController<FolioActivity> open(Folio folio) throws Exception {
		get(OperationFactory.class).createViewFolio(null, folio).start(get(BackgroundExecutor.class));
		// The intent is taken from the started-activity queue and used to build and set up the
		// reading screen.
		Intent started = nextStartedActivity("the reading screen");
		assertEquals(FolioActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FolioActivity.class, started).setup();
	}

	@Test
	public void downloadAndReadingAreRecordedWithTheIds() throws Exception {
		final Folio folio = downloadFromLibrary("sample1");
		// Exactly one start and one completion event are recorded for the download.
		TrackEvent start = only(TrackEventType.FOLIO_DOWNLOAD_START);
		TrackEvent complete = only(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
		assertEquals(folio.getId(), start.folioId);
		assertEquals(folio.getId(), complete.folioId);
		assertEquals(PurchaseType.FREE, start.purchaseType);
		// The type stored on the folio at the start is the one reported at the end.
		assertEquals(PurchaseType.FREE, complete.purchaseType);
		// Only the completion event is checked for a network type.
		assertNotNull(complete.networkType);

		// Opening records one folio view and one article view, for the first article.
		FolioActivity reader = open(folio).get();
		assertEquals(folio.getId(), only(TrackEventType.FOLIO_VIEW).folioId);
		final List<Article> articles = folio.getArticles();
		TrackEvent first = only(TrackEventType.FOLIO_ARTICLE_VIEW);
		assertEquals(articles.get(0).getId(), first.articleId);
		assertEquals(folio.getId(), first.folioId);

		// The reader taps the "next" button, whose action ends by opening the next article.
		final View decor = reader.getWindow().getDecorView();
		// The next button is polled for because it may not exist yet when the reader is set up.
		waitFor("the next button", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return overlay(decor, "next") != null;
			}
		}, 10000);
		overlay(decor, "next").performClick();
		waitFor("the second article's view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events(TrackEventType.FOLIO_ARTICLE_VIEW).size() == 2;
			}
		}, 10000);
		TrackEvent second = events(TrackEventType.FOLIO_ARTICLE_VIEW).get(1);
		assertEquals(articles.get(1).getId(), second.articleId);
		assertEquals(folio.getId(), second.folioId);
		// stackIndex is the article's position: 1 for the second article, matching
		// articles.get(1).
		assertEquals(1, second.stackIndex);

		// The button started in the first article is stopped on leaving it, before the next view.
		List<TrackEvent> all = get(OmnitureTracker.class).getTrackedEvents();
		// The first overlay start is the next button's. The indexes in the full list then prove
		// the order start, stop, second article view.
		TrackEvent started = events(TrackEventType.FOLIO_OVERLAY_START).get(0);
		TrackEvent stopped = only(TrackEventType.FOLIO_OVERLAY_STOP);
		assertEquals("next", started.overlayName);
		assertEquals(OverlayType.BUTTON, started.overlayType);
		assertEquals(EngagementType.USER_INITIATED, started.engagementType);
		assertEquals(0, started.stackIndex);
		assertEquals(folio.getId(), started.folioId);
		assertEquals("next", stopped.overlayName);
		assertEquals(OverlayType.BUTTON, stopped.overlayType);
		assertTrue(all.indexOf(started) < all.indexOf(stopped));
		assertTrue(all.indexOf(stopped) < all.indexOf(second));
	}

	/**
	 * Depth-first search that returns the first view, the root included, that is an overlay view
	 * with that id, or null.
	 */
	private static View overlay(View view, String id) {
		if (view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = overlay(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The views of the overlay with that name. */
	private static List<TrackEvent> views(String name) {
		// Compares with name.equals, so events whose overlay name is null are skipped.
		List<TrackEvent> found = new ArrayList<TrackEvent>();
		for (TrackEvent event : events(TrackEventType.FOLIO_OVERLAY_VIEW)) {
			if (name.equals(event.overlayName)) {
				found.add(event);
			}
		}
		return found;
	}

	@Test
	public void turningToAPageRecordsTheViewOfItsOverlays() throws Exception {
		final Folio folio = downloadFromLibrary("sample1");
		final View decor = open(folio).get().getWindow().getDecorView();
		waitFor("the first article's content", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the article manifest and the next overlay must exist before the check that
				// the button has no view yet means anything.
				return folio.getArticles().get(0).isArticleManifestLoaded() && overlay(decor, "next") != null;
			}
		}, 10000);
		// The "next" button is on the first article's second page, not yet in view.
		assertTrue(views("next").isEmpty());

		// A link to that page turns to it, as a swipe does.
		get(NavigationController.class).handleNavToUri(Uri.parse("navto://a1#1"));
		// Turning to the page records exactly one view of the button: stackIndex 0 is the first
		// article, and screenIndex 1 is the page named by #1 in the link.
		waitFor("the next button's view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !views("next").isEmpty();
			}
		}, 10000);
		assertEquals(1, views("next").size());
		TrackEvent view = views("next").get(0);
		assertEquals(OverlayType.BUTTON, view.overlayType);
		assertEquals(0, view.stackIndex);
		assertEquals(1, view.screenIndex);
	}

	@Test
	public void subscriberDownloadIsReportedAsSubscription() throws Exception {
		LibraryModel library = get(LibraryModel.class);
		// update and then signIn with the subscriber's credentials each run to completion, so the
		// download starts signed in.
		finish(library.update());
		finish(library.signIn("suscriptor@gaceta.mx", "suscripcion"));
		Folio folio = downloadFromLibrary("sample2");
		for (TrackEvent event : new TrackEvent[] {
				only(TrackEventType.FOLIO_DOWNLOAD_START), only(TrackEventType.FOLIO_DOWNLOAD_COMPLETE) }) {
			// Both download events report SUBSCRIPTION and the subscriber id stored on the folio.
			assertEquals("sample2", event.folioId);
			assertEquals(PurchaseType.SUBSCRIPTION, event.purchaseType);
			assertEquals(folio.getSubscriberId(), event.subscriberId);
		}
	}

	/**
	 * Shows the opt-in prompt and clicks the given button. It then idles the main looper so the
	 * work queued by the click runs before the dialog is checked as gone.
	 */
	private static void answerPrompt(LibraryActivity activity, int button) {
		get(TrackerServiceUtils.class).showEnableUsageTrackerPrompt(activity);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
	}

	@Test
	public void promptAnswerIsStoredAndSwitchesTracking() throws Exception {
		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		PreferencesService preferences = get(PreferencesService.class);
		TrackerService tracker = get(TrackerService.class);
		// Never answered, and the settings do not ask first: tracking is on.
		assertNull(preferences.getBoolean(R.string.usage_tracking_prefkey));
		assertTrue(tracker.getTrackerEnabled());
		// Records every value the enabled signal dispatches, in order.
		final List<Boolean> dispatched = new ArrayList<Boolean>();
		Signal.Handler<Boolean> onChange = new Signal.Handler<Boolean>() {
			@Override
			public void onDispatch(Boolean enabled) {
				dispatched.add(enabled);
			}
		};
		tracker.getTrackerEnabledSignal().add(onChange);

		// Declining stores FALSE, turns tracking off and dispatches false once.
		answerPrompt(library.get(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Boolean.FALSE, preferences.getBoolean(R.string.usage_tracking_prefkey));
		assertFalse(tracker.getTrackerEnabled());
		assertEquals(1, dispatched.size());
		assertFalse(dispatched.get(0));

		// Opted out: neither the download nor the reading is recorded.
		int before = get(OmnitureTracker.class).getTrackedEvents().size();
		ActivityController<FolioActivity> reader = open(downloadFromLibrary("sample1"));
		// Downloading and opening a folio while opted out leaves the recorded count unchanged.
		assertEquals(before, get(OmnitureTracker.class).getTrackedEvents().size());

		// Accepting stores TRUE and dispatches a second value, true.
		answerPrompt(library.get(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Boolean.TRUE, preferences.getBoolean(R.string.usage_tracking_prefkey));
		assertTrue(tracker.getTrackerEnabled());
		assertEquals(2, dispatched.size());
		assertTrue(dispatched.get(1));
		// The handler is removed before the screens are torn down.
		tracker.getTrackerEnabledSignal().remove(onChange);
		// Opted in again: closing the app is recorded.
		reader.pause().stop().destroy();
		// Destroying the library screen after the reader records exactly one APP_CLOSE.
		library.pause().stop().destroy();
		only(TrackEventType.APP_CLOSE);
	}

	@Test
	public void appStartAndCloseSkipConfigurationChanges() throws Exception {
		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		only(TrackEventType.APP_START);
		// recreate rebuilds the activity as a configuration change does; it must add no APP_START
		// and record no APP_CLOSE. Only the final destroy closes the app.
		library.recreate();
		only(TrackEventType.APP_START);
		assertTrue(events(TrackEventType.APP_CLOSE).isEmpty());
		library.pause().stop().destroy();
		only(TrackEventType.APP_CLOSE);
	}
}
