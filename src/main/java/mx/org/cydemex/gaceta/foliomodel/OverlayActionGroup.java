package mx.org.cydemex.gaceta.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions run one after another or all at once, loopCount times (below 0: until cancelled).
 */
public class OverlayActionGroup extends BaseOverlayAction {

    public enum Type {
        PARALLEL,
        SEQUENCE
    }

    public Type type;
    /**
     * Document order; unknown child elements are dropped, not stored as null.
     */
    public List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
    /**
     * Also 1 when the loopCount attribute is absent.
     */
    public int loopCount = 1;

    public OverlayActionGroup(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "OverlayActionGroup " + type + " x" + loopCount + " " + actions;
    }
}
