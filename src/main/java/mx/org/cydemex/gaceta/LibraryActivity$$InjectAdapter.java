/*
 * Dagger binding that creates LibraryActivity instances and injects the activity's eight service
 * fields, plus the injected members of its superclass PurchasingActivity. attach resolves each
 * dependency by key through the linker, and getDependencies reports every one of them as a
 * members-injection dependency. get and injectMembers read from those bindings, so attach must run
 * before either is called. One binding differs from the rest: it targets the superclass's members
 * injector instead of a provided value.
 */
package mx.org.cydemex.gaceta;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory;
import mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.purchasing.PurchasingActivity;
import mx.org.cydemex.gaceta.utils.AssetUtils;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * This binding injects the superclass's own fields into the same object rather than providing a
   * PurchasingActivity instance.
   */
  private Binding<PurchasingActivity> purchasingActivity;

  public LibraryActivity$$InjectAdapter() {
    // The first key is used for provision and the members/ key for members injection; false means
    // each get builds a new activity.
    super("mx.org.cydemex.gaceta.LibraryActivity", "members/mx.org.cydemex.gaceta.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("mx.org.cydemex.gaceta.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix requests PurchasingActivity's members injector rather than a provider
    // for the class.
    purchasingActivity = (Binding<PurchasingActivity>) linker.requestBinding("members/mx.org.cydemex.gaceta.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // Listing the superclass binding here makes the linker link it along with this class's own
    // dependencies.
    injectMembersBindings.add(purchasingActivity);
  }

  @Override
  public LibraryActivity get() {
    // The no-argument constructor already injects through the application graph, so injectMembers
    // sets the fields a second time.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // Each get() returns whatever the linked binding supplies. Whether that value is shared or
    // fresh depends on how the providing module declares it.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Runs after this class's fields are set and fills PurchasingActivity's injected fields on the
    // same object.
    purchasingActivity.injectMembers(object);
  }

}
