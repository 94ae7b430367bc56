/*
 * Lets the Dagger graph supply a WebViewClientFactory by calling its no-arg constructor; there are
 * no dependencies to attach.
 */
package mx.org.cydemex.gaceta.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link WebViewClientFactory}.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    // The true flag marks the binding as singleton, so the graph reuses one instance.
    super("mx.org.cydemex.gaceta.webview.WebViewClientFactory", "members/mx.org.cydemex.gaceta.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    return new WebViewClientFactory();
  }

}
