/*
 * Dagger 1 members-injection binding for CoverGridView. It resolves and fills the four service
 * fields the view reads in its constructor: device utils, settings, library model and asset utils.
 * It declares no parent binding, so only these four fields are set.
 */
package mx.org.cydemex.gaceta.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.utils.AssetUtils;
import mx.org.cydemex.gaceta.utils.DeviceUtils;

public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    // The null provide key means it only injects an existing view; the view calls `inject(this)`
    // on itself.
    super(null, "members/mx.org.cydemex.gaceta.library.CoverGridView", false, CoverGridView.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.AssetUtils", CoverGridView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // All four are field dependencies; none feed a constructor.
    injectBindings.add(_deviceUtils);
    injectBindings.add(_settingsService);
    injectBindings.add(_libraryModel);
    injectBindings.add(_assetUtils);
  }

  @Override
  public void injectMembers(CoverGridView object) {
    // Each field is assigned from its binding's `get()` in turn; there is no parent injection step
    // after them.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }
}
