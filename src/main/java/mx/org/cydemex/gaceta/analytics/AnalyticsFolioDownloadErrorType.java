package mx.org.cydemex.gaceta.analytics;

/**
 * Cause reported with a failed download or a recoverable download error.
 */
public enum AnalyticsFolioDownloadErrorType {
    /**
     * TrackerService sets it on download failure and recoverable error events.
     */
    NETWORK_ERROR,
    FULFILLMENT_ERROR,
    VIEWER_ERROR,
    DISK_ERROR
}
