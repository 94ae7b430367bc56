package mx.org.cydemex.gaceta.foliomodel;

import java.util.HashMap;
import java.util.Map;

/**
 * A verb (play, pause, nextState...) run on an overlay: the one with id target, or the sender when
 * target is null. Its other attributes are kept in params for the overlay that runs it.
 */
public class OverlayAction extends BaseOverlayAction {

    /**
     * Null when the manifest gives no target.
     */
    public String target;
    public String name;
    /**
     * Every attribute but target and name, kept as raw strings.
     */
    public Map<String, String> params = new HashMap<String, String>();

    @Override
    public String toString() {
        return "OverlayAction " + name + " on " + target + " " + params;
    }
}
