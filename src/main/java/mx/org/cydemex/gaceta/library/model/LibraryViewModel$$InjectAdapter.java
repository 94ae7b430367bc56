/*
 * Builds LibraryViewModel instances for the Dagger object graph and fills their injected fields.
 * The linker first calls attach to resolve one binding per dependency. getDependencies then
 * reports those bindings, split into constructor arguments and member fields. get constructs the
 * object from the two constructor bindings and then hands it to injectMembers. attach must run
 * before get or injectMembers, because every binding field stays null until then.
 */
package mx.org.cydemex.gaceta.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.library.operation.OperationManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.RenditionUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * This class is responsible for constructing instances of {@link LibraryViewModel} and injecting
 * them with dependencies marked with @Inject annotations.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {

  private Binding<SignalFactory> parameterSignalFactoryBinding;
  private Binding<LibraryModel> parameterLibraryModelBinding;

  private Binding<LibraryModel> fieldLibraryModelBinding;
  private Binding<BackgroundExecutor> fieldExecutorBinding;
  private Binding<RenditionUtils> fieldRenditionUtilsBinding;
  private Binding<SettingsService> fieldSettingsServiceBinding;
  private Binding<OperationManager> fieldOperationManagerBinding;

  public LibraryViewModel$$InjectAdapter() {
    // The first key provides the type, the members/ key injects fields into an existing instance,
    // and true registers the binding as a singleton, so the graph keeps one LibraryViewModel.
    super("mx.org.cydemex.gaceta.library.model.LibraryViewModel", "members/mx.org.cydemex.gaceta.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    parameterSignalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", LibraryViewModel.class);
    // LibraryModel is requested twice under the same key, once for the constructor parameter and
    // once for the _libraryModel field, and each is held in its own binding.
    parameterLibraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", LibraryViewModel.class);
    fieldLibraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", LibraryViewModel.class);
    fieldExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    fieldRenditionUtilsBinding = (Binding<RenditionUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.RenditionUtils", LibraryViewModel.class);
    fieldSettingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", LibraryViewModel.class);
    fieldOperationManagerBinding = (Binding<OperationManager>) linker.requestBinding("mx.org.cydemex.gaceta.library.operation.OperationManager", LibraryViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field dependencies into injectMembersBindings,
    // so the linker knows which bindings are needed to create the object and which only to
    // populate it.
    getBindings.add(parameterSignalFactoryBinding);
    getBindings.add(parameterLibraryModelBinding);
    injectMembersBindings.add(fieldLibraryModelBinding);
    injectMembersBindings.add(fieldExecutorBinding);
    injectMembersBindings.add(fieldRenditionUtilsBinding);
    injectMembersBindings.add(fieldSettingsServiceBinding);
    injectMembersBindings.add(fieldOperationManagerBinding);
  }

  @Override
  public LibraryViewModel get() {
    // Fields are set only after the constructor returns, so the constructor cannot rely on this
    // adapter for them; LibraryViewModel injects itself through the application graph instead.
    LibraryViewModel result = new LibraryViewModel(parameterSignalFactoryBinding.get(), parameterLibraryModelBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryViewModel object) {
    // Each binding's get resolves the dependency from the graph, and the assignments target
    // package-private fields, which this adapter can reach because it sits in the same package.
    object._libraryModel = fieldLibraryModelBinding.get();
    object._executor = fieldExecutorBinding.get();
    object._renditionUtils = fieldRenditionUtilsBinding.get();
    object._settingsService = fieldSettingsServiceBinding.get();
    object._operationManager = fieldOperationManagerBinding.get();
  }
}
