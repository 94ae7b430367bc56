package mx.org.cydemex.gaceta.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.File;

import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;

/** A decoded page image is shared by reference count and returns to the pool with its last release. */
public class RefCountedBitmapTest extends AppTestCase {

	@Test
	public void lastReleaseReturnsTheBitmapToThePool() {
		BitmapPool pool = get(BitmapPool.class);
		RefCountedBitmap page = get(BitmapFactory.class).decodeFile(
				new File("stubs/server/content/folios/sample1/a1/pages/p1.png").getAbsolutePath());
		Bitmap bitmap = page.getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		assertFalse(width <= 0 || height <= 0);

		// After retain the page has two holders. The first release leaves one, so nothing reaches
		// the pool yet.
		page.retain();
		// The PDF copy is taken while the page is still held.
		RefCountedPdfBitmap copy = page.toPdf();
		page.release();
		assertNull(pool.get(width, height, bitmap.getConfig()));
		page.release();
		// assertSame: the pool holds the decoded bitmap object itself, not just some bitmap of the
		// same size.
		assertSame(bitmap, pool.get(width, height, bitmap.getConfig()));

		// The copy for the PDF renderer lives on after its source is gone.
		assertNotSame(bitmap, copy.getBitmap());
		assertFalse(copy.getBitmap().isRecycled());
		assertEquals(width, copy.getBitmap().getWidth());
	}
}
