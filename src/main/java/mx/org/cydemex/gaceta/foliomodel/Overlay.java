package mx.org.cydemex.gaceta.foliomodel;

import android.graphics.Rect;

/**
 * An interactive element placed over an article's pages. Bounds are in article space and null
 * when the overlay is absent in that orientation. One object stands for the overlay in both
 * orientations, so identity is its key.
 */
public abstract class Overlay {

    /**
     * Unique within an article: a repeated id reuses this object, and a repeated id with another
     * type fails the parse.
     */
    public String id;
    public Rect portraitBounds;
    public Rect landscapeBounds;
    /**
     * Set only when contentDescription is present, so the other orientation never clears it.
     */
    public String contentDescriptionForAutomation;

    public Overlay(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", id:" + id;
    }
}
