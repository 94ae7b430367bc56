/*
 * Dagger 1 members injector for DpsWebViewGestureListener. It fills the TrackerService field and
 * then delegates to the members binding of the SimpleOnGestureListener supertype. It has no
 * provide key, so it never constructs listeners itself. attach must run first to resolve both
 * bindings.
 */
package mx.org.cydemex.gaceta.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener;

/**
 * A {@code Binder} of {@code DpsWebViewGestureListener}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // A null provide key means this binding only injects members into listeners built elsewhere.
    super(null, "members/mx.org.cydemex.gaceta.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerService", DpsWebViewGestureListener.class);
    // Requests the supertype's members binding, so any fields injected in the parent class are
    // filled too.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/mx.org.cydemex.gaceta.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    // This class's own field is set first, then the supertype binding fills its members.
    supertype.injectMembers(object);
  }
}
