package mx.org.cydemex.gaceta.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A slideshow: a set of states, each a group of child overlays, one shown at a time. The states
 * keep document order, which is the slideshow order.
 */
public class MultiStateOverlay extends Overlay {

    /** States by id. */
    public Map<String, State> states = new LinkedHashMap<String, State>();
    /** Starts the slideshow on its own. */
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;
    /** Milliseconds between states of the slideshow. */
    public int interval;
    /** The slideshow starts over after the last state. */
    public boolean loop;

    /**
     * Timing and loop settings are shared by both orientations: a later orientation overrides only
     * the attributes it repeats.
     */
    public MultiStateOverlay(String id) {
        super(id);
    }

    /**
     * One state; its children's bounds are relative to the parent overlay.
     */
    public static class State {

        public String id;
        /**
         * Filled per orientation; a state present in only one orientation keeps the other list
         * empty.
         */
        public List<Overlay> portraitChildren = new ArrayList<Overlay>();
        public List<Overlay> landscapeChildren = new ArrayList<Overlay>();

        public State(String id) {
            this.id = id;
        }
    }
}
