/*
 * Dagger 1 binding that supplies WebViewUtils through its no-argument constructor, with no
 * dependencies to link or members to inject.
 */
package mx.org.cydemex.gaceta.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code WebViewUtils}.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on WebViewUtils.
    super("mx.org.cydemex.gaceta.web.WebViewUtils", "members/mx.org.cydemex.gaceta.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }
}
