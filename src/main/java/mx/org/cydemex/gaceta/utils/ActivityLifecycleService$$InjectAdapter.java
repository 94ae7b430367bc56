/*
 * Dagger binding that builds ActivityLifecycleService through its constructor, passing in the
 * linked application and signal factory.
 */
package mx.org.cydemex.gaceta.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.signal.SignalFactory;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService>
    implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the class annotation.
    super("mx.org.cydemex.gaceta.utils.ActivityLifecycleService", "members/mx.org.cydemex.gaceta.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Both bindings must be linked here before get runs, since get reads them.
    app = (Binding<MainApplication>) linker.requestBinding("mx.org.cydemex.gaceta.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as get bindings because they feed the constructor rather than fields.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }
}
