/*
 * Chooses, among several renditions of the same issue, the one that best suits this device's
 * display. filterFolioByRenditions groups descriptors by issue id (stages also by subpath) and
 * keeps a viewable one when present. Otherwise it asks compareFolioRenditions, which ranks two
 * folios first by exact size match, then by how many orientations they cover, then by pixel count
 * or by least letterbox area. The three scoring helpers each return a map keyed by PORTRAIT and
 * LANDSCAPE, and they score only orientations that FolioDescriptorUtils reports as supported,
 * treating a null result as both. Display spaces and preferred orientation come from DeviceUtils.
 */
package mx.org.cydemex.gaceta.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.SupportedOrientations;
import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;

@Singleton
public class RenditionUtils {
    /**
     * The three fields are package-private so the injection adapter can assign them. They stay
     * null until it runs, so a RenditionUtils built with plain new cannot filter or compare.
     */
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;

    @Inject
    public RenditionUtils() {
    }

    /**
     * Returns one descriptor per key. An empty input yields an empty list, and the order of the
     * result comes from the HashMap rather than from folioList.
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folioList) {

        Map<String, FolioDescriptor> results = new HashMap<>();

        // Display spaces and orientation are read once and reused for every comparison in this
        // call.
        Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation presentationOrientation = _deviceUtils.getDefaultOrientation();

        for (FolioDescriptor folioDescriptor : folioList) {

            // Non-stage folios group by issueId alone. A stage with issueId "A" and subpath "s"
            // groups under "A_s", so different stage subpaths of one issue are kept apart.
            String key = folioDescriptor.issueId;

            // Special case for stages: add subpath to the key.
            if (_folioDescriptorUtils.isStage(folioDescriptor)) {
                key += "_" + folioDescriptor.subpath;
            }

            // Check if this folio is already present in the filtered list.
            FolioDescriptor existingFolio = results.get(key);
            if (existingFolio == null) {
                results.put(key, folioDescriptor);
                continue;
            }

            // The existing folio is viewable; keep it.
            if (_folioDescriptorUtils.isViewable(existingFolio)) {
                continue;
            }

            // The existing folio isn't viewable: replace it if this one is.
            if (_folioDescriptorUtils.isViewable(folioDescriptor)) {
                results.put(key, folioDescriptor);
                continue;
            }

            // Keep the rendition that best matches the display space and orientation.
            switch (compareFolioRenditions(folioDescriptor, existingFolio,
                    portraitDisplaySpace, landscapeDisplaySpace, presentationOrientation)) {
                case 1:
                    // Substitute the existing folio with this one. highest matching for this
                    // device.
                    results.put(key, folioDescriptor);
                    break;
                case 0:
                    // If both renditions match the same way, prefer the one with the earlier date.
                    Date newDate = folioDescriptor.date;
                    Date existingDate = existingFolio.date;
                    // On a tie in fit, a dated folio beats an undated one and the earlier date
                    // wins. When neither condition holds, control falls through case -1 into the
                    // empty default and the existing folio stays.
                    if ( (newDate != null && existingDate == null)
                            || (newDate != null && existingDate != null && newDate.before(existingDate)) ) {
                        results.put(key, folioDescriptor);
                        break;
                    }
                case -1:
                default:
                    // Keep the existing folio.
            }

        }

        return new ArrayList<>(results.values());

    }

    /**
     * Total pixel area of the target size; for example, 768 by 1024 gives 786432. It is used only
     * as the last tie-break when neither folio covers the display.
     */
    protected Integer getFolioPixelCount(FolioDescriptor folioDescriptor) {
        TargetDimension targetDimension = folioDescriptor.targetDimensions;
        return targetDimension.narrowDimension * targetDimension.wideDimension;
    }

