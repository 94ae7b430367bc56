/*
 * Download-side failure that keeps the URL and HTTP-style response code it was raised with. It
 * folds both into the exception message and maps its error code to a localized user message.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import java.net.URL;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class DistributionException extends ViewerException {
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode errorCode, String message, Throwable cause, URL url, int responseCode) {
        // The message is followed directly by the URL text, or "Unknown" for a null URL; for
        // example, "Failed" with no URL and code 404 gives "FailedURL: Unknown, ResponseCode:
        // 404".
        super(errorCode, message +
                "URL: " + (url != null ? url.toString() : "Unknown") +
                ", ResponseCode: " + responseCode, cause);
        _url = url;
        _responseCode = responseCode;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        String msg;
        // Only INVALID_TICKET has its own string; every other error code gets the generic
        // distribution message.
        switch(getErrorCode()) {
            case INVALID_TICKET:
                msg = MainApplication.getResourceString(R.string.error_distribution_invalid_ticket);
                break;
            default:
                msg = MainApplication.getResourceString(R.string.error_distribution_generic);
        }

        return msg;
    }
}
