package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;

/** Downloads go to the selected volume: the internal one, found and writable, until another is chosen. */
public class StorageUtilsTest extends AppTestCase {

	@Test
	public void selectedVolumeIsTheWritableInternalOneByDefault() {
		// The graph lists another StorageUtils under injects; the app's is reached by field injection.
		StorageUtils storage = get(StorageLocationFactory.class).createStorageLocation(
				app().getExternalFilesDir(null))._storageUtils;
		// No volume has been chosen yet, so this is the default selection.
		StorageLocation selected = storage.getLocation(storage.getSelectedLocationVolumeId());
		assertEquals(app().getExternalFilesDir(null), selected.getFile());
		assertTrue(selected.isInternal());
		assertTrue(selected.canWrite());
		// An unknown volume id gives null, not an exception.
		assertNull(storage.getLocation("no-such-volume"));
	}
}
