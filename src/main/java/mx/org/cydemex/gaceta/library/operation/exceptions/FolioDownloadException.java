package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public FolioDownloadException(ViewerExceptionCode errorCode, String message) {
        super(errorCode, message);
    }

    @Override
    public String getUserFacingErrorMessage() {
        // Codes not listed below leave msg null, so callers of getUserFacingErrorMessage must
        // handle null.
        String msg = null;
        switch (getErrorCode()) {
            case APP_VERSION_NOT_SUPPORTED:
                msg = MainApplication.getResourceString(2131296316);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                msg = MainApplication.getResourceString(2131296317);
                break;
            case ENTITLEMENT_VERIFICATION_FAILED:
                msg = MainApplication.getResourceString(2131296314);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                // Uses the same resource as SectionDownloadException's NO_FREE_DISK_SPACE.
                msg = MainApplication.getResourceString(2131296312);
                break;
            case SD_FILESYSTEM_ERROR:
                msg = MainApplication.getResourceString(2131296320);
                break;
            case EXTERNAL_STORAGE_ERROR:
                msg = MainApplication.getResourceString(2131296313);
                break;
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                // This is the last case, so it has no break. A case added after it needs one.
                msg = MainApplication.getResourceString(2131296318);
        }

        return msg;

    }

}
