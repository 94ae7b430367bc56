package mx.org.cydemex.gaceta.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link AuthProgressDialogFactory}.
 * @generated
 */
public final class AuthProgressDialogFactory$$InjectAdapter
    extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory>
{
  public AuthProgressDialogFactory$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory", "members/mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }

}
