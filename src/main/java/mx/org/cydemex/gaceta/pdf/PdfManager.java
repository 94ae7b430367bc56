package mx.org.cydemex.gaceta.pdf;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.utils.PdfUtils;

/**
 * Holds the app's one PDF library. It is created on first use: MuPdfLibrary when
 * PdfUtils.enableMuPDF is set, the reader-engine library otherwise.
 */
@Singleton
public class PdfManager {
    private PdfLibrary _pdfLibrary = null;

    @Inject
    public PdfManager() {
    }

    public synchronized PdfLibrary getPdfLibrary() {
        if (_pdfLibrary == null) {
            // The flag is read only on the first call. Changing PdfUtils.enableMuPDF later keeps
            // the library already made.
            _pdfLibrary = PdfUtils.enableMuPDF ? new MuPdfLibrary() : new PdfLibrary();
        }
        return _pdfLibrary;
    }
}
