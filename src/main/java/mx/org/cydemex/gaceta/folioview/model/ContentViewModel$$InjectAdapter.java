/*
 * Injects the SignalFactory field of ContentViewModel objects: attach looks up the factory binding
 * by its key, getDependencies reports it as a member dependency, and injectMembers copies its
 * current value into the field.
 */
package mx.org.cydemex.gaceta.folioview.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.signal.SignalFactory;

public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {

  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // Only a members key is given, with a null provide key and false for singleton, so this
    // binding fills fields of existing objects and never constructs one.
    super(null, "members/mx.org.cydemex.gaceta.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", ContentViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
