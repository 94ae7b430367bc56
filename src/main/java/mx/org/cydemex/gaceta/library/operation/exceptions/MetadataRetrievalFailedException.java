/*
 * Metadata retrieval failure that always shows the download-failed string to the user, whatever
 * its error code.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public MetadataRetrievalFailedException(ViewerExceptionCode errorCode) {
        // The detail message is empty; only the error code tells failures apart.
        super(errorCode, "");
    }

    public MetadataRetrievalFailedException() {
        // With no code given, UNKNOWN_ERROR is used.
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }

    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.error_download_failed);
    }
}
