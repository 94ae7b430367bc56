/*
 * Dagger 1 members injector for DpsWebViewJavascriptInterface. attach resolves the
 * NavigationController, ExternalIntentHandler and ThreadUtils bindings, and injectMembers copies
 * one instance of each into the interface's fields. The provide key is null, so this binding never
 * constructs the interface; the interface's own constructor asks the graph to inject it. attach
 * must run before injectMembers.
 */
package mx.org.cydemex.gaceta.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * A {@code Binder} of {@code DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    // No provide key, because the constructor needs a handler and an overlay id that the graph
    // cannot supply.
    super(null, "members/mx.org.cydemex.gaceta.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("mx.org.cydemex.gaceta.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies, reported so the linker resolves each one before injection.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }
}
