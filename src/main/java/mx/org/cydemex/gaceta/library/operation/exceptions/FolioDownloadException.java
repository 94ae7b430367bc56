/*
 * Folio download failure whose user-facing message is picked by error code from localized strings.
 * Seven codes are mapped, covering app and folio-format support, download and entitlement
 * verification, disk space, and SD or external storage errors.
 */
package mx.org.cydemex.gaceta.library.operation.exceptions;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public FolioDownloadException(ViewerExceptionCode errorCode, String message) {
        super(errorCode, message);
    }

    @Override
    public String getUserFacingErrorMessage() {
        // msg starts as null and only the seven listed cases replace it, so any other error code
        // makes this method return null.
        String msg = null;
        switch (getErrorCode()) {
            case APP_VERSION_NOT_SUPPORTED:
                msg = MainApplication.getResourceString(R.string.error_app_version_not_supported);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                // DOWNLOAD_VERIFICATION_FAILED shares its string with
                // MetadataRetrievalFailedException's message.
                msg = MainApplication.getResourceString(R.string.error_download_failed);
                break;
            case ENTITLEMENT_VERIFICATION_FAILED:
                msg = MainApplication.getResourceString(R.string.error_entitlement);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                msg = MainApplication.getResourceString(R.string.error_no_free_disk_space);
                break;
            case SD_FILESYSTEM_ERROR:
                msg = MainApplication.getResourceString(R.string.error_sd_filesystem);
                break;
            case EXTERNAL_STORAGE_ERROR:
                msg = MainApplication.getResourceString(R.string.error_external_storage);
                break;
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                // This last case needs no break because the switch ends here.
                msg = MainApplication.getResourceString(R.string.error_folio_format_not_supported);
        }

        return msg;

    }

}
