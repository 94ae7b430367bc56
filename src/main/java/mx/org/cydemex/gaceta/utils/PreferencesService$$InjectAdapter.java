/*
 * Dagger binding that provides PreferencesService. attach requests the SharedPreferencesFactory
 * binding, getDependencies lists it as a constructor dependency, and get takes a factory from that
 * binding and passes it to the PreferencesService constructor. attach has to run before get,
 * because get reads the binding that attach stores.
 */
package mx.org.cydemex.gaceta.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injections adapter for the PreferencesService.
 *
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService>
    implements
      Provider<PreferencesService> {

  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  /** Constructs a new PreferencesService$$InjectAdapter */
  public PreferencesService$$InjectAdapter() {
    // The second key is the members key, and true marks the binding singleton, matching @Singleton
    // on PreferencesService.
    super("mx.org.cydemex.gaceta.utils.PreferencesService",
        "members/mx.org.cydemex.gaceta.utils.PreferencesService", true,
        PreferencesService.class);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    this.sharedPreferencesFactory =
        (Binding<SharedPreferencesFactory>) linker.requestBinding(
            "mx.org.cydemex.gaceta.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(this.sharedPreferencesFactory);
  }

  /** {@inheritDoc} */
  @Override
  public PreferencesService get() {
    return new PreferencesService(this.sharedPreferencesFactory.get());
  }
}
