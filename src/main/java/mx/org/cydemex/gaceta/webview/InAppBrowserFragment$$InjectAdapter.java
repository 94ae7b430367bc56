/*
 * Lets the Dagger object graph build and fill an InAppBrowserFragment. attach resolves the three
 * member dependencies through the Linker, getDependencies reports them, and injectMembers copies
 * each binding's current value into the fragment's package-private fields. get creates a fragment
 * with its no-arg constructor and then injects it, so attach must have run before either get or
 * injectMembers is called.
 */
package mx.org.cydemex.gaceta.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.web.WebViewUtils;

/**
 * A binding for {@link InAppBrowserFragment}.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;
  private Binding<WebViewUtils> _webViewUtils;

  public InAppBrowserFragment$$InjectAdapter() {
    // Provide key and members key both use the class name; the false flag marks the binding as not
    // singleton, so each get returns a new fragment.
    super("mx.org.cydemex.gaceta.webview.InAppBrowserFragment", "members/mx.org.cydemex.gaceta.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("mx.org.cydemex.gaceta.web.WebViewUtils", InAppBrowserFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("mx.org.cydemex.gaceta.utils.ExternalIntentHandler", InAppBrowserFragment.class);
    _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("mx.org.cydemex.gaceta.webview.WebViewClientFactory", InAppBrowserFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // All three go into injectBindings rather than getBindings because they are only used for
    // field injection, not passed to a constructor.
    injectBindings.add(_webViewUtils);
    injectBindings.add(_externalIntentHandler);
    injectBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }

}
