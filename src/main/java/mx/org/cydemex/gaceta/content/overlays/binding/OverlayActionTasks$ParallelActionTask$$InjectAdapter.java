/*
 * Provides Dagger 1 members injection for ParallelActionTask: attach resolves the
 * BackgroundExecutor binding by name, getDependencies reports it as a members dependency, and
 * injectMembers assigns its instance to the task's field. attach must come first, or the field
 * copy dereferences null.
 */
package mx.org.cydemex.gaceta.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // A null provide key means this adapter only fills fields of an already constructed task.
    super(null, "members/mx.org.cydemex.gaceta.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }
  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
