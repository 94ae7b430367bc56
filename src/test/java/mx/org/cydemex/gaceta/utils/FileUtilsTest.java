/*
 * Refreshes the library, gathers the parts of every section of sample1, and downloads each through
 * PartDownload on the background executor. Each unpacked tree is compared byte for byte with the
 * server's copy under stubs/server/content. First, one part is downloaded with a forged MD5 set by
 * reflection, and it must fail with INVALID_MD5 and leave no Folio.xml. A second test builds a zip
 * whose second entry leaves the target through "../". unzip must throw IOException, and nothing
 * may be written outside the target.
 */
package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.library.operation.PartDownload;
import mx.org.cydemex.gaceta.library.operation.exceptions.PartDownloadException;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioPart;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.Test;

/** Part archives checked by MD5 and unpacked with FileUtils, as PartDownload does it. */
public class FileUtilsTest extends AppTestCase {

	/**
	 * Starts the download and blocks until it is completed, failed or cancelled (up to 60 s), so
	 * callers check the final state.
	 */
	private static PartDownload download(FolioPart<?> part) throws Exception {
		PartDownload download = get(OperationFactory.class).createPartDownload(part);
		download.start(get(BackgroundExecutor.class));
		awaitEnd(download);
		return download;
	}

	@Test
	public void partDownloadsUnpackAWholeFolio() throws Exception {
		LibraryModel model = get(LibraryModel.class);
		awaitEnd(model.update());
		Folio folio = model.getFolios().get("sample1");
		List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
		for (Section section : folio.getSections().values()) {
			parts.addAll(section.getParts());
		}
		// More than one part, so the loop covers several archives.
		assertTrue(parts.size() > 1);

		// An archive whose MD5 differs from the manifest's is refused and not unpacked.
		FolioPart<?> first = parts.get(0);
		// The private _md5 field is read and replaced by reflection; the real value goes back
		// before the full loop, so that part's second download passes.
		Field md5 = FolioPart.class.getDeclaredField("_md5");
		md5.setAccessible(true);
		String realMd5 = (String) md5.get(first);
		// 32 hex digits, the length of an MD5 in hex, so only the value differs from the real one.
		md5.set(first, "0123456789abcdef0123456789abcdef");
		PartDownload corrupt = download(first);
		assertEquals(OperationState.FAILED, corrupt.getState());
		assertEquals(ViewerExceptionCode.INVALID_MD5, ((PartDownloadException) corrupt.getThrowable()).getErrorCode());
		// A missing Folio.xml in the part's root is taken as the sign that nothing was unpacked.
		assertFalse(new File(first.getRoot(), "Folio.xml").exists());
		md5.set(first, realMd5);

		File content = new File("stubs/server/content/folios/sample1");
		int files = 0;
		for (FolioPart<?> part : parts) {
			PartDownload download = download(part);
			// The message is the throwable as text, "null" when there is none.
			assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
			// A part's id names its folder under the server's folio content.
			files += assertSameTree(new File(content, part.getId()), part.getRoot());
		}
		// The parts together must have given more than 10 files.
		assertTrue(files > 10);
	}

	/**
	 * Walks the expected side and returns how many files it compared; a file present only on the
	 * actual side is not noticed.
	 */
	private static int assertSameTree(File expected, File actual) throws IOException {
		if (expected.isFile()) {
			assertArrayEquals(actual.getPath(), Files.toByteArray(expected), Files.toByteArray(actual));
			return 1;
		}
		int count = 0;
		// Each child is compared with the same name under the actual folder, recursing into
		// folders.
		for (File child : expected.listFiles()) {
			count += assertSameTree(child, new File(actual, child.getName()));
		}
		return count;
	}

	@Test
	public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
		File dir = Files.createTempDir();
		File zip = new File(dir, "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The first entry stays inside the target and the second escapes it, so the order shows
		// what was unpacked before the refusal.
		out.putNextEntry(new ZipEntry("sub/ok.txt"));
		out.write(1);
		out.putNextEntry(new ZipEntry("../escaped.txt"));
		out.write(2);
		out.close();
		File target = new File(dir, "part");
		try {
			get(FileUtils.class).unzip(zip, target);
			fail("an entry outside the target was unpacked");
		} catch (IOException expected) {
		}
		// The entry before the bad one was already written, and the escaping one was not.
		assertTrue(new File(target, "sub/ok.txt").isFile());
		assertFalse(new File(dir, "escaped.txt").exists());
	}
}
