/*
 * Shows LibraryActivity and checks that its grid prefetches each catalog folio's cover into the
 * disk cache, at the cover view's width and a height four thirds of it. It then checks that
 * FolioPreviewProvider serves a cover at that width and at half of it, and stores only the first.
 * The disk state is read two ways: through the FolioPreviewRecord DAO and through a disk cache
 * from the dependency factory.
 */
package mx.org.cydemex.gaceta.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import com.j256.ormlite.dao.Dao;

import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The cover preview pipeline as the library grid drives it: server, memory and disk caches. */
public class FolioPreviewProviderTest extends AppTestCase {

	/**
	 * Builds a future at the priority that a fresh generator gives for the IN_VIEW reason, submits
	 * it, and blocks for up to 20 seconds. If no bitmap arrives, get throws a TimeoutException
	 * instead of hanging.
	 */
	private static RefCountedBitmap request(FolioPreviewProvider provider, PreviewDescriptor descriptor) throws Exception {
		FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(descriptor,
				new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).next());
		provider.submit(future);
		return future.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void coversAreFetchedAndKeptOnDiskAtTheCoverWidthOnly() throws Exception {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final Dao<FolioPreviewRecord, Integer> records = get(ApplicationOpenHelper.class).getDao(FolioPreviewRecord.class);
		// The grid's caching strategy has every displayable folio's cover stored at the cover width.
		waitFor("the disk prefetch", () -> records.countOf() == 2, 30000);
		int coverWidth = activity.findViewById(R.id.cover_image).getWidth();
		assertTrue(coverWidth > 0);
		Folio free = get(LibraryModel.class).getFolios().get("sample1");
		PreviewCache disk = get(FolioPreviewProviderDependencyFactory.class).createDiskCache();
		for (FolioPreviewRecord record : records.queryForAll()) {
			assertEquals(coverWidth, record.width);
			// The height uses integer arithmetic, so a 300-pixel cover gives 400 and a 301-pixel
			// cover gives 401, because 401.33 is truncated.
			assertEquals(coverWidth * 4 / 3, record.height);
			assertTrue(record.cachedImageFile.isFile());
		}

		FolioPreviewProvider provider = get(FolioPreviewProvider.class);
		PreviewDescriptor freeCover = PreviewDescriptor.createForWidth(free, Orientation.PORTRAIT, coverWidth);
		assertTrue(disk.contains(freeCover));
		assertTrue(request(provider, freeCover).getBitmap().getWidth() > 0);
		// Another width is served but not stored, since it is not the width being cached.
		PreviewDescriptor other = PreviewDescriptor.createForWidth(free, Orientation.PORTRAIT, coverWidth / 2);
		assertNotNull(request(provider, other).getBitmap());
		// The sleep gives any store the second request might start time to land before the disk is
		// checked. The record count staying at 2 confirms that nothing was added.
		Thread.sleep(500);
		assertFalse(disk.contains(other));
		assertEquals(2, records.countOf());
	}
}
