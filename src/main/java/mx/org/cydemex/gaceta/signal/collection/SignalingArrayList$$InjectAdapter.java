/*
 * Dagger binding that supplies SignalingArrayList instances. It has no dependencies to link, and
 * get builds a fresh, empty list on each call because the binding is not marked singleton.
 */
package mx.org.cydemex.gaceta.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList>
    implements Provider<SignalingArrayList> {
  public SignalingArrayList$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.signal.collection.SignalingArrayList<E>", "members/mx.org.cydemex.gaceta.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    return new SignalingArrayList();
  }
}
