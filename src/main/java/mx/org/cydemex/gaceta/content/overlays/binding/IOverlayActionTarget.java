package mx.org.cydemex.gaceta.content.overlays.binding;

import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.OverlayAction;

/**
 * An overlay view that other overlays' actions can act on.
 */
public interface IOverlayActionTarget
{
    /**
     * Action names the media targets know.
     */
    String ACTION_PLAY = "play";
    /**
     * VideoOverlayView compares these names ignoring case, so "Pause" matches too.
     */
    String ACTION_PAUSE = "pause";
    String ACTION_TOGGLE = "toggle";

    /**
     * Told by the target when an action has finished or could not run.
     */
    interface ExecutionDelegate
    {
        void done();

        /**
         * Called instead of done() when the target does not know the action.
         */
        void cancel();
    }

    /**
     * May be called on any thread. The target must call delegate.done() or delegate.cancel()
     * exactly once, else an action sequence waiting for it never goes on.
     */
    void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);
}
