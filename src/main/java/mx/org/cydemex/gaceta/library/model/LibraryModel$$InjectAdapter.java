/*
 * Lets Dagger build and fill in the singleton LibraryModel. attach() must run first: it asks the
 * Linker for one binding per dependency. get() then calls the two-argument constructor with the
 * SignalFactory and AuthenticationProvider bindings and passes the new object to injectMembers(),
 * which sets the seven package-visible fields. getDependencies() reports constructor bindings and
 * field bindings in separate sets.
 */
package mx.org.cydemex.gaceta.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.AssetUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<LibraryModel>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the LibraryModel's members
 * </ul>
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  /**
   * Each field holds a linked binding rather than a value; it stays null until attach() runs, so
   * get() or injectMembers() before that would fail.
   */
  private Binding<AssetUtils> _assetUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioFactory> _folioFactory;
  private Binding<OperationFactory> _operationFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  /**
   * SignalFactory is requested twice: this binding feeds the constructor argument, while
   * _signalFactory feeds the injected field of the same type.
   */
  private Binding<SignalFactory> _signalFactoryParam;

  public LibraryModel$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, true marking the binding as a
    // singleton, and the class used for loading.
    super("mx.org.cydemex.gaceta.library.model.LibraryModel", "members/mx.org.cydemex.gaceta.library.model.LibraryModel", true, LibraryModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup passes LibraryModel.class as the requester, so a missing binding can be reported
    // against this class.
    _signalFactoryParam = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", LibraryModel.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthenticationProvider", LibraryModel.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("mx.org.cydemex.gaceta.persistence.PersistenceManager", LibraryModel.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("mx.org.cydemex.gaceta.library.operation.OperationFactory", LibraryModel.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", LibraryModel.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("mx.org.cydemex.gaceta.model.FolioFactory", LibraryModel.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.AssetUtils", LibraryModel.class);
    _settingsService = (Binding<mx.org.cydemex.gaceta.configuration.SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", LibraryModel.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the two constructor arguments go into getBindings, because they are needed before an
    // instance exists.
    getBindings.add(_signalFactoryParam);
    getBindings.add(_authenticationProvider);
    // The field dependencies go into injectMembersBindings, since they are only needed after
    // construction.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public LibraryModel get() {
    // The constructor runs before any field is injected, so the LibraryModel constructor can use
    // only its two parameters.
    LibraryModel result = new LibraryModel(_signalFactoryParam.get(), _authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModel object) {
    // Each get() call asks the binding for its current instance, so repeated injection re-reads
    // every dependency.
    object._persistenceManager = _persistenceManager.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._folioFactory = _folioFactory.get();
    object._assetUtils = _assetUtils.get();
    object._settingsService = _settingsService.get();
  }

}
