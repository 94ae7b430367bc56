/*
 * Failure of a single part download, with an error code, a message and an optional cause.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class PartDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public PartDownloadException(ViewerExceptionCode errorCode, String message) {
        super(errorCode, message);
    }

    public PartDownloadException(ViewerExceptionCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

}
