package mx.org.cydemex.gaceta.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

/**
 * The reader-engine PDF library: it creates the documents and keeps track of them so they can
 * all be released when the folio closes. MuPdfLibrary is the MuPDF variant.
 */
public class PdfLibrary {
    /**
     * Every document handed out and not yet released. Access is guarded by this set's own monitor.
     */
    private final Set<PdfDocument> _documents = new HashSet<PdfDocument>();

    /**
     * Returns a new, unopened document, or null when the path is empty or the file is missing.
     */
    public PdfDocument newPdfDocument(String path) {
        // A directory also fails isFile, so a document is only made for an existing regular file.
        if (path == null || path.length() == 0 || !new File(path).isFile()) {
            DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument: no file at %s", path);
            return null;
        }
        // MuPdfLibrary overrides this hook. Both kinds of document are tracked the same way.
        PdfDocument document = createPdfDocument(path);
        synchronized (_documents) {
            _documents.add(document);
        }
        return document;
    }

    protected PdfDocument createPdfDocument(String path) {
        return new PdfDocument(path);
    }

    /**
     * Closes the document, detaches its sinks and forgets it.
     */
    public void releasePdfDocument(PdfDocument document) {
        if (document == null) {
            return;
        }
        // Closing first also cancels any pending render. The sinks are dropped afterwards.
        document.close();
        document.detachAllSinks();
        synchronized (_documents) {
            _documents.remove(document);
        }
    }

    /**
     * Closes every document still open. Runs on the PDF scheduler when the folio closes.
     */
    public void releaseResources() {
        List<PdfDocument> documents;
        synchronized (_documents) {
            // Copy and clear under the lock, then close outside it. newPdfDocument is then not
            // blocked while the engine closes documents.
            documents = new ArrayList<PdfDocument>(_documents);
            _documents.clear();
        }
        for (PdfDocument document : documents) {
            document.close();
            document.detachAllSinks();
        }
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary released %d documents", documents.size());
    }
}
