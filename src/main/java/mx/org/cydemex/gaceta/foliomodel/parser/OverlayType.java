package mx.org.cydemex.gaceta.foliomodel.parser;

/**
 * The kinds of overlay, as named by the type attribute of a Folio.xml overlay element
 * (lower case). APPLICATION marks links the app opens itself, outside any overlay.
 */
public enum OverlayType {
    /**
     * The lower-case form of each name is the type attribute value it stands for, so renaming a
     * constant changes which overlays it matches.
     */
    IMAGE,
    HYPERLINK,
    BUTTON,
    MULTISTATE,
    WEBVIEW,
    VIDEO,
    AUDIO,
    SCROLLABLE_FRAME,
    IMAGE_SEQUENCE,
    IMAGE_PAN,
    APPLICATION
}
