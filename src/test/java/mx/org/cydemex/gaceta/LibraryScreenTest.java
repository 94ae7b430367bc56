/*
 * Drives LibraryActivity against the sample server. A free issue is downloaded through the
 * metered-network warning, paused, resumed and opened in the reader. The covers are checked for
 * order and search filtering, the sign-in dialog is exercised, a destroyed screen must leave no
 * grid handler on the model, and the in-app browser loads its URL extra. collect, cover and action
 * find views by walking the window's tree. The two handler fields chain: one attaches to each new
 * download, and the other pauses that download once bytes arrive.
 */
package mx.org.cydemex.gaceta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.library.CoverGridView;
import mx.org.cydemex.gaceta.library.CoverView;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.FolioDownload;
import mx.org.cydemex.gaceta.library.operation.FolioDownloadProgress;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.OperationManager;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The native library as LibraryActivity shows it, and the in-app browser. */
public class LibraryScreenTest extends AppTestCase {

	/**
	 * Depth-first walk that adds every view of the given type, the root included, in tree order.
	 */
	static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/**
	 * Returns the first visible cover whose number label reads exactly the given text, or null.
	 * Hidden covers, such as those filtered out by a search, are skipped.
	 */
	private static CoverView cover(LibraryActivity activity, String number) {
		List<View> covers = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), CoverView.class, covers);
		for (View cover : covers) {
			if (cover.getVisibility() == View.VISIBLE
					&& number.equals(((TextView) cover.findViewById(R.id.cover_number)).getText().toString())) {
				return (CoverView) cover;
			}
		}
		return null;
	}

	/**
	 * Waits, with a limit of 30000, for the named cover's action button to be shown with exactly
	 * that label, then looks the cover up again and returns the button. For example,
	 * action(activity, "Sample 2", "Buy $0.99") holds only once the paid issue's price is shown.
	 */
	private static Button action(final LibraryActivity activity, final String title, final String text) throws Exception {
		waitFor(text + " on " + title, () -> {
			CoverView cover = cover(activity, title);
			Button button = cover == null ? null : (Button) cover.findViewById(R.id.cover_action_button);
			return button != null && button.isShown() && text.equals(button.getText().toString());
		}, 30000);
		return (Button) cover(activity, title).findViewById(R.id.cover_action_button);
	}

	// Signals hold handlers weakly, so they are kept in fields.
	private final Signal.Handler<Operation<FolioDownloadProgress>> _pauseAtFirstBytes = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> download) {
			// The handler removes itself before pausing, so the download is paused only once, at
			// its first progress report with bytes; after Resume it runs to the end.
			if (download.getProgress().getBytesDownloaded() > 0) {
				download.getProgressSignal().remove(this);
				download.pause();
			}
		}
	};

	private final Signal.Handler<List<Operation<?>>> _pauseNewDownloads = new Signal.Handler<List<Operation<?>>>() {
		@Override
		public void onDispatch(List<Operation<?>> added) {
			// Each batch of operations added to the manager is scanned, and only folio downloads
			// get the pausing handler.
			for (Operation<?> op : added) {
				if (op instanceof FolioDownload) {
					((FolioDownload) op).getProgressSignal().add(_pauseAtFirstBytes);
				}
			}
		}
	};

	@Test
	public void downloadingAFreeIssueEndsWithViewWhichOpensIt() throws Exception {
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// The paid issue's price label shows that both samples are listed before the free one is
		// touched.
		assertNotNull(action(activity, "Sample 2", "Buy $0.99"));
		waitFor("the cover previews", () -> ((ImageView) cover(activity, "Sample 1").findViewById(R.id.cover_image)).getDrawable() != null, 20000);
		get(OperationManager.class).getCurrentOperations().getAddSignal().add(_pauseNewDownloads);
		// The add handler registered just above must be in place before this click, or the new
		// download would not be seen and never paused.
		action(activity, "Sample 1", "Download").performClick();

		// The download waits for the reader's answer to the metered-network warning.
		waitFor("the metered warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		assertEquals(activity.getString(R.string.metered_warn_download),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Paused at its first bytes, the cover shows its progress, Cancel and Resume.
		final CoverView cover = cover(activity, "Sample 1");
		final Button resume = (Button) cover.findViewById(R.id.cover_pause_resume_button);
		// Resume appears only after the pausing handler has fired, that is, after some bytes
		// arrived.
		waitFor("Resume", () -> resume.isShown() && "Resume".equals(resume.getText().toString()), 20000);
		assertEquals(View.VISIBLE, cover.findViewById(R.id.cover_progress).getVisibility());
		assertEquals(View.VISIBLE, cover.findViewById(R.id.cover_cancel_button).getVisibility());
		// With the pausing handler already removed, the resumed download finishes and the action
		// turns to View.
		resume.performClick();
		action(activity, "Sample 1", "View").performClick();
		assertEquals(View.VISIBLE, cover(activity, "Sample 1").findViewById(R.id.cover_archive_button).getVisibility());
		// Clicking View starts FolioActivity and makes sample1 the current folio of
		// FolioViewModel.
		waitFor("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		assertEquals(FolioActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("sample1", get(FolioViewModel.class).getCurrentFolio().getId());
	}

	@Test
	public void coversAreSortedNewestFirstAndFollowTheSearch() throws Exception {
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// Waiting for Sample 1's Download label ensures the covers exist before they are read; the
		// returned button is not used.
		action(activity, "Sample 1", "Download");
		List<View> covers = new ArrayList<View>();
		collect(activity.findViewById(2131099663), CoverView.class, covers);
		List<String> shown = new ArrayList<String>();
		for (View cover : covers) {
			if (cover.getVisibility() == View.VISIBLE) {
				shown.add(((TextView) cover.findViewById(R.id.cover_number)).getText().toString());
			}
		}
		assertEquals("[Sample 2, Sample 1]", shown.toString());

		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_library_search).getActionView();
		// Passing false sets the query without submitting it. The query is spelled without the
		// label's space, yet it still hides Sample 2's cover and keeps Sample 1.
		search.setQuery("sample1", false);
		waitFor("the search", () -> cover(activity, "Sample 2") == null && cover(activity, "Sample 1") != null, 10000);
	}

	@Test
	public void signInDialogRefusesAnEmptyPasswordThenSignsIn() throws Exception {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// From the menu, while the start-up refresh may still run (the sign-in then waits for it).
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_library_sign_in));
		// The sign-in dialog is a DialogFragment found by its tag authDialog; its fields are read
		// from the dialog window's decor view.
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
		View dialog = fragment.getDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.log_in_activity_email_address_field)).setText("lector@gaceta.mx");
		// With an email but no password, the click only shows the need_password error, and the
		// model stays signed out.
		dialog.findViewById(R.id.signInButton).performClick();
		assertEquals(activity.getString(R.string.need_password),
				((TextView) dialog.findViewById(R.id.log_in_activity_error_label)).getText().toString());
		final LibraryModel model = get(LibraryModel.class);
		assertTrue(!model.isSignedIn());

		((EditText) dialog.findViewById(R.id.log_in_activity_password_field)).setText("lectura");
		dialog.findViewById(R.id.signInButton).performClick();
		// With a password the sign-in completes later, so the test waits for it; the error label
		// is then empty.
		waitFor("the sign-in", () -> model.isSignedIn(), 30000);
		assertEquals("", ((TextView) dialog.findViewById(R.id.log_in_activity_error_label)).getText().toString());

		// Signing out from the menu also completes later, so the test waits for isSignedIn to turn
		// false.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_library_sign_out));
		waitFor("the sign-out", () -> !model.isSignedIn(), 30000);
	}

	@Test
	public void aDestroyedLibraryScreenLeavesNoGridHandlerOnTheModel() throws Exception {
		ActivityController<LibraryActivity> screen = Robolectric.buildActivity(LibraryActivity.class).setup();
		screen.pause().stop().destroy();
		// Reads the private _listeners map of the model's changed signal by reflection; its keys
		// are the registered handlers.
		Field listeners = SignalFactory.SignalImpl.class.getDeclaredField("_listeners");
		listeners.setAccessible(true);
		for (Object handler : ((Map<?, ?>) listeners.get(get(LibraryModel.class).getChangedSignal())).keySet()) {
			// The prefix check also catches inner and anonymous classes, whose names look like
			// CoverGridView$1.
			assertFalse(handler.getClass().getName().startsWith(CoverGridView.class.getName()));
		}
	}

	@Test
	public void inAppBrowserOpensTheUrlExtra() throws Exception {
		// Only the last URL recorded by the shadow WebView is compared with the extra.
		String url = "http://127.0.0.1:18080/";
		Intent intent = new Intent(app(), InAppBrowserActivity.class).putExtra("url", url);
		InAppBrowserActivity activity = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.inAppBrowserWebView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The back button is looked up inside the action bar's custom view.
		assertNotNull(activity.getActionBar().getCustomView().findViewById(R.id.inAppBrowserBackButton));
	}
}
