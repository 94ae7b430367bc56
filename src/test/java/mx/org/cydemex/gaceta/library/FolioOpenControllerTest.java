/*
 * Checks that handing FolioOpenController an unpacked folio folder from the stub server content
 * starts FolioActivity from a running LibraryActivity, and makes that folder, with its two
 * articles, the current folio of FolioViewModel.
 */
package mx.org.cydemex.gaceta.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import java.io.File;

import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FolioOpenControllerTest extends AppTestCase {

	@Test
	public void anUnpackedFolioFolderOpensInTheReader() throws Exception {
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		File folder = new File("stubs/server/content/folios/sample1").getAbsoluteFile();
		get(FolioOpenController.class).openFolio(folder);
		// The reader starts asynchronously, so the test polls for up to 20 seconds; peeking leaves
		// the queued intent in place for the assertion that takes it next.
		waitFor("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		assertEquals(FolioActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(folder, get(FolioViewModel.class).getCurrentFolio().getRoot().getAbsoluteFile());
		assertEquals(2, get(FolioViewModel.class).getCurrentFolio().getArticles().size());
	}
}
