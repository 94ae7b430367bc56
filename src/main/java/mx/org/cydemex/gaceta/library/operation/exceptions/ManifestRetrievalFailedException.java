/*
 * Metadata retrieval failure specific to manifests; the no-argument form uses UNKNOWN_ERROR and
 * inherits the download-failed user message.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {
    private static final long serialVersionUID = 1L;

    public ManifestRetrievalFailedException(ViewerExceptionCode errorCode) {
        super(errorCode);
    }

    public ManifestRetrievalFailedException() {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }
}
