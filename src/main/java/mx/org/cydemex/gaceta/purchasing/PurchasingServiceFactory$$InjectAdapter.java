/*
 * Lets Dagger build and fill PurchasingServiceFactory. attach looks up the SettingsService and
 * LoggingService bindings by key, and getDependencies reports both as members-injection
 * dependencies. get constructs the factory, then copies the two resolved values into its fields.
 * attach has to run before get or injectMembers, since until then both binding fields are null.
 */
package mx.org.cydemex.gaceta.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.logging.LoggingService;

public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;

  public PurchasingServiceFactory$$InjectAdapter() {
    // Passes the provide key, the members key, true as the singleton flag, and the class recorded
    // as the one requesting these bindings.
    super("mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory", "members/mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", PurchasingServiceFactory.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("mx.org.cydemex.gaceta.logging.LoggingService", PurchasingServiceFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled because the factory takes no constructor arguments; both
    // dependencies arrive through field injection.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }
}
