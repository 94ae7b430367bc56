/*
 * Builds the singleton FolioViewModel for Dagger: attach resolves bindings for
 * OverlayBindingActionService and SignalFactory, getDependencies lists both as construction
 * dependencies, and get passes their current values to the constructor.
 */
package mx.org.cydemex.gaceta.folioview.model;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * mx.org.cydemex.gaceta.folioview.model.FolioViewModel
 * 
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {

  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the @Singleton annotation on
    // FolioViewModel.
    super("mx.org.cydemex.gaceta.folioview.model.FolioViewModel", "members/mx.org.cydemex.gaceta.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", FolioViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings rather than injectMembersBindings because they are constructor
    // arguments, not injected fields.
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  @Override
  public FolioViewModel get() {
    // Argument order must match the FolioViewModel constructor: binding service first, signal
    // factory second.
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  }

}
