/*
 * Dagger 1 binding for DpsWebViewClient. attach looks up the NetworkUtils and NavigationController
 * bindings, and injectMembers copies their instances into the client's package-private fields.
 * attach must run before get or injectMembers, because both binding fields stay null until the
 * linker fills them. get constructs a new client and then injects its members.
 */
package mx.org.cydemex.gaceta.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

/**
 * A {@code Binder} of {@code DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<NavigationController> _navigationController;

  public DpsWebViewClient$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call creates a new
    // client.
    super("mx.org.cydemex.gaceta.webview.DpsWebViewClient", "members/mx.org.cydemex.gaceta.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", DpsWebViewClient.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.NavigationController", DpsWebViewClient.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are reported as member-injection dependencies, since the client receives them through
    // fields after construction rather than through its constructor.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_navigationController);
  }

  @Override
  public DpsWebViewClient get() {
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsWebViewClient object) {
    // Each field gets whatever instance its binding currently provides.
    object._networkUtils = _networkUtils.get();
    object._navigationController = _navigationController.get();
  }
}
