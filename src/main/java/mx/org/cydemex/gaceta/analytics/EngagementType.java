package mx.org.cydemex.gaceta.analytics;

/**
 * How an overlay came to start: by itself when shown, or because the reader acted on it.
 */
public enum EngagementType {
    /**
     * An event whose overlay start was not tracked carries neither.
     */
    AUTO_STARTED,
    USER_INITIATED
}
