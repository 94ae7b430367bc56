package mx.org.cydemex.gaceta.analytics;

/**
 * Why a download was paused: by the reader, or to let another download run.
 */
public enum AnalyticsFolioDownloadPathingState {
    PAUSED_BY_USER,
    /**
     * TrackerService sets it on download pause events.
     */
    PAUSED_BY_DOWNLOAD
}
