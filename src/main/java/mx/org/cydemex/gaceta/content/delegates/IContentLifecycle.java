package mx.org.cydemex.gaceta.content.delegates;

import mx.org.cydemex.gaceta.folioview.controller.WindowLocation;

/**
 * The lifecycle events that the folio view sends to each content as its article moves between
 * the focus, its neighbours and the edge of the memory window.
 */
public interface IContentLifecycle
{
    /**
     * Ordered from farthest to nearest.
     */
    enum LifecycleState
    {
        /**
         * LoadPriority compares these ordinals, so reordering the states changes the load order.
         * NONE means unloaded: the state before any event and after onExitFar.
         */
        NONE,
        FAR,
        NEAR,
        IN_VIEW
    }

    /**
     * Compared by ordinal: a state counts as reached once the content is at it or past it, so the
     * order is ascending readiness.
     */
    enum ReadyState
    {
        NOT_READY,
        READY_TO_DISPLAY,
        FULLY_READY
    }

    void onInView();

    void onNear(int neighborDirection, WindowLocation windowLocation);

    void onFar(int neighborDirection, WindowLocation windowLocation);

    void onExitFar();

    void onFocus();

    void onUnfocus();
}
