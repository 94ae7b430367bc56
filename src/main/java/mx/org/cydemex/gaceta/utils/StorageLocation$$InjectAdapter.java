/*
 * Member-only Dagger binding for StorageLocation: it implements MembersInjector but not Provider,
 * so it never constructs an instance and only fills _storageUtils and _fileUtils on an existing
 * one. StorageLocation's constructors call inject(this) on the application graph before they use
 * _fileUtils. attach must run before injectMembers, which reads the bindings that attach stores.
 */
package mx.org.cydemex.gaceta.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger injections adapter for the StorageLocation.
 *
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
    implements
      MembersInjector<StorageLocation> {

  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils>  _fileUtils;

  /** Constructs a new StorageLocation$$InjectAdapter */
  public StorageLocation$$InjectAdapter() {
    // A null provide key and a false singleton flag fit a binding that supplies no instances.
    super(null, "members/mx.org.cydemex.gaceta.utils.StorageLocation",
        false, StorageLocation.class);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    this._storageUtils =
        (Binding<StorageUtils>) linker.requestBinding(
            "mx.org.cydemex.gaceta.utils.StorageUtils", StorageLocation.class);
    this._fileUtils =
        (Binding<FileUtils>) linker.requestBinding(
            "mx.org.cydemex.gaceta.utils.FileUtils", StorageLocation.class);
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._storageUtils);
    injectMembersBindings.add(this._fileUtils);
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(StorageLocation object) {
    object._storageUtils = this._storageUtils.get();
    object._fileUtils = this._fileUtils.get();
  }
}
