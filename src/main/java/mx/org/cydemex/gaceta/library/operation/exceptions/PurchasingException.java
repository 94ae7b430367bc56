/*
 * Purchasing failure that always uses code PURCHASING_EXCEPTION and also carries a numeric alert
 * message id, which callers read back through getAlertMessageId.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class PurchasingException extends ViewerException {
	private static final long serialVersionUID = 1L;

	private final int _alertMessageId;

	public PurchasingException(String message) {
		// Text-only failures get alert id 0.
		this(message, 0);
	}

	public PurchasingException(String message, int alertMessageId) {
		super(ViewerExceptionCode.PURCHASING_EXCEPTION,
				(message == null) ? "Unknown purchasing exception" : message);
		_alertMessageId = alertMessageId;
	}
	
	public int getAlertMessageId() {
		return _alertMessageId;
	}
}
