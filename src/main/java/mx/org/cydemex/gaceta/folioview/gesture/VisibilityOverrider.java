package mx.org.cydemex.gaceta.folioview.gesture;

/**
 * Notifies a view that it could be overridden in visibility by a grand-parent
 * view
 * 
 */
public interface VisibilityOverrider {

    /**
     * true if this view can be seen even if not in the view.
     * 
     */
    public boolean actingVisible();
}
