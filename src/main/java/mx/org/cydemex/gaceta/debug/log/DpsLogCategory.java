package mx.org.cydemex.gaceta.debug.log;

/**
 * Logging categories for log messages.
 *
 */
public enum DpsLogCategory {

    /**
     * Each constant's tag is the string given. Categories are enabled unless the two-argument
     * constructor passes false.
     */
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    /**
     * Passing true matches the default, so this constant behaves like the one-argument form.
     */
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    INSTANTVIEWING("INSTANT VIEWING"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    /** Preview images logging is disabled */
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    /** Rendering logs are disabled */
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML"),
    ;

    /** Value indicating whether this log category is enabled for debugging */
    private boolean _isEnabled = true;

    /** The tag that maps to this log category */
    private final String _tag;

    /**
     * Create a new debug log category with the tag name specified
     * @param tag The tag name, cut to 23 characters
     */
    private DpsLogCategory(String tag) {
        String newTag = tag;
        if (newTag == null) {
            // A null tag falls back to a fixed placeholder, so getTag never returns null.
            newTag = "INVALIDTAG";
        }

        // Android's Log tags have long been limited to 23 characters. "EXTERNAL INTENT HANDLER" is
        // exactly 23, so it is kept whole. A 24-character tag would lose its last character.
        if (newTag.length() > 23) {
            newTag = newTag.substring(0, 23);
        }
        
        this._tag = newTag;
    }
    
    /**
     * Create a new log category affiliated with this tag and enable status
     * @param tag The tag name
     * @param enabledStatus Whether the category is enabled
     */
    private DpsLogCategory(String tag, boolean enabledStatus) {
        // Delegating first applies the null and length rules to the tag before the enabled default
        // is overridden.
        this(tag);
        this._isEnabled = enabledStatus;
    }

    /**
     * Returns the enabled status of this debug log category in the build
     * @return TRUE if the log category is enabled, FALSE otherwise
     */
    public boolean isEnabled() {
        return this._isEnabled;
    }

    /**
     * Returns the logger tag associated w/ this log category
     * @return A string containing the tag for this category
     */
    public String getTag() {
        return this._tag;
    }



}
