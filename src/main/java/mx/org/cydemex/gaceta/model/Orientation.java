package mx.org.cydemex.gaceta.model;

/**
 * The two ways a device can be held. Stored by name.
 */
public enum Orientation {
    /**
     * Stored by name, so renaming a constant leaves stored rows unreadable.
     */
    PORTRAIT,
    LANDSCAPE
}
