/*
 * Picks the in-app purchasing backend that matches the configured marketplace and caches it, so
 * later callers get the same instance once one is created.
 */
package mx.org.cydemex.gaceta.purchasing;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.Marketplace;
import mx.org.cydemex.gaceta.logging.LoggingService;

@Singleton
public class PurchasingServiceFactory {
  @Inject LoggingService _loggingService;
  @Inject SettingsService _settingsService;

  private PurchasingService enabledPurchasingService = null;

  @Inject
  public PurchasingServiceFactory() {
  }

  /**
   * Synchronized so that concurrent first calls build only one service. When the marketplace is
   * neither GOOGLE nor AMAZON, the field stays null, null is returned, and the check runs again on
   * the next call.
   */
  public synchronized PurchasingService getPurchasingService() {
    if (enabledPurchasingService == null) {
      if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
        DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
        enabledPurchasingService = new GooglePurchasingService(_loggingService);
      } else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
        DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
        enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
      }
    }

    return enabledPurchasingService;
  }
}
