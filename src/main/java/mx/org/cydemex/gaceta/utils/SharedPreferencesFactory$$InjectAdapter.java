/*
 * Dagger binding for SharedPreferencesFactory. The class has no dependencies, so neither attach
 * nor getDependencies is overridden, and get only calls the no-argument constructor. The true flag
 * marks it singleton.
 */
package mx.org.cydemex.gaceta.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger injections adapter for the SharedPreferencesFactory.
 *
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
    implements
      Provider<SharedPreferencesFactory> {


  /** Constructs a new SharedPreferencesFactory$$InjectAdapter */
  public SharedPreferencesFactory$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.utils.SharedPreferencesFactory",
        "members/mx.org.cydemex.gaceta.utils.SharedPreferencesFactory", true,
        SharedPreferencesFactory.class);
  }

  /** {@inheritDoc} */
  @Override
  public SharedPreferencesFactory get() {
    return new SharedPreferencesFactory();
  }
}
