package mx.org.cydemex.gaceta.analytics;

/**
 * Where a clicked URL is opened: in the device's browser, or inside the web overlay that was
 * tapped.
 */
public enum UrlDestination {
    /**
     * Leaves the app; the other value keeps the URL inside the tapped overlay.
     */
    IN_DEVICE_BROWSER,
    IN_WEB_VIEWER
}
