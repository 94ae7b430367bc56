/*
 * Fetches the catalog descriptor of one folio by id, stamps it with the user's entitlements unless
 * the app runs as the content viewer, and then either updates the matching folio in the library
 * model or creates and adds a new one. Either way the model is persisted at the end. The operation
 * is state-changing and owned by the library model, so the model changes go through the
 * modification key the operation holds.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.util.Arrays;
import java.util.Collections;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.entitlement.exceptions.EntitlementException;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.exceptions.MetadataRetrievalFailedException;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;

/**
 * Fetches the catalog entry of one folio and adds the folio to the library, or updates it.
 */
public class GetFolioInfo extends Operation<Void> {

    @Inject
    DistributionService _distributionService;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;

    private final LibraryModel _libraryModel;
    private final String _folioId;

    protected GetFolioInfo(LibraryModel libraryModel, String folioId) {
        // True marks the operation as state-changing, which is why _key is passed to updateWith
        // and addFolios below.
        super(true);
        _libraryModel = libraryModel;
        _folioId = folioId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        FolioDescriptor descriptor = _distributionService.retrieveFolioDescriptor(_folioId);
        // A missing descriptor fails the operation with NOT_FOUND; the library model is left
        // untouched.
        if (descriptor == null) {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NOT_FOUND);
        }

        if (!_settingsService.isAdobeContentViewer()) {
            try {
                // On an entitlement error the descriptor keeps the entitlement fields it came
                // with.
                LibraryUpdate.applyEntitlements(Collections.singletonList(descriptor), _entitlementService.getEntitlements());
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "The entitlements could not be fetched; they are left as they were.");
            }
        }

        // This operation is neither cancelable nor pausable, so this check can only throw when the
        // worker thread has been interrupted.
        checkForInterruption();

        // The lookup uses the id from the descriptor rather than the requested id; an existing
        // folio is updated in place and is not replaced.
        Folio folio = _libraryModel.getFolios().get(descriptor.id);
        if (folio != null) {
            folio.updateWith(_key, descriptor);
        } else {
            _libraryModel.addFolios(_key, Arrays.asList(_folioFactory.createFolio(descriptor)));
        }
        // Persisting runs after both branches, so an update and an insert are stored the same way.
        _libraryModel.persist();
    }
}
