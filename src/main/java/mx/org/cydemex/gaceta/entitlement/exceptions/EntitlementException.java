/*
 * Carries a ViewerExceptionCode and a message for entitlement failures and hands them unchanged to
 * ViewerException; the three constructors add nothing, a cause, or a temporary flag respectively.
 */
package mx.org.cydemex.gaceta.entitlement.exceptions;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

/**
 * Failure of a request to the entitlement service: sign-in, entitlements or receipt registration.
 */
public class EntitlementException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String message) {
        super(errorCode, message);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable throwable) {
        super(errorCode, message, throwable);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, boolean temporary) {
        super(errorCode, message, temporary);
    }
}
