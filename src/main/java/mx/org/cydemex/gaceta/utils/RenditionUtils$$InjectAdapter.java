/*
 * Dagger binding that creates RenditionUtils and fills its fields. attach looks up the
 * DeviceUtils, LibraryModel and FolioDescriptorUtils bindings, and getDependencies reports them
 * only as member dependencies, because the constructor takes no arguments. get calls that
 * constructor and then injectMembers. attach must run before get or injectMembers, since both read
 * the stored bindings. The true flag marks the binding singleton, matching @Singleton on
 * RenditionUtils.
 */
package mx.org.cydemex.gaceta.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.library.model.LibraryModel;

/**
 * A Dagger injections adapter for the RenditionUtils.
 *
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils>
    implements
      MembersInjector<RenditionUtils>,
      Provider<RenditionUtils> {

  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  /** Constructs a new RenditionUtils$$InjectAdapter */
  public RenditionUtils$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.utils.RenditionUtils",
        "members/mx.org.cydemex.gaceta.utils.RenditionUtils", true,
        RenditionUtils.class);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    this._deviceUtils =
        (Binding<DeviceUtils>) linker.requestBinding(
            "mx.org.cydemex.gaceta.utils.DeviceUtils", RenditionUtils.class);
    this._libraryModel =
        (Binding<LibraryModel>) linker.requestBinding(
            "mx.org.cydemex.gaceta.library.model.LibraryModel", RenditionUtils.class);
    this._folioDescriptorUtils =
        (Binding<FolioDescriptorUtils>) linker.requestBinding(
            "mx.org.cydemex.gaceta.utils.FolioDescriptorUtils", RenditionUtils.class);
    }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._deviceUtils);
    injectMembersBindings.add(this._libraryModel);
    injectMembersBindings.add(this._folioDescriptorUtils);
  }

  /** {@inheritDoc} */
  @Override
  public RenditionUtils get() {
    // The fields are null between construction and injectMembers, so the instance is not returned
    // until all three are set.
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(RenditionUtils object) {
    // These direct writes to package-private fields work because this adapter shares their
    // package.
    object._deviceUtils = this._deviceUtils.get();
    object._libraryModel = this._libraryModel.get();
    object._folioDescriptorUtils = this._folioDescriptorUtils.get();
  }
}
