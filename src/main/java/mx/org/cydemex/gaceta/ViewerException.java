/*
 * Abstract base for the viewer's checked exceptions, carrying an error code and a temporary flag.
 * Every constructor appends the code to the message, so "Not found" with code C becomes "Not found
 * (Code C)". temporary is false unless a constructor receives it. getUserFacingErrorMessage
 * returns null here.
 */
package mx.org.cydemex.gaceta;

public abstract class ViewerException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ViewerExceptionCode _errorCode;
	/**
	 * Public and non-final, so callers can mark an exception as temporary after it is constructed.
	 */
	public boolean temporary = false;

	public ViewerException(ViewerExceptionCode errorCode, String message) {
		super(message + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String message, Throwable throwable) {
		super(message + " (Code " + errorCode + ")", throwable);
		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String message, Throwable throwable, boolean temporary) {
        super(message + " (Code " + errorCode + ")", throwable);
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, boolean temporary) {
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}

	public String getUserFacingErrorMessage() {

		return null;

	}
}
