/*
 * Lets the dependency injection framework build FolioPreviewProvider. attach looks up bindings for
 * the three constructor arguments by key, getDependencies reports them, and get calls the
 * constructor with their values. attach must run before get, because the three binding fields stay
 * null until it does.
 */
package mx.org.cydemex.gaceta.library.preview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * A binding for mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The arguments register the provide key and a members key, mark the binding as a singleton,
    // and name FolioPreviewProvider as the class that requires it.
    super("mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider",
        "members/mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider",
        true, FolioPreviewProvider.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("mx.org.cydemex.gaceta.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into getBindings and none into injectMembersBindings, because the
    // provider receives its dependencies only through its constructor.
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  @Override
  public FolioPreviewProvider get() {
    // Each call constructs a new provider from the current values of the three bindings.
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }

}
