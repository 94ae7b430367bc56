package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

/**
 * A {@code Binding<SignOut>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.</li>
 * <li>Injecting the fields of the most-derived class first.</li>
 * <li>Delegating injection to the supertype bindings.</li>
 * </ul>
 *
 * @generated
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut>
    implements MembersInjector<SignOut>, Provider<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.library.operation.SignOut", "members/mx.org.cydemex.gaceta.library.operation.SignOut", false, mx.org.cydemex.gaceta.library.operation.SignOut.class);
  }

  /**
   * Links this binding's required bindings into the specified {@link Linker}.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthenticationProvider", mx.org.cydemex.gaceta.library.operation.SignOut.class);
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("mx.org.cydemex.gaceta.entitlement.EntitlementService", mx.org.cydemex.gaceta.library.operation.SignOut.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", mx.org.cydemex.gaceta.library.operation.SignOut.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", mx.org.cydemex.gaceta.library.operation.SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("mx.org.cydemex.gaceta.persistence.PersistenceManager", mx.org.cydemex.gaceta.library.operation.SignOut.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", mx.org.cydemex.gaceta.library.operation.SignOut.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/mx.org.cydemex.gaceta.library.operation.Operation", mx.org.cydemex.gaceta.library.operation.SignOut.class, false, true);
  }

  /**
   * Adds the bindings needed to inject members to the given sets.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of SignOut.
   */
  @Override 
  public mx.org.cydemex.gaceta.library.operation.SignOut get() {
    mx.org.cydemex.gaceta.library.operation.SignOut result = new mx.org.cydemex.gaceta.library.operation.SignOut();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * Injects members in the most-derived class first.
   */
  @Override 
  public void injectMembers(mx.org.cydemex.gaceta.library.operation.SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    supertype.injectMembers(object);
  }

}
