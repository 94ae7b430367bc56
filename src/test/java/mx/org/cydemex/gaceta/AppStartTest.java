package mx.org.cydemex.gaceta;

import static org.junit.Assert.assertNotNull;

import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestCase {

	@Test
	public void libraryStarts() throws Exception {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		assertNotNull(app().getApplicationGraph());
		assertNotNull(activity.findViewById(2131099663));
	}
}
