package mx.org.cydemex.gaceta.library.preview;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;

/**
 * Names one preview image: a folio's cover in one orientation at one size. Used as a map key, so
 * two descriptors are equal when folio id, orientation, width and height match.
 */
public class PreviewDescriptor {
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    public PreviewDescriptor(Folio folio, Orientation orientation, Dimension dimensions) {
        this.folio = folio;
        this.orientation = orientation;
        this.dimensions = dimensions;
    }

    /**
     * Covers are 3:4 in portrait and 4:3 in landscape, so the height follows from the width.
     * Every requester (cover views, prefetchers, LoadPreview) builds descriptors this way, so
     * equal widths give equal descriptors.
     */
    public static PreviewDescriptor createForWidth(Folio folio, Orientation orientation, int width) {
        // Integer division truncates: width 300 gives height 400 in portrait and 225 in landscape;
        // width 301 gives 401 and 225.
        int height = (orientation == Orientation.PORTRAIT) ? width * 4 / 3 : width * 3 / 4;
        return new PreviewDescriptor(folio, orientation, new Dimension(width, height));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PreviewDescriptor)) {
            return false;
        }
        PreviewDescriptor other = (PreviewDescriptor) object;
        // Folios are compared by id, so descriptors built from different Folio objects for one id
        // are equal.
        return folio.getId().equals(other.folio.getId()) &&
                orientation == other.orientation &&
                dimensions.width == other.dimensions.width &&
                dimensions.height == other.dimensions.height;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal descriptors hash alike.
        int result = folio.getId().hashCode();
        result = 31 * result + orientation.hashCode();
        result = 31 * result + dimensions.width;
        result = 31 * result + dimensions.height;
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s %s %dx%d", folio.getId(), orientation, dimensions.width, dimensions.height);
    }
}
