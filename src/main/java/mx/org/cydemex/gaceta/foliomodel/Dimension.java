/*
 * Mutable pixel size; toString gives width then height, so 1024 by 768 prints as 1024x768.
 */
package mx.org.cydemex.gaceta.foliomodel;

/**
 * A width and height in pixels.
 */
public class Dimension {

    public int width;
    public int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
