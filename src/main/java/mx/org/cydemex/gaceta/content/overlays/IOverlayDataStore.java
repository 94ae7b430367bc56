package mx.org.cydemex.gaceta.content.overlays;

/**
 * Keeps overlay state (such as the current state of a multi-state overlay) across rebuilds of
 * the overlay views.
 */
public interface IOverlayDataStore
{
    /**
     * Values are keyed by overlay id; the caller casts back to the type it stored.
     */
    Object getOverlayData(String overlayId);

    void setOverlayData(String overlayId, Object value);
}
