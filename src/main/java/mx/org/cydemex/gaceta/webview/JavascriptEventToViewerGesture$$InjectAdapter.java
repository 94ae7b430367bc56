/*
 * Injects the gesture detector into a JavascriptEventToViewerGesture that other code constructs.
 * attach looks up the FolioViewGestureDetector binding, getDependencies lists it for injection
 * only, and injectMembers sets the field. There is no get, so this binding only fills objects that
 * already exist.
 */
package mx.org.cydemex.gaceta.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector;

/**
 * A binding for {@link JavascriptEventToViewerGesture}.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // A null provide key means the graph cannot create instances of this class, only inject their
    // members.
    super(null, "members/mx.org.cydemex.gaceta.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }

}
