/*
 * Stores a reading position as four fixed ints. Equality and hashing use all four, so positions
 * can be compared or used as keys, and Serializable lets them be saved.
 */
package mx.org.cydemex.gaceta.model;

import java.io.Serializable;

/**
 * An immutable reading position: a pixel offset and the indices of the first, last and focused
 * pages (or articles) in view.
 */
public class ScrollPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All zero: no pixel offset, and the first, last and focused indices are all 0.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _offset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;

    public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
        _offset = offset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScrollPosition)) {
            return false;
        }
        ScrollPosition other = (ScrollPosition) o;
        return _offset == other._offset && _firstIndex == other._firstIndex
                && _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode() {
        // Combines the four fields with the usual factor of 31; for (1, 2, 3, 4) it is
        // ((1*31+2)*31+3)*31+4 = 31810. Large values simply wrap.
        return ((_offset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
    }

    @Override
    public String toString() {
        return "ScrollPosition(" + _offset + ", " + _firstIndex + ", " + _lastIndex + ", " + _focusIndex + ")";
    }
}
