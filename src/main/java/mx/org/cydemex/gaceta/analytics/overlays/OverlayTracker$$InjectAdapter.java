/*
 * Dagger adapter that fills the two injected fields of an OverlayTracker. attach asks the linker
 * for the FolioViewUtils and TrackerService bindings by key, getDependencies reports both as
 * member-injection dependencies, and injectMembers copies each binding's instance into the
 * tracker. attach must run before injectMembers, or the binding fields are still null.
 */
package mx.org.cydemex.gaceta.analytics.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // The null provide key and the members/ key make this a members-only binding, and false marks
    // it as not a singleton.
    super(null, "members/mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    this._folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils", OverlayTracker.class);
    this._trackerService = (Binding<TrackerService>)linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerService", OverlayTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._folioViewUtils);
    injectMembersBindings.add(this._trackerService);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    object._folioViewUtils = this._folioViewUtils.get();
    object._trackerService = this._trackerService.get();
  }
}
