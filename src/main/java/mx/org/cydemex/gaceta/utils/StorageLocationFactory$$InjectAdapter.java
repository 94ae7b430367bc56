/*
 * Dagger binding that provides StorageLocationFactory through its no-argument constructor. With no
 * dependencies it needs no attach or getDependencies, and the true flag marks it singleton.
 */
package mx.org.cydemex.gaceta.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger injections adapter for the StorageLocationFactory.
 *
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
    implements
      Provider<StorageLocationFactory> {


  public StorageLocationFactory$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.utils.StorageLocationFactory",
        "members/mx.org.cydemex.gaceta.utils.StorageLocationFactory", true,
        StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    return new StorageLocationFactory();
  }
}
