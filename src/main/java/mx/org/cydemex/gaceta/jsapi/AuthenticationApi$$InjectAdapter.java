/*
 * Supplies AuthenticationApi to the Dagger graph as a singleton. attach looks up the
 * AuthenticationProvider binding and the members binding of JsApiService, and getDependencies
 * lists them so the graph can link them. get constructs the service from the provider, then
 * injects inherited members. The bindings are null until attach runs, so get and injectMembers
 * depend on linking having happened first.
 */
package mx.org.cydemex.gaceta.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.auth.AuthenticationProvider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.jsapi.AuthenticationApi", "members/mx.org.cydemex.gaceta.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/mx.org.cydemex.gaceta.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    // Constructor injection happens first. injectMembers then fills the fields declared on
    // JsApiService through the supertype binding.
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
