/*
 * Fills the static SignalFactory field that every SignalingArrayList reads in its field
 * initializers. The linker must call attach before inject, since inject reads the binding, and
 * inject must run before the first list is constructed.
 */
package mx.org.cydemex.gaceta.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Injects the static SignalFactory field of SignalingArrayList.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  
  @Override
  public void attach(Linker linker) {
	  _signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", SignalingArrayList.class);
  }

  @Override
  public void inject() {
	  SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
