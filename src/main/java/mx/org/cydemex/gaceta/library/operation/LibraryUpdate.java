/*
 * Refreshes the library model from the folio catalog. It requires a network connection and sends
 * the stored server last-modified date. A null response means the catalog has not changed, and the
 * method returns without touching the model. Otherwise the folios are filtered by rendition and
 * stamped with entitlements. Then it updates known folios, adds new ones in one batch, and removes
 * unlisted folios that are neither installed nor busy with a state-changing operation. The new
 * last-modified date is stored, the model is persisted, and only after that are the removed folios
 * unpersisted. Cancellation points sit between the phases.
 */
package mx.org.cydemex.gaceta.library.operation;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.entitlement.Entitlement;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.entitlement.exceptions.EntitlementException;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.exceptions.NetworkUnavailableException;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.signal.collection.SignalingMap;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.RenditionUtils;

/**
 * Refreshes the library from the folio catalog: known folios are updated, new ones added, and
 * folios the catalog no longer lists are removed unless they are installed or busy.
 */
public class LibraryUpdate extends Operation<Void> {

    @Inject
    DistributionService _distributionService;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    NetworkUtils _networkUtils;

    private final LibraryModel _libraryModel;

    protected LibraryUpdate(LibraryModel libraryModel) {
        super(true);
        _libraryModel = libraryModel;
        // A cancel only sets the state, and the next checkForInterruption throws. No cleanUp is
        // overridden, so model changes already made by then are kept.
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        if (!_networkUtils.isOnline()) {
            // Not pausable, so this failure is marked terminal and cannot be resumed.
            throw new NetworkUnavailableException();
        }

        DistributionService.FolioListResponse response =
                _distributionService.retrieveFolios(_libraryModel.getServerLastModifiedDate());
        // A null response ends the run as COMPLETED with the stored date unchanged.
        if (response == null) {
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "The folio catalog has not changed.");
            return;
        }

        checkForInterruption();

        List<FolioDescriptor> descriptors = _renditionUtils.filterFolioByRenditions(response.folios);
        if (!_settingsService.isAdobeContentViewer()) {
            try {
                applyEntitlements(descriptors, _entitlementService.getEntitlements());
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "The entitlements could not be fetched; they are left as they were.");
            }
        }

        // This is the last check before the model is changed. A cancel after this point stops at
        // the next check: adds and removes are kept, but the date is not stored and the model is
        // not persisted.
        checkForInterruption();

        SignalingMap<String, Folio> folios = _libraryModel.getFolios();
        // Only ids that survived the rendition filter are collected, so a folio the filter dropped
        // counts as unlisted and may be removed.
        Set<String> listedIds = new HashSet<String>();
        List<Folio> addedFolios = new ArrayList<Folio>();
        for (FolioDescriptor descriptor : descriptors) {
            listedIds.add(descriptor.id);
            Folio folio = folios.get(descriptor.id);
            if (folio != null) {
                folio.updateWith(_key, descriptor);
            } else {
                addedFolios.add(_folioFactory.createFolio(descriptor));
            }
        }
        // New folios are added in one call rather than one call per folio; the call is skipped
        // when there are none.
        if (!addedFolios.isEmpty()) {
            _libraryModel.addFolios(_key, addedFolios);
        }

        List<Folio> removedFolios = new ArrayList<Folio>();
        // Removals are first collected in a list and then applied in one call, so the map is not
        // changed while it is being iterated.
        for (Folio folio : folios.values()) {
            // Example: a folio that is missing from the catalog but is installed, or has a current
            // state-changing operation such as a download, stays in the library.
            if (!listedIds.contains(folio.getId()) && !folio.isInstalled()
                    && folio.getCurrentStateChangingOperation() == null) {
                removedFolios.add(folio);
            }
        }
        if (!removedFolios.isEmpty()) {
            _libraryModel.removeFolios(_key, removedFolios);
        }

        checkForInterruption();

        // The date is stored only after the merge has finished. An interrupted run therefore asks
        // for changes since the old date again.
        _libraryModel.setServerLastModifiedDate(_key, response.lastModifiedDate);
        _libraryModel.persist();
        for (Folio folio : removedFolios) {
            // Each removed folio is unpersisted only after the model itself has been persisted.
            folio.unpersist();
        }
    }

    /**
     * Stamps each descriptor with the entitlement for its product id; a descriptor with no
     * entitlement gets an empty entitlement type, which clears the folio's.
     */
    static void applyEntitlements(List<FolioDescriptor> descriptors, List<Entitlement> entitlements) {
        // Null entitlements leave every descriptor as it is. An empty list instead clears every
        // descriptor's entitlement type.
        if (entitlements == null) {
            return;
        }
        Map<String, Entitlement> entitlementsByProductId = new HashMap<String, Entitlement>();
        for (Entitlement entitlement : entitlements) {
            // Entitlements without a product id are skipped. For a duplicate product id, the last
            // entitlement in the list wins.
            if (entitlement.productId != null) {
                entitlementsByProductId.put(entitlement.productId, entitlement);
            }
        }
        for (FolioDescriptor descriptor : descriptors) {
            Entitlement entitlement = descriptor.productId != null ? entitlementsByProductId.get(descriptor.productId) : null;
            if (entitlement != null) {
                // Null fields become empty strings. For example, an entitlement with type null and
                // subscriberId "s1" gives entitlementType "", subscriberId "s1" and subscriberType
                // "".
                descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
            } else {
                // Only the type is cleared here; subscriberId and subscriberType keep the values
                // the descriptor already had.
                descriptor.entitlementType = "";
            }
        }
    }
}
