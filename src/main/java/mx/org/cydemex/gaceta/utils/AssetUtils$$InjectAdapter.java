/*
 * Dagger binding that builds the singleton AssetUtils by passing the linked Context to its
 * constructor. The Context is listed as a get binding because it is a constructor argument.
 */
package mx.org.cydemex.gaceta.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils>
    implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.utils.AssetUtils", "members/mx.org.cydemex.gaceta.utils.AssetUtils", true, AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    // context must already be linked by attach before this runs.
    return new AssetUtils(context.get());
  }

}
