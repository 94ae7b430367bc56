package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.LibraryUpdate;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationState;
import mx.org.cydemex.gaceta.library.operation.FolioDownload;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** RenditionUtils, from the app's graph, on folio descriptors read by FolioXmlReader, on a 768x1024 portrait screen. */
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class RenditionUtilsTest extends AppTestCase {

	/** Renditions of one issue: id:WIDExNARROW[:orientation], read from folio manifests. */
	private static List<FolioDescriptor> renditions(String... specs) throws Exception {
		List<FolioDescriptor> list = new ArrayList<FolioDescriptor>();
		for (String spec : specs) {
			String[] p = spec.split(":");
			String[] size = p[1].split("x");
			// For example, "wide:1280x800" gives wideDimension 1280 and narrowDimension 800 with
			// no orientation attribute, so the reader's default applies.
			String xml = "<folio id=\"" + p[0] + "\" issueId=\"issue\" version=\"1.7\" wideDimension=\"" + size[0]
					+ "\" narrowDimension=\"" + size[1] + "\"" + (p.length > 2 ? " orientation=\"" + p[2] + "\"" : "") + "/>";
			list.add(get(FolioXmlReader.class).readFolioXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		}
		return list;
	}

	/**
	 * Ids are sorted, and a stage is written as id/subpath, so the order that
	 * filterFolioByRenditions returns does not matter. An example result is "[exact,
	 * stage/review]".
	 */
	private static String picked(List<FolioDescriptor> list) {
		List<String> ids = new ArrayList<String>();
		for (FolioDescriptor d : get(RenditionUtils.class).filterFolioByRenditions(list)) {
			ids.add(d.id + (d.subpath == null ? "" : "/" + d.subpath));
		}
		Collections.sort(ids);
		return ids.toString();
	}

	@Test
	public void picksTheRenditionThatFitsTheDevice() throws Exception {
		// An exact fit in both orientations beats one only in landscape and any inexact one; portrait is preferred.
		assertEquals("[exact]", picked(renditions("big:2048x1536:both", "land:1024x768:landscape",
				"exact:1024x768:both", "wide:1280x800")));
		assertEquals("[port]", picked(renditions("land:1024x768:landscape", "port:1024x768:portrait")));
		// No exact fit: among those covering the screen, the least letterboxed; else one covering beats one too small.
		assertEquals("[big]", picked(renditions("wide:1280x800:both", "big:2048x1536:both")));
		// On the 1024x768 landscape screen, 800x600 is too small and 1280x800 covers it.
		assertEquals("[wide]", picked(renditions("small:800x600", "wide:1280x800")));
		// A rendition is measured only in the orientations it supports.
		assertEquals("[wide]", picked(renditions("land:2048x1536:landscape", "wide:1280x800:both")));
		// None covers the screen: the most pixels.
		assertEquals("[mid]", picked(renditions("small:800x600", "mid:960x640")));
		// A stage (a subpath) is kept beside the issue's renditions.
		List<FolioDescriptor> staged = renditions("exact:1024x768", "stage:1024x768");
		// Both are exact fits; the subpath alone makes the second one kept beside the first
		// instead of competing.
		staged.get(1).subpath = "review";
		assertEquals("[exact, stage/review]", picked(staged));
	}

	@Test
	public void aViewableFolioOfTheIssueIsKept() throws Exception {
		LibraryModel library = get(LibraryModel.class);
		LibraryUpdate update = library.update();
		// The update has to end before sample1 appears in getFolios().
		awaitEnd(update);
		FolioDownload download = get(OperationFactory.class).createFolioDownload(library.getFolios().get("sample1"));
		download.start(get(BackgroundExecutor.class));
		awaitEnd(download);
		// Only the completed download makes sample1 viewable, and the picks below depend on that.
		assertEquals(OperationState.COMPLETED, download.getState());
		// sample1 (downloaded) is too small for the screen, yet stays whichever comes first.
		assertEquals("[sample1]", picked(renditions("sample1:800x600", "exact:1024x768:both")));
		assertEquals("[sample1]", picked(renditions("exact:1024x768:both", "sample1:800x600")));
	}

	@Test
	public void supportedRenditionsGoToTheServerAsWideByNarrowTokens() {
		// application_settings.xml lists <Rendition ShortEdge="768" LongEdge="1024"/>.
		assertEquals("1024x768", get(SettingsService.class).getSupportedRenditionsAsServerString());
	}
}
