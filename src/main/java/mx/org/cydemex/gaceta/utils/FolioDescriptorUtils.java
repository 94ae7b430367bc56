package mx.org.cydemex.gaceta.utils;

import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.foliomodel.SupportedOrientations;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;

/**
 * Questions about a folio descriptor that need more than its fields.
 */
@Singleton
public class FolioDescriptorUtils {

    /**
     * Field-injected after construction, so it is null until the graph injects this object.
     */
    @Inject LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() {
    }

    /**
     * A staging rendition is one published under a subpath of its issue.
     */
    public boolean isStage(FolioDescriptor folioDescriptor) {
        // A null and an empty subpath both mean a regular rendition.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }

    /**
     * True when the library already holds this folio and it can be opened now.
     */
    public boolean isViewable(FolioDescriptor folioDescriptor) {
        // Looked up by the descriptor's id; a folio missing from the library is not viewable.
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        return folio != null && folio.isViewable();
    }

    /**
     * Maps the descriptor's orientation ("portrait", "landscape", "both"). Null when it is absent or
     * unknown, which callers take as both.
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
        String orientation = folioDescriptor.orientation;
        // The match is case-insensitive, and a null orientation matches none of the branches.
        if ("portrait".equalsIgnoreCase(orientation)) {
            return SupportedOrientations.PORTRAIT_ONLY;
        } else if ("landscape".equalsIgnoreCase(orientation)) {
            return SupportedOrientations.LANDSCAPE_ONLY;
        } else if ("both".equalsIgnoreCase(orientation)) {
            return SupportedOrientations.BOTH;
        }
        return null;
    }
}
