/*
 * Dagger binding for SignalingHashMap with no dependencies to link. Being non-singleton, get
 * returns a new empty map on each call, which needs the static factory to be injected first.
 */
package mx.org.cydemex.gaceta.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap>
    implements Provider<SignalingHashMap> {
  public SignalingHashMap$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.signal.collection.SignalingHashMap<K, V>", "members/mx.org.cydemex.gaceta.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    return new SignalingHashMap();
  }
}
