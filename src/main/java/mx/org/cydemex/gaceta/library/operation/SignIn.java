/*
 * Signs a user in, then writes onto each library folio the entitlement the user holds for its
 * product id. A refused login ends the operation with an exception, while a failed entitlement
 * fetch is logged and ends it normally. Folios are grouped by product id, each entitlement claims
 * its group, and the library model is persisted once if any folio changed.
 */
package mx.org.cydemex.gaceta.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.entitlement.Entitlement;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.entitlement.exceptions.EntitlementException;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;

/**
 * Operation run on sign-in: authenticates the user, then gives each folio the entitlement the
 * signed-in user has for it. The mirror of {@link SignOut}.
 */
public class SignIn extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    SettingsService _settingsService;

    private final String _username;
    private final String _password;

    protected SignIn(String username, String password, String deviceId) {
        super(true);
        _username = username;
        _password = password;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Done here rather than in the constructor because _libraryModel is an injected field,
        // which injection sets only after construction.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // A false result becomes an INVALID_CREDENTIALS entitlement exception, so the operation
        // fails before any folio is touched.
        if (!_authenticationProvider.authenticate(_username, _password, null)) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "The credentials were refused");
        }

        // In this viewer mode sign-in stops right after authentication and no folio gets
        // entitlement data.
        if (_settingsService.isAdobeContentViewer()) {
            return;
        }

        List<Entitlement> entitlements;
        try {
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            // The user is signed in all the same; the next library update brings the entitlements.
            DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
            return;
        }

        // Folios with a null or empty product id are left out, so no entitlement can reach them;
        // several folios may share one id.
        Multimap<String, Folio> foliosByProductId = HashMultimap.create();
        for (Folio folio : _libraryModel.getFolios().values()) {
            if (!Strings.isNullOrEmpty(folio.getProductId())) {
                foliosByProductId.put(folio.getProductId(), folio);
            }
        }

        boolean foliosWereChanged = false;
        for (Entitlement entitlement : entitlements) {
            // removeAll takes the folios out of the map, so when two entitlements name the same
            // product id only the first is applied.
            for (Folio folio : foliosByProductId.removeAll(entitlement.productId)) {
                FolioDescriptor folioDescriptor = new FolioDescriptor();
                folioDescriptor.id = folio.getId();
                folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                // The update call sits before the OR so it still runs for every folio after an
                // earlier change has set the flag.
                foliosWereChanged = folio.updateWith(_key, folioDescriptor) || foliosWereChanged;
            }
        }

        if (foliosWereChanged) {
            _libraryModel.persist();
        }
    }
}
