/*
 * Starts the library screen under Robolectric, checks that the app graph and a resource string are
 * available, then waits for the server's two sample covers and their action text.
 * collectCoverTexts walks the window's view tree and gathers visible text only from inside cover
 * views.
 */
package mx.org.cydemex.gaceta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.library.CoverView;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestCase {

	@Test
	public void libraryStartsAndShowsTheServersFolios() throws Exception {
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();

		assertNotNull(app().getApplicationGraph());
		assertEquals("No network connection is available. Check your connection and try again.",
				MainApplication.getResourceString(2131296310));
		assertNotNull(activity.findViewById(2131099663));
		final List<String> texts = new ArrayList<String>();
		// The condition may run more than once, so the list is cleared before each walk and holds
		// only the latest snapshot.
		waitFor("the covers", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				texts.clear();
				collectCoverTexts(activity.getWindow().getDecorView(), texts, false);
				return texts.contains("Sample 1") && texts.contains("Sample 2");
			}
		}, 20000);
		assertTrue(texts.toString(), texts.contains("Download"));
	}

	private static void collectCoverTexts(View view, List<String> texts, boolean inCover) {
		// Once a CoverView is met, the flag stays true for its whole subtree. A Button is a
		// TextView, so the Download label checked below is collected too.
		inCover |= view instanceof CoverView;
		if (inCover && view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectCoverTexts(((ViewGroup) view).getChildAt(i), texts, inCover);
			}
		}
	}
}
