package mx.org.cydemex.gaceta.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.library.model.LibraryModel;

/**
 * A binding for {@link AuthenticationHandlerFactory}.
 * @generated
 */
public final class AuthenticationHandlerFactory$$InjectAdapter
    extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory>
{
  public AuthenticationHandlerFactory$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory", "members/mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  private Binding<LibraryModel> _libraryModel;

  @SuppressWarnings("unchecked")
@Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._libraryModel = _libraryModel.get();
  }

}
