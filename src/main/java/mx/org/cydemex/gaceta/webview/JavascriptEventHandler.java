package mx.org.cydemex.gaceta.webview;

/**
 * Interface for javascript event callbacks that may be called when the user interacts
 * with a webview that's loaded with content.
 */
public interface JavascriptEventHandler {
    /**
     * Called when events are received from Javascript.
     */
    void onJSEvent(final String inHandlerType, final int inX, final int inY, final int inDX, final int inDY, final boolean inConsumed);

    /**
     * Function for the client to determine if it is scrollable.
     * @param inX X-based Position of the web view's scroll.
     * @param inY Y-based Position of the web view's scroll.
     * @param inDX Delta amount of the scroll in the X direction.
     * @param inDY Delta amount of the scroll in the Y direction.
     * @return Whether or not the web view is scrollable.
     */
    boolean canScroll(final int inX, final int inY, final int inDX, final int inDY);
}
