/*
 * Provides ContentFactory instances for a Dagger 1 object graph and fills in their fields. attach
 * looks up a binding for each of the seven dependencies by its fully qualified class name.
 * getDependencies reports those bindings to the graph, and get builds a ContentFactory with its
 * no-argument constructor and then hands it to injectMembers. attach must run before get or
 * injectMembers, because both read the binding fields that attach sets.
 */
package mx.org.cydemex.gaceta.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;

@SuppressWarnings("all")
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key. The true flag
    // registers the binding as a singleton, matching the @Singleton annotation on ContentFactory.
    super("mx.org.cydemex.gaceta.content.ContentFactory", "members/mx.org.cydemex.gaceta.content.ContentFactory", true, ContentFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Every request names ContentFactory.class as the class that requires the dependency.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("mx.org.cydemex.gaceta.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("mx.org.cydemex.gaceta.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("mx.org.cydemex.gaceta.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("mx.org.cydemex.gaceta.utils.ActivityLifecycleService", ContentFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into injectMembersBindings and none into getBindings. The constructor
    // takes no arguments, so every dependency arrives through field injection.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentFactory object) {
    // Each dependency is resolved when injection runs. The target fields are package-private, so
    // this code must sit in the same package as ContentFactory.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