    /**
     * Scores 1 for each orientation in which the folio's target size is at least the display space
     * on both axes, else 0. Orientations the folio does not support stay 0. Portrait pairs narrow
     * with width and wide with height, while landscape pairs narrow with height and wide with
     * width. For example, 768x1024 against portrait 768x1004 and landscape 1024x748 scores 1 in
     * each.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folioDescriptor, Dimension portraitSpace, Dimension landscapeSpace) {
        Map<Orientation, Integer> results = new HashMap<>();
        results.put(Orientation.LANDSCAPE, 0);
        results.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimension = folioDescriptor.targetDimensions;

        // At least as large as the portrait space.
        if (supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            boolean matchInPortrait = (targetDimension.narrowDimension >= portraitSpace.width)
                    && (targetDimension.wideDimension >= portraitSpace.height);
            if (matchInPortrait) {
                results.put(Orientation.PORTRAIT, 1);
            }
        }

        // At least as large as the landscape space.
        if (supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            boolean matchInLandscape = (targetDimension.narrowDimension >= landscapeSpace.height)
                    && (targetDimension.wideDimension >= landscapeSpace.width);
            if (matchInLandscape) {
                results.put(Orientation.LANDSCAPE, 1);
            }
        }

        return results;
    }

    /**
     * Measures, per orientation, the area of empty bars left when the target size is scaled
     * uniformly to fit the display space. Smaller is better, and unsupported orientations keep
     * Integer.MAX_VALUE, so they always lose.
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folioDescriptor, Dimension portraitSpace, Dimension landscapeSpace) {
        Map<Orientation, Integer> results = new HashMap<>();
        results.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        results.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimension = folioDescriptor.targetDimensions;

        // Calculate the frame area for portrait presentation.
        if (supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            // Scales to the space's height and takes the resulting width. The product is computed
            // in float, so it cannot overflow int, and the cast truncates. Example: 768x1024 in
            // portrait 800x1000 gives 768*1000/1024 = 750, which fits, so the bars cover
            // 1000*(800-750) = 50000.
            int targetHeightPortraitFit = (int) ((float) targetDimension.narrowDimension * portraitSpace.height / targetDimension.wideDimension);
            int frameAreaInPortrait;
            // If the folio is too wide at full height, it is scaled to the full width instead, so
            // the bars run above and below.
            if (targetHeightPortraitFit > portraitSpace.width) {
                int targetWidthPortraitFit = (int) ((float) targetDimension.wideDimension * portraitSpace.width / targetDimension.narrowDimension);
                frameAreaInPortrait = portraitSpace.width * (portraitSpace.height - targetWidthPortraitFit);
            } else {
                frameAreaInPortrait = portraitSpace.height * (portraitSpace.width - targetHeightPortraitFit);
            }
            results.put(Orientation.PORTRAIT, frameAreaInPortrait);
        }

        // Calculate the frame area for landscape presentation.
        if (supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            // The same fit in landscape, with wide along the width: 768x1024 in 1280x720 gives
            // 1024*720/768 = 960, which is under 1280, so the bars cover 720*(1280-960) = 230400.
            int targetHeightInLandscape = (int) ((float) targetDimension.wideDimension * landscapeSpace.height / targetDimension.narrowDimension);
            int frameAreaInLandscape;
            if (targetHeightInLandscape > landscapeSpace.width){
                int targetWidthInLandscape = (int) ((float) targetDimension.narrowDimension * landscapeSpace.width / targetDimension.wideDimension);
                frameAreaInLandscape = landscapeSpace.width * (landscapeSpace.height - targetWidthInLandscape);
            } else {
                frameAreaInLandscape = landscapeSpace.height * (landscapeSpace.width - targetHeightInLandscape);
            }
            results.put(Orientation.LANDSCAPE, frameAreaInLandscape);
        }

        return results;
    }

    /**
     * Scores exact pixel matches without scaling: 2 for a match in preferredOrientation, 1 for a
     * match in the other orientation, and 0 otherwise or when the orientation is unsupported. Both
     * orientations can match when the landscape space is the portrait space turned, so the summed
     * score runs from 0 to 3. For example, preferring portrait and matching both gives 2 + 1 = 3.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folioDescriptor, Dimension portraitSpace, Dimension landscapeSpace, Orientation preferredOrientation) {
        Map<Orientation, Integer> results = new HashMap<>();
        results.put(Orientation.LANDSCAPE, 0);
        results.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimension = folioDescriptor.targetDimensions;

        // Matches portrait space w/o scaling.
        if (supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            boolean matchInPortrait = (targetDimension.narrowDimension == portraitSpace.width)
                    && (targetDimension.wideDimension == portraitSpace.height);
            if (matchInPortrait) {
                int amount = preferredOrientation == Orientation.PORTRAIT ? 2 : 1;
                results.put(Orientation.PORTRAIT, amount);
            }
        }

        // Matches landscape space w/o scaling.
        if (supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            boolean matchInLandscape = (targetDimension.narrowDimension == landscapeSpace.height)
                    && (targetDimension.wideDimension == landscapeSpace.width);
            if (matchInLandscape) {
                int amount = preferredOrientation == Orientation.LANDSCAPE ? 2 : 1;
                results.put(Orientation.LANDSCAPE, amount);
            }
        }

        return results;

    }

    /**
     * Evaluates if the new folio descriptor matches the current display space better than
     * the existing folio descriptor.
     */
    protected int compareFolioRenditions(FolioDescriptor newFolioDescriptor, FolioDescriptor existingFolioDescriptor, Dimension portraitSpace, Dimension landscapeSpace, Orientation preferredOrientation) {
        // Positive means the new folio fits better, negative means the existing one does, and zero
        // is a tie. The tiers are tried in order, and the first that separates the two decides.
        Map<Orientation, Integer> displayMatches = matchDisplaySpace(newFolioDescriptor, portraitSpace, landscapeSpace, preferredOrientation);
        Integer highestDisplayMatch = displayMatches.get(Orientation.PORTRAIT) + displayMatches.get(Orientation.LANDSCAPE);

        Map<Orientation, Integer> existingDisplayMatches = matchDisplaySpace(existingFolioDescriptor, portraitSpace, landscapeSpace, preferredOrientation);
        Integer existingHighestDisplayMatch = existingDisplayMatches.get(Orientation.PORTRAIT) + existingDisplayMatches.get(Orientation.LANDSCAPE);

        // An exact match on either side settles it. When portrait is preferred, a new folio
        // matching portrait exactly scores 2 against 0 and wins with 1.
        if (highestDisplayMatch > 0 || existingHighestDisplayMatch > 0) {
            return highestDisplayMatch.compareTo(existingHighestDisplayMatch);
        }

        Map<Orientation, Integer> larger = largerThanDisplaySpace(newFolioDescriptor, portraitSpace, landscapeSpace);
        Integer highestLarger = larger.get(Orientation.PORTRAIT) + larger.get(Orientation.LANDSCAPE);

        Map<Orientation, Integer> existingLarger = largerThanDisplaySpace(existingFolioDescriptor, portraitSpace, landscapeSpace);
        Integer existingHighestLarger =  existingLarger.get(Orientation.PORTRAIT) + existingLarger.get(Orientation.LANDSCAPE);

        // The product is zero when at least one of the folios covers the display in no
        // orientation.
        int homogenousness = highestLarger * existingHighestLarger;
        if (homogenousness == 0) {
            // When the sums differ, the folio covering more orientations wins. Equal sums here can
            // only both be zero, and then the larger pixel count wins.
            if (highestLarger != existingHighestLarger) {
                return highestLarger.compareTo(existingHighestLarger);
            } else {
                return getFolioPixelCount(newFolioDescriptor).compareTo(getFolioPixelCount(existingFolioDescriptor));
            }
        } else {

            // Here both folios cover the display somewhere, and fewer letterbox pixels is better,
            // hence the negated compareTo. With 50000 against 230400 in the preferred orientation,
            // the result is -(-1) = 1 and the new folio wins. preferredOrientation must be
            // PORTRAIT or LANDSCAPE, since only those keys are in the map and a null area would
            // throw on compareTo.
            Map<Orientation, Integer> letterBoxArea = getFolioLetterBoxArea(newFolioDescriptor, portraitSpace, landscapeSpace);
            Integer presentationAreaInMainOrientation = letterBoxArea.get(preferredOrientation);

            Map<Orientation, Integer> existingFolioDescriptorLetterBoxArea = getFolioLetterBoxArea(existingFolioDescriptor, portraitSpace, landscapeSpace);
            Integer existingFolioDescriptorPresentationAreaInMainOrientation = existingFolioDescriptorLetterBoxArea.get(preferredOrientation);

            int presentationHeuristic = - presentationAreaInMainOrientation.compareTo(existingFolioDescriptorPresentationAreaInMainOrientation);
            if (presentationHeuristic == 0) {
                // On a tie in the preferred orientation, the other orientation's letterbox area
                // decides in the same way.
                Orientation secondaryOrientation = preferredOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                Integer presentationAreaInSecondaryOrientation = letterBoxArea.get(secondaryOrientation);
                Integer existingFolioDescriptorPresentationAreaInSecondaryOrientation = existingFolioDescriptorLetterBoxArea.get(secondaryOrientation);
                return - presentationAreaInSecondaryOrientation.compareTo(existingFolioDescriptorPresentationAreaInSecondaryOrientation);
            } else {
                return presentationHeuristic;
            }

        }

    }

}
