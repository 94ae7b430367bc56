package mx.org.cydemex.gaceta.foliomodel;

/**
 * An event on an overlay and the action it runs.
 */
public class OnEventOverlayBinding {

    public enum Type {
        CLICK
    }

    public final Type type;
    /**
     * Null when no known action is given; with several, the last one read wins.
     */
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }
}
