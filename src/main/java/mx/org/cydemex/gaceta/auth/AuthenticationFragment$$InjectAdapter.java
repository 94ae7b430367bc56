package mx.org.cydemex.gaceta.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

/**
 * A binding for {@link AuthenticationFragment}.
 * @generated
 */
public final class AuthenticationFragment$$InjectAdapter
    extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment>
{
  public AuthenticationFragment$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.auth.AuthenticationFragment", "members/mx.org.cydemex.gaceta.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  @SuppressWarnings("unchecked")
@Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("mx.org.cydemex.gaceta.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationFragment object) {
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
