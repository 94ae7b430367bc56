/*
 * Fills the static SignalFactory field that every SignalingHashMap reads while initializing its
 * signals. attach must run before inject, and inject must run before the first map is constructed.
 */
package mx.org.cydemex.gaceta.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Injects the static SignalFactory field of SignalingHashMap.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  
  @Override
  public void attach(Linker linker) {
	  _signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", SignalingHashMap.class);
  }

  @Override
  public void inject() {
	  SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
