/*
 * Dagger binding for SignalFactory, marked singleton; get builds a new instance with no members to
 * inject.
 */
package mx.org.cydemex.gaceta.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.signal.SignalFactory", "members/mx.org.cydemex.gaceta.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    return new SignalFactory();
  }
}
