/*
 * Supplies Dagger 1 members injection for OpenLinkActionTask. attach looks up six bindings by
 * fully qualified type name. getDependencies reports all six as members-injection dependencies.
 * injectMembers copies each binding's current instance into the task's package-visible fields. The
 * linker must call attach before injectMembers, because until then every Binding field is null.
 */
package mx.org.cydemex.gaceta.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The null provide key makes this binding inject members only; it never constructs tasks. The
    // false flag marks it as not a singleton, and the class is passed as the requester.
    super(null, "members/mx.org.cydemex.gaceta.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The second requestBinding argument names the requiring class, so the linker can report which
    // class needed a binding it could not resolve.
    _navigationController = (Binding<NavigationController>)linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("mx.org.cydemex.gaceta.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("mx.org.cydemex.gaceta.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("mx.org.cydemex.gaceta.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into getBindings, because the task is
    // built by its own constructor and only its fields are filled here.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
  }
  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // get() is called on every injection, so whether tasks share an instance depends on each
    // binding's scope, not on this adapter.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }
}
