/*
 * Supplies OverlayFactory instances to a Dagger 1 object graph and fills the fourteen @Inject
 * fields of existing ones. The graph first calls attach, which looks up one binding per field by
 * its fully qualified type key. getDependencies then reports those same bindings so the graph can
 * link them. Only after that can get or injectMembers run, because both dereference the saved
 * bindings. get builds a new OverlayFactory with its no-argument constructor and hands all field
 * filling to injectMembers.
 */
package mx.org.cydemex.gaceta.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.content.MediaPlaybackManager;
import mx.org.cydemex.gaceta.content.RendererFactory;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.BitmapUtils;
import mx.org.cydemex.gaceta.utils.MediaUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * A {@code dagger.internal.Binding} representing field injections only.
 *
 * This KEY must be an <b>exact</b> match when looking up this injection in the
 * object graph.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  /**
   * There is one binding per injected field of OverlayFactory, named the same as the target field.
   * Each stays null until attach runs.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  /** Constructor. */
  public OverlayFactory$$InjectAdapter() {
    // The arguments are the provision key (the class name), the members-injection key (the same
    // name prefixed with members/), true to mark the binding as a singleton to match the
    // @Singleton annotation on OverlayFactory, and OverlayFactory.class as the class that requires
    // it.
    super("mx.org.cydemex.gaceta.content.overlays.OverlayFactory", "members/mx.org.cydemex.gaceta.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Requests and saves the bindings for each injected field.
   */
  @SuppressWarnings("unchecked") // DI is inherently not typesafe.
  @Override public void attach(Linker linker) {
    // Each key is the bare fully qualified type name with no qualifier, so it matches the graph's
    // unqualified binding for that type. OverlayFactory.class is passed as the requester. The cast
    // is unchecked because requestBinding returns Binding<?>.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("mx.org.cydemex.gaceta.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("mx.org.cydemex.gaceta.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>)linker.requestBinding("mx.org.cydemex.gaceta.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("mx.org.cydemex.gaceta.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("mx.org.cydemex.gaceta.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>)linker.requestBinding("mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("mx.org.cydemex.gaceta.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("mx.org.cydemex.gaceta.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("mx.org.cydemex.gaceta.utils.MediaUtils", OverlayFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils", OverlayFactory.class);
  }

  /** Used by the object graph to gather the complete list of dependencies. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> dependencies) {
    // This must list exactly the bindings saved in attach and used in injectMembers. Keep all
    // three in step when a field is added or removed.
    dependencies.add(_rendererFactory);
    dependencies.add(_folioViewUtils);
    dependencies.add(_bitmapFactory);
    dependencies.add(_pdfManager);
    dependencies.add(_folioViewModel);
    dependencies.add(_threadUtils);
    dependencies.add(_signalFactory);
    dependencies.add(_activityLifecycleService);
    dependencies.add(_bindingService);
    dependencies.add(_bitmapUtils);
    dependencies.add(_executor);
    dependencies.add(_mediaManager);
    dependencies.add(_mediaUtils);
    dependencies.add(_instantViewingUtils);
  }

  /**
   * Constructs an instance of the element associated with this binding
   * with all dependencies fulfilled.
   */
  @Override public OverlayFactory get() {
    // Construction and injection are separate steps, so every injected field is still null while
    // OverlayFactory's constructor runs.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /** Injects the fields that are represented by this binding. */
  @Override public void injectMembers(OverlayFactory object) {
    // Each get() asks the dependency's own binding for an instance, so whether it is shared or
    // fresh is decided there. The assignments are independent of each other, so their order does
    // not matter.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }
}
