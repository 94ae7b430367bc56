/*
 * Plain ViewerException for operation failures, carrying just an error code and message.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class OperationException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}
}
