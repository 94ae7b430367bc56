/*
 * Downloads sample1 through the library, parses its first article and renders that article's
 * second portrait tile, a PDF page, through the renderer factory on a dedicated background thread.
 * One test uses the default engine and one switches on MuPDF through the static PdfUtils flag. The
 * page is 768x1024, so a scale of 0.5 must give 384x512 and 0.25 must give 192x256. After each
 * test the flag and the executor are reset, so test order does not change which engine a test
 * sees. The error paths check what each engine reports for a file that is not a PDF and for a page
 * past the end.
 */
package mx.org.cydemex.gaceta.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mx.org.cydemex.gaceta.content.AbstractRenderer;
import mx.org.cydemex.gaceta.content.RendererFactory;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.PdfUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Test;

/**
 * The PDF page of sample1 (a1's second page, 768x1024), downloaded from the replacement server,
 * rendered by PdfAssetRenderer through each engine path.
 */
public class PdfEngineTest extends AppTestCase {

    /**
     * A single thread, so every render in a test runs off the main thread, one at a time;
     * restoreEngine shuts it down after each test.
     */
    private final ExecutorService _pdfThread = Executors.newSingleThreadExecutor();
    private Article _article;

    @After
    public void restoreEngine() {
        // The flag is static and outlives the test's app; resetting it keeps the default-engine
        // test expecting PdfLibrary whichever test ran before it.
        PdfUtils.enableMuPDF = false;
        _pdfThread.shutdownNow();
    }

    private PdfAsset downloadedPdfPage() throws Exception {
        final Folio folio = downloadFromLibrary("sample1");
        // Kept in a field because render needs the article to pick a renderer for the asset.
        _article = folio.getArticles().get(0);
        get(OperationFactory.class).createArticleParse(_article, folio.isRightBinding()).start(get(BackgroundExecutor.class));
        // The parse runs on the BackgroundExecutor; waitFor idles the main looper and polls every
        // 20 ms for up to 10 s until the article manifest is loaded.
        waitFor("parse of a1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _article.isArticleManifestLoaded();
            }
        }, 10000);
        // Index 1 is the second portrait tile, the PDF page described above; the cast expects that
        // tile's content to be a PdfAsset.
        return (PdfAsset) _article.getPortraitTiles().get(1).content;
    }

    /** Renders off the main thread, as the PDF scheduler does. */
    private Bitmap render(PdfAsset asset, float scale) throws Exception {
        final AbstractRenderer renderer = get(RendererFactory.class).rendererForAsset(_article, asset);
        // The same factor on both axes keeps the 3:4 shape, e.g. 768x1024 at 0.5 becomes 384x512.
        renderer.setScalingFactor(scale, scale);
        try {
            return _pdfThread.submit(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return renderer.render().getBitmap();
                }
            }).get();
        } catch (ExecutionException e) {
            // Whatever the renderer throws, CancellationException included, reaches this point
            // wrapped in ExecutionException; rethrowing the cause lets the tests catch the
            // engine's own exception type.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Writes the text as ISO-8859-1 bytes to a new temp file and reuses the given asset's size, so
     * only the file and the page number differ from the real page.
     */
    private static PdfAsset otherFile(PdfAsset asset, String content, int page) throws Exception {
        File file = File.createTempFile("page", ".pdf");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("ISO-8859-1"));
        out.close();
        return new PdfAsset(Uri.fromFile(file), page, asset.size);
    }

    @Test
    public void readerEnginePathRendersThePage() throws Exception {
        PdfAsset page = downloadedPdfPage();
        Bitmap bitmap = render(page, 0.5f);
        assertEquals(384, bitmap.getWidth());
        assertEquals(512, bitmap.getHeight());
        assertEquals(PdfLibrary.class, get(PdfManager.class).getPdfLibrary().getClass());

        // A file that is not a PDF does not open; a page past the end fails.
        try {
            // Page 1 of an HTML file: the default engine fails while opening it, and the message
            // names that step.
            render(otherFile(page, "<html></html>", 1), 0.5f);
            fail("opened a file that is not a PDF");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("open"));
        }
        try {
            // Same file as the real page, but page number 2, which the asserts below treat as past
            // the end; this time the failure is in getPageBitmap.
            render(new PdfAsset(page.uri, 2, page.size), 0.5f);
            fail("rendered a page the PDF does not have");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("getPageBitmap"));
        }
    }

    @Test
    public void muPdfPathRendersThePage() throws Exception {
        // Switched on before anything is downloaded or rendered; restoreEngine switches it back
        // after the test.
        PdfUtils.enableMuPDF = true;
        PdfAsset page = downloadedPdfPage();
        Bitmap bitmap = render(page, 0.25f);
        assertEquals(192, bitmap.getWidth());
        assertEquals(256, bitmap.getHeight());
        assertEquals(MuPdfLibrary.class, get(PdfManager.class).getPdfLibrary().getClass());

        // A page past the end gives no bitmap, which the renderer reports as cancelled.
        try {
            // With MuPDF a missing page gives no bitmap, so the exception is CancellationException
            // instead of IllegalStateException.
            render(new PdfAsset(page.uri, 2, page.size), 0.25f);
            fail("rendered a page the PDF does not have");
        } catch (CancellationException expected) {
        }
    }
}
