package mx.org.cydemex.gaceta.library.operation.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;

/**
 * Combines the failures of several part downloads into one exception. Its error code is the
 * dominant cause across them.
 */
public class SectionDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    private final List<Throwable> _throwables;

    public SectionDownloadException(String message, List<Throwable> throwables) {
        // throwables must be non-null, because size() is called here. An empty list gives
        // UNKNOWN_ERROR and no cause. Only a single failure becomes the cause. With several, none
        // is, and they are printed after the main trace.
        super(
                getDominantCauseError(throwables),
                message,
                ((throwables.size() == 1) ? throwables.iterator().next() : null));

        _throwables = throwables;
    }




    @Override
    public void printStackTrace(PrintStream err) {
        super.printStackTrace(err);

        // Nothing extra is printed for a single failure, since super already prints it as the
        // cause.
        if (_throwables.size() > 1) {
            for (Throwable throwable : _throwables) {
                err.append("\tSuppressed: ");
                throwable.printStackTrace(err);
            }
        }
    }

    /**
     * Mirrors the PrintStream overload, so the two must be kept in step.
     */
    @Override
    public void printStackTrace(PrintWriter err) {
        super.printStackTrace(err);

        if (_throwables.size() > 1) {
            for (Throwable throwable : _throwables) {
                err.append("\tSuppressed: ");
                throwable.printStackTrace(err);
            }
        }
    }

    @Override
    public String getUserFacingErrorMessage() {
        String msg;
        // FULFILLMENT_ERROR and the default share one text.
        switch (getErrorCode()) {
            case NETWORK_UNAVAILABLE:
                msg = MainApplication.getResourceString(R.string.error_network_unavailable);
                break;
            case INVALID_MD5:
                msg = MainApplication.getResourceString(R.string.error_invalid_md5);
                break;
            case SD_FILESYSTEM_ERROR:
                msg = MainApplication.getResourceString(R.string.error_external_storage);
                break;
            case NO_FREE_DISK_SPACE:
                msg = MainApplication.getResourceString(R.string.error_no_free_disk_space);
                break;
            case FULFILLMENT_ERROR:
                msg = MainApplication.getResourceString(R.string.error_download_failed);
                break;
            case ENTITLEMENT_ERROR:
                msg = MainApplication.getResourceString(R.string.error_entitlement);
                break;
            default:
                msg = MainApplication.getResourceString(R.string.error_download_failed);
        }
        return msg;
    }


    /**
     * Looks at the throwable to determine what type of circumstance led to the failure.
     * This is used to prioritize the reasons why a SectionDownloadException may have occurred.
     *
     * @param throwable - The throwable thrown from downloading a section part
     * @return Translates the throwable to a ViewerExceptionCode.
     */
    private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable throwable) {
        ViewerExceptionCode errorCode;

        // Any DistributionException counts as a fulfillment error, whatever its own code.
        if (throwable instanceof DistributionException) {
            errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
        } else if (throwable instanceof PartDownloadException) {

            PartDownloadException partDownloadException = (PartDownloadException) throwable;

            switch (partDownloadException.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                    break;
                case INVALID_MD5:
                    errorCode = ViewerExceptionCode.INVALID_MD5;
                    break;
                case SD_FILESYSTEM_ERROR:
                // Internal filesystem and extraction failures fold into SD_FILESYSTEM_ERROR, which
                // wins outright when several parts failed.
                case INTERNAL_FILESYSTEM_EXCEPTION:
                case EXTRACTION_EXCEPTION:
                    errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    break;
                default:
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
            }

        } else {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        }

        return errorCode;
    }


    /**
     * Looks at a list of the throwables and determines the overall error. A file system
     * error in any part wins outright; otherwise the error codes are tallied and the one
     * affecting most of the parts is reported.
     *
     * @param throwables The collection of throwables from the part downloads
     * @return The dominant cause error for a given collection of throwables
     */
    public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables) {
        ViewerExceptionCode errorCode;

        // null or empty input gives UNKNOWN_ERROR.
        if (throwables == null || throwables.size() == 0) {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        } else {

            int numThrowables = throwables.size();
            int numNetworkErrors = 0;
            int numFulfillmentErrors = 0;
            int numUnknownErrors = 0;

            // A single failure is mapped directly with no tally, so INVALID_MD5 can be returned
            // only here.
            if (numThrowables == 1) {
                errorCode = getErrorCodeFromThrowable(throwables.get(0));
            } else {

                // See if any of the throwables describe a file system error, this gets us out of the for loop quickly.
                // but all other causes need to be categorized and tallied so that we have the most logic behind the error
                // caused.

                Collection<ViewerExceptionCode> exceptionCodes = new ArrayList<ViewerExceptionCode>();

                for (Throwable throwable : throwables) {
                    // Returns on the first filesystem error without classifying the remaining
                    // throwables.
                    if (getErrorCodeFromThrowable(throwable) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
                        return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    }

                    exceptionCodes.add(getErrorCodeFromThrowable(throwable));
                }

                // Tally the errors

                for (ViewerExceptionCode e : exceptionCodes) {
                    switch (e) {
                        case NETWORK_UNAVAILABLE:
                            numNetworkErrors++;
                            break;
                        case FULFILLMENT_ERROR:
                            numFulfillmentErrors++;
                            break;
                        case UNKNOWN_ERROR:
                            numUnknownErrors++;
                            break;
                        // INVALID_MD5 lands here and counts as unknown.
                        default:
                            numUnknownErrors++;
                            break;
                    }
                }


                // See if there is a dominant error. If one error accounts for more than half
                // of the throwables, it's the dominant error. Otherwise two errors may each
                // account for at least a third of them.
                double lowerBoundPercent = 1 / 2.0;
                double upperBoundPercent = 1 / 3.0;


                // Get the lower bound and upper bound of impact for a specific error code
                int impactedLowerBound = (int) Math.floor(lowerBoundPercent * numThrowables);
                int impactedUpperBound = (int) Math.ceil(upperBoundPercent * numThrowables);

                // Strictly more than half means at most one count can pass, so the order of these
                // three checks does not change the result.
                if (numNetworkErrors > impactedLowerBound) {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else if (numUnknownErrors > impactedLowerBound) {
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                } else if (numFulfillmentErrors > impactedLowerBound) {
                    errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
                }
                // If no one error had over a 50% impact but network and fulfillment errors
                // each have at least a third, report the network error first
                else if ((numNetworkErrors >= impactedUpperBound) && (numFulfillmentErrors >= impactedUpperBound)) {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else {
                    // Example: 2 network, 1 fulfillment and 2 unknown out of 5. None exceeds 2 and
                    // fulfillment is below 2, so the result is UNKNOWN_ERROR.
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                }
            }
        }

        return errorCode;
    }

}
