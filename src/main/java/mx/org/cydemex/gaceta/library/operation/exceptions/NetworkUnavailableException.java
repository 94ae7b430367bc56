/*
 * Signals that no network was available, always with code NETWORK_UNAVAILABLE, an empty detail
 * message, and a fixed localized user message.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException() {
        super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
    }

    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.error_network_unavailable);
    }
}
