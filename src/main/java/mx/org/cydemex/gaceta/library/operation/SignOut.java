/*
 * Signs the user out, then brings the library's folios in line with the signed-out state. In
 * content-viewer mode it cancels folio downloads and removes folios that are not installed.
 * Otherwise it cancels qualifying paid downloads and, when online, refetches entitlements and
 * rewrites each folio's entitlement fields. When offline, or when the fetch throws, it clears only
 * "integrator" entitlements. Every folio change goes through updateWith with the operation's _key,
 * and the library model is persisted only when some update reports a change.
 */
package mx.org.cydemex.gaceta.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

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
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

public class SignOut extends Operation<Void> {

  @Inject
  AuthenticationProvider _authenticationProvider;
  @Inject
  EntitlementService _entitlementService;
  @Inject
  LibraryModel _libraryModel;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  PersistenceManager _persistenceManager;
  @Inject
  SettingsService _settingsService;


  protected SignOut() {
    super(true);
  }

  @Override
  public void postConstruct() {
    super.postConstruct();
    // Runs after the base setup and reads _libraryModel, so that field must already be injected
    // when this is called.
    this.setOwner(_libraryModel);
  }

  @Override
  protected void doWork() throws Throwable {

    boolean foliosWereChanged = false;

    // Logout comes first, so the entitlement fetch below runs after it.
    _authenticationProvider.logout();

    if (_settingsService.isAdobeContentViewer()) {
      doWorkForAdobeContentViewer();
    } else {

      // A multimap because several folios may share one product id. Folios with a null or empty
      // product id are skipped and take no part in the entitlement handling below.
      Multimap<String, Folio> gacetaFoliosByProductId = HashMultimap.create();
      for (Folio folio : _libraryModel.getFolios().values()) {

        if (Strings.isNullOrEmpty(folio.getProductId())) {
          continue;
        }

        gacetaFoliosByProductId.put(folio.getProductId(), folio);

        // A download is cancelled only when the folio is not free, is downloading, has a non-null
        // entitlement type, and its current operation is a BaseFolioDownload.
        if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
          Operation op = folio.getCurrentStateChangingOperation();
          if (op != null && op instanceof BaseFolioDownload) {
            op.cancel();
          }
        }

      }

      if (_networkUtils.isOnline()) {

        // Tracks changes made from the fetched entitlements; persisted here, or merged into the
        // final persist decision if fetching fails part-way.
        boolean entitlementsChanged = false;

        try {
          // A null list skips all entitlement handling, so nothing is changed or persisted.
          List<Entitlement> entitlements = _entitlementService.getEntitlements();
          if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {


              Collection<Folio> matchingFolios = gacetaFoliosByProductId.get(entitlement.productId);
              // Multimap.get returns an empty collection, not null, for an unknown product id, so
              // emptiness is the not-found test.
              if (matchingFolios.isEmpty()) {
                DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" +
                    "could not complete because the folio could not be found.", entitlement.productId);
                continue;
              }

              for (Folio folio : matchingFolios) {
                FolioDescriptor folioDescriptor = new FolioDescriptor();
                folioDescriptor.id = folio.getId();
                folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                boolean didChange = folio.updateWith(_key, folioDescriptor);
                entitlementsChanged = entitlementsChanged || didChange;
              }

              // Removing each handled product id leaves only folios without any entitlement. For
              // example, with A and B on p1, C on p2, and an entitlement only for p1, A and B get
              // p1's values and C is cleared by the next loop.
              gacetaFoliosByProductId.removeAll(entitlement.productId);

            }

            for (Folio folio : gacetaFoliosByProductId.values()) {
              FolioDescriptor folioDescriptor = new FolioDescriptor();
              folioDescriptor.id = folio.getId();
              folioDescriptor.entitlementType = "";

              boolean didChange = folio.updateWith(_key, folioDescriptor);
              entitlementsChanged = entitlementsChanged || didChange;
            }

            if (entitlementsChanged) {
              // Persisting happens inside the try, and foliosWereChanged stays false on success,
              // so the model is not persisted a second time below.
              _libraryModel.persist();
            }

          }
        } catch (EntitlementException e) {
          DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");

          // entitlementsChanged keeps track of updates already applied before the exception, so
          // those still get persisted below.
          if (clearIntegratorEntitlements(gacetaFoliosByProductId.values()) || entitlementsChanged) {
            foliosWereChanged = true;
          }

        }

      } else if (clearIntegratorEntitlements(gacetaFoliosByProductId.values())) {

        foliosWereChanged = true;

      }


      if (foliosWereChanged) {
        _libraryModel.persist();
      }

    }


  }

  private void doWorkForAdobeContentViewer() throws Throwable {
    // Folios to remove are collected first and removed after the loop, so the model's collection
    // is not modified while it is being iterated.
    List<Folio> toRemove = new ArrayList<Folio>();
    for (Folio folio : _libraryModel.getFolios().values()) {

      Operation op = folio.getCurrentStateChangingOperation();
      if (op instanceof BaseFolioDownload) {
        op.cancel();
      }

      if (!folio.isInstalled()) {
        toRemove.add(folio);
      }
    }

    if (toRemove.size() > 0) {
      // The model is updated and persisted before each removed folio is unpersisted.
      _libraryModel.removeFolios(_key, toRemove);
      _libraryModel.persist();

      for (Folio folio : toRemove) {
        folio.unpersist();
      }
    }

  }


  /**
   * Returns true if updateWith reports a change for any folio whose entitlement type is exactly
   * "integrator". All other folios are left untouched.
   */
  private boolean clearIntegratorEntitlements(Collection<Folio> folios) {

    boolean foliosWereModified = false;

    for (Folio folio : folios) {
      if ("integrator".equals(folio.getEntitlementType())) {

        FolioDescriptor folioDescriptor = new FolioDescriptor();
        folioDescriptor.id = folio.getId();
        folioDescriptor.entitlementType = "";

        boolean didChange = folio.updateWith(_key, folioDescriptor);
        foliosWereModified = foliosWereModified || didChange;
      }
    }

    return foliosWereModified;
  }

}
