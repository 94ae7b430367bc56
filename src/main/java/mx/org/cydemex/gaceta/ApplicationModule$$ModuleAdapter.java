/*
 * Registers ApplicationModule's providers with the Dagger 1 runtime through plain method calls.
 * The adapter gives the runtime three things: the module's injectable type keys, its
 * static-injection classes and its flags. It also creates a module instance when needed and fills
 * a key-to-binding map in getBindings. Each nested adapter is a Binding that wraps one provider
 * method. Its constructor records the key and the singleton flag, attach asks the Linker for any
 * parameter bindings, getDependencies reports them for validation, and get forwards to the module
 * method. Linking must call attach before get, because the dependency fields start null.
 */
package mx.org.cydemex.gaceta;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * Typed to ApplicationModule, so the inherited module field that getBindings hands to every nested
 * adapter is an ApplicationModule, and the adapters can call its package-private provider methods
 * directly.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<mx.org.cydemex.gaceta.ApplicationModule> {
  /**
   * Members-injection keys, one for each class listed in the module's injects attribute. The
   * members/ prefix marks a key for filling the fields of an existing object rather than providing
   * a new one. ObjectGraph.inject and get reject entry-point types whose key is absent from this
   * list, so a class added to the annotation needs a matching entry here.
   */
  private static final String[] INJECTS = { "members/mx.org.cydemex.gaceta.utils.ActivityLifecycleService", "members/mx.org.cydemex.gaceta.utils.AlertUtils", "members/mx.org.cydemex.gaceta.analytics.AnalyticsAppStartCloseMonitor", "members/mx.org.cydemex.gaceta.jsapi.AnalyticsApi", "members/mx.org.cydemex.gaceta.analytics.AnalyticsFolioController", "members/mx.org.cydemex.gaceta.analytics.AnalyticsOverlayTrackingMonitor", "members/mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper", "members/mx.org.cydemex.gaceta.model.Article", "members/mx.org.cydemex.gaceta.folioview.cache.ArticleCacheUtilities", "members/mx.org.cydemex.gaceta.folioview.controller.ArticleContentViewController", "members/mx.org.cydemex.gaceta.folioview.view.ArticleInfoView", "members/mx.org.cydemex.gaceta.library.operation.ArticleParse", "members/mx.org.cydemex.gaceta.folioview.controller.ArticleViewController", "members/mx.org.cydemex.gaceta.content.AssetView", "members/mx.org.cydemex.gaceta.auth.AuthenticationFragment", "members/mx.org.cydemex.gaceta.auth.AuthenticationHandler", "members/mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory", "members/mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory", "members/mx.org.cydemex.gaceta.content.overlays.BackgroundAudioService", "members/mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", "members/mx.org.cydemex.gaceta.image.BitmapFactory", "members/mx.org.cydemex.gaceta.image.BitmapPool", "members/mx.org.cydemex.gaceta.utils.BitmapUtils", "members/mx.org.cydemex.gaceta.content.overlays.ButtonOverlayView", "members/mx.org.cydemex.gaceta.configuration.SettingsService", "members/mx.org.cydemex.gaceta.utils.ConnectivityBroadcastReceiver", "members/mx.org.cydemex.gaceta.content.ContentFactory", "members/mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegateFactory", "members/mx.org.cydemex.gaceta.folioview.model.ContentViewModel", "members/mx.org.cydemex.gaceta.library.CoverGridView", "members/mx.org.cydemex.gaceta.library.CoverView", "members/mx.org.cydemex.gaceta.content.overlays.CrossfadeOverlayView", "members/mx.org.cydemex.gaceta.content.CrossfadeView", "members/mx.org.cydemex.gaceta.content.overlays.CustomVideoControls", "members/mx.org.cydemex.gaceta.content.overlays.CustomVideoView", "members/mx.org.cydemex.gaceta.jsapi.DeviceApi", "members/mx.org.cydemex.gaceta.jsapi.ConfigurationApi", "members/mx.org.cydemex.gaceta.utils.DeviceUtils", "members/mx.org.cydemex.gaceta.jsapi.DialogApi", "members/mx.org.cydemex.gaceta.entitlement.DirectEntitlementParser", "members/mx.org.cydemex.gaceta.entitlement.DirectEntitlementService", "members/mx.org.cydemex.gaceta.distribution.DistributionService", "members/mx.org.cydemex.gaceta.webview.DpsAbstractWebView", "members/mx.org.cydemex.gaceta.webview.DpsWebViewClient", "members/mx.org.cydemex.gaceta.webview.DpsWebViewGestureListener", "members/mx.org.cydemex.gaceta.webview.DpsWebViewJavascriptInterface", "members/mx.org.cydemex.gaceta.library.EntitlementBannerView", "members/mx.org.cydemex.gaceta.entitlement.EntitlementService", "members/mx.org.cydemex.gaceta.entitlement.EntitlementXmlParser", "members/mx.org.cydemex.gaceta.utils.ExternalIntentHandler", "members/mx.org.cydemex.gaceta.utils.FileUtils", "members/mx.org.cydemex.gaceta.model.Folio", "members/mx.org.cydemex.gaceta.folioview.FolioActivity", "members/mx.org.cydemex.gaceta.library.operation.FolioArchive", "members/mx.org.cydemex.gaceta.utils.FolioDescriptorUtils", "members/mx.org.cydemex.gaceta.model.FolioFactory", "members/mx.org.cydemex.gaceta.jsapi.FolioDataApi", "members/mx.org.cydemex.gaceta.library.operation.FolioDownload", "members/mx.org.cydemex.gaceta.library.FolioOpenController", "members/mx.org.cydemex.gaceta.library.operation.FolioParse", "members/mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider", "members/mx.org.cydemex.gaceta.library.preview.FolioPreviewProviderDependencyFactory", "members/mx.org.cydemex.gaceta.library.operation.FolioPurchase", "members/mx.org.cydemex.gaceta.library.operation.FolioUpdate", "members/mx.org.cydemex.gaceta.folioview.controller.FolioViewController", "members/mx.org.cydemex.gaceta.folioview.model.FolioViewModel", "members/mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils", "members/mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader", "members/mx.org.cydemex.gaceta.library.operation.GetFolioInfo", "members/mx.org.cydemex.gaceta.content.overlays.FullscreenVideoActivity", "members/mx.org.cydemex.gaceta.HtmlLibraryFragment", "members/mx.org.cydemex.gaceta.library.HtmlLibraryView", "members/mx.org.cydemex.gaceta.content.HtmlAssetView", "members/mx.org.cydemex.gaceta.net.HttpUrlConnectionFactory", "members/mx.org.cydemex.gaceta.utils.HttpUtils", "members/mx.org.cydemex.gaceta.content.overlays.ImageOverlayView", "members/mx.org.cydemex.gaceta.content.overlays.ImagePanOverlayView", "members/mx.org.cydemex.gaceta.content.overlays.ImageSequenceOverlayView", "members/mx.org.cydemex.gaceta.webview.JavascriptEventToViewerGesture", "members/mx.org.cydemex.gaceta.jsapi.JsApiMediator", "members/mx.org.cydemex.gaceta.utils.JsonUtils", "members/mx.org.cydemex.gaceta.LibraryActivity", "members/mx.org.cydemex.gaceta.jsapi.LibraryApi", "members/mx.org.cydemex.gaceta.jsapi.LibraryApiMediator", "members/mx.org.cydemex.gaceta.library.model.LibraryModel", "members/mx.org.cydemex.gaceta.library.operation.LibraryUpdate", "members/mx.org.cydemex.gaceta.library.model.LibraryViewModel", "members/mx.org.cydemex.gaceta.library.operation.LoadPreview", "members/mx.org.cydemex.gaceta.logging.LoggingService", "members/mx.org.cydemex.gaceta.content.MediaPlaybackManager", "members/mx.org.cydemex.gaceta.utils.MediaUtils", "members/mx.org.cydemex.gaceta.content.MemoryManager", "members/mx.org.cydemex.gaceta.persistence.ModelObjectCache", "members/mx.org.cydemex.gaceta.content.overlays.MultiStateOverlayView", "members/mx.org.cydemex.gaceta.NativeLibraryFragment", "members/mx.org.cydemex.gaceta.folioview.controller.NavigationController", "members/mx.org.cydemex.gaceta.utils.NetworkUtils", "members/mx.org.cydemex.gaceta.utils.NotificationHelper", "members/mx.org.cydemex.gaceta.analytics.OmnitureTracker", "members/mx.org.cydemex.gaceta.library.operation.OperationFactory", "members/mx.org.cydemex.gaceta.library.operation.OperationManager", "members/mx.org.cydemex.gaceta.model.OtherFolioPart", "members/mx.org.cydemex.gaceta.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/mx.org.cydemex.gaceta.content.overlays.binding.OverlayActionTasks$ParallelActionTask", "members/mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService", "members/mx.org.cydemex.gaceta.analytics.overlays.OverlayStartTracker", "members/mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker", "members/mx.org.cydemex.gaceta.library.operation.PartDownload", "members/mx.org.cydemex.gaceta.pdf.PdfManager", "members/mx.org.cydemex.gaceta.persistence.PersistenceManager", "members/mx.org.cydemex.gaceta.library.operation.PersistenceUtils", "members/mx.org.cydemex.gaceta.library.PreviewCachingStrategyFactory", "members/mx.org.cydemex.gaceta.utils.PreferencesService", "members/mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory", "members/mx.org.cydemex.gaceta.jsapi.ReadingApi", "members/mx.org.cydemex.gaceta.jsapi.ReadingApiMediator", "members/mx.org.cydemex.gaceta.library.operation.RegisterReceipt", "members/mx.org.cydemex.gaceta.content.RendererFactory", "members/mx.org.cydemex.gaceta.utils.RenditionUtils", "members/mx.org.cydemex.gaceta.content.overlays.ScrollableFrameOverlayView", "members/mx.org.cydemex.gaceta.utils.factories.ScrollerFactory", "members/mx.org.cydemex.gaceta.folioview.view.ScrollView2D", "members/mx.org.cydemex.gaceta.placeholder.SdcardBrowserActivity", "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder", "members/mx.org.cydemex.gaceta.model.Section", "members/mx.org.cydemex.gaceta.library.operation.SectionDownload", "members/mx.org.cydemex.gaceta.library.operation.SectionUpdate", "members/mx.org.cydemex.gaceta.library.settings.SettingsActivity", "members/mx.org.cydemex.gaceta.jsapi.SettingsApi", "members/mx.org.cydemex.gaceta.library.settings.SettingsFragment", "members/mx.org.cydemex.gaceta.utils.SharedPreferencesFactory", "members/mx.org.cydemex.gaceta.signal.SignalFactory", "members/mx.org.cydemex.gaceta.library.operation.SignIn", "members/mx.org.cydemex.gaceta.library.operation.SignOut", "members/mx.org.cydemex.gaceta.utils.StorageLocation", "members/mx.org.cydemex.gaceta.utils.StorageLocationFactory", "members/mx.org.cydemex.gaceta.library.settings.StorageSelectorFragment", "members/com.nostra13.universalimageloader.utils.StorageUtils", "members/mx.org.cydemex.gaceta.webview.InAppBrowserFragment", "members/mx.org.cydemex.gaceta.instantviewing.InstantDownloadUtils", "members/mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils", "members/mx.org.cydemex.gaceta.content.overlays.SlideshowAnimator", "members/mx.org.cydemex.gaceta.library.operation.StackDownloadManager", "members/mx.org.cydemex.gaceta.utils.factories.StreamFactory", "members/mx.org.cydemex.gaceta.model.Subscription", "members/mx.org.cydemex.gaceta.library.operation.Subscribe", "members/mx.org.cydemex.gaceta.jsapi.TransactionApi", "members/mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils", "members/mx.org.cydemex.gaceta.folioview.toc.TocListAdapter", "members/mx.org.cydemex.gaceta.folioview.toc.TocListView", "members/mx.org.cydemex.gaceta.folioview.toc.TocListItemView", "members/mx.org.cydemex.gaceta.analytics.TrackerService", "members/mx.org.cydemex.gaceta.analytics.TrackerServiceUtils", "members/android.support.v4.util.TimeUtils", "members/mx.org.cydemex.gaceta.persistence.UpgradeHelper", "members/mx.org.cydemex.gaceta.analytics.overlays.VideoOverlayTracker", "members/mx.org.cydemex.gaceta.content.overlays.VideoOverlayView", "members/mx.org.cydemex.gaceta.folioview.model.VideoOverlayViewModel", "members/mx.org.cydemex.gaceta.folioview.controller.ViewControllerFactory", "members/com.adobe.dps.sdk.ViewerSdkService", "members/mx.org.cydemex.gaceta.utils.factories.ViewFactory", "members/mx.org.cydemex.gaceta.library.operation.ViewFolio", "members/mx.org.cydemex.gaceta.content.overlays.web.WebOverlayView", "members/mx.org.cydemex.gaceta.WebViewActivity", "members/mx.org.cydemex.gaceta.web.WebViewUtils" };
  /**
   * Classes whose static injectable fields are filled when injectStatics is called on the graph.
   * It mirrors the annotation's staticInjections list of 14 classes, including ARApp from outside
   * the app package.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { mx.org.cydemex.gaceta.image.BitmapFactory.class, mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils.class, mx.org.cydemex.gaceta.library.operation.BaseFolioDownload.class, mx.org.cydemex.gaceta.library.operation.BaseSectionDownload.class, mx.org.cydemex.gaceta.library.operation.FolioArchive.class, mx.org.cydemex.gaceta.model.Article.class, mx.org.cydemex.gaceta.model.Folio.class, mx.org.cydemex.gaceta.pdf.MuPdfLibrary.class, mx.org.cydemex.gaceta.model.OtherFolioPart.class, mx.org.cydemex.gaceta.model.Section.class, mx.org.cydemex.gaceta.signal.collection.SignalingHashMap.class, mx.org.cydemex.gaceta.signal.collection.SignalingArrayList.class, mx.org.cydemex.gaceta.model.Subscription.class, com.adobe.reader.ARApp.class };
  /**
   * No included modules, so the only bindings this module contributes are the ones put into the
   * map in getBindings.
   */
  private static final Class<?>[] INCLUDES = { };
  
  public ApplicationModule$$ModuleAdapter() {
    // Arguments in order: the entry-point keys, the static-injection classes, overrides false so
    // these bindings cannot replace others with the same key, no includes, complete true so every
    // dependency must resolve within the graph, and library true so bindings not reached from an
    // entry point are not reported as unused.
    super(INJECTS, STATIC_INJECTIONS,
        false  /*overrides*/, INCLUDES, true  /*complete*/, true  /*library*/);
  }
  
  /**
   * Called when the runtime must build the module itself. The no-argument constructor leaves the
   * stored application null, so the providers that read it only work when the graph was created
   * from an instance built with a MainApplication.
   */
  @Override protected mx.org.cydemex.gaceta.ApplicationModule newModule() {
    return new mx.org.cydemex.gaceta.ApplicationModule();
  }
  
  /**
   * Adds one binding per provider method, keyed by the fully qualified name of its return type.
   * Requests are matched by these strings alone, so a key that differs from the type name by even
   * a character makes the binding unreachable. Every adapter receives the same module instance and
   * therefore sees the same application reference.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    // This key and the next two lead to the same stored application under three types, so
    // Application, MainApplication and Context requests all resolve to one object.
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("mx.org.cydemex.gaceta.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // The graph is itself bindable, which lets injected code look up further objects after
    // construction.
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // The key is the helper's type; the provider method's different prefix only appears in the
    // error description, never in lookup.
    map.put("mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("mx.org.cydemex.gaceta.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("mx.org.cydemex.gaceta.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.put("mx.org.cydemex.gaceta.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    map.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }
  
  /**
   * Binding for Application. The provider takes no parameters, so this class keeps Binding's
   * default attach and getDependencies, which request and report nothing.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<android.app.Application>
      implements Provider<android.app.Application> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideApplicationProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Key, null members key, singleton false because the provider carries no @Singleton, and a
      // description naming the provider method that the runtime shows in error messages.
      super("android.app.Application", null, false, "mx.org.cydemex.gaceta.ApplicationModule.provideApplication()");
      this.module = module;
      // Library bindings are skipped by the unused-binding check, so this one may go unrequested
      // without failing validation.
      setLibrary(true);
    }
    
    @Override public android.app.Application get() {
      // Not cached in the adapter. With singleton false the runtime calls this on every request,
      // and each call returns the module's stored application.
      return module.provideApplication();
    }
  }
  
  /**
   * Same shape as the Application binding, but typed as MainApplication for callers that need its
   * own methods, such as the graph accessor that other providers below also use.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<mx.org.cydemex.gaceta.MainApplication>
      implements Provider<mx.org.cydemex.gaceta.MainApplication> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideMainApplicationProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Unscoped like the Application binding; it can still only return the single stored
      // application.
      super("mx.org.cydemex.gaceta.MainApplication", null, false, "mx.org.cydemex.gaceta.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public mx.org.cydemex.gaceta.MainApplication get() {
      return module.provideMainApplication();
    }
  }
  
  /**
   * Context binding backed by the application object. Anything injected with Context therefore
   * receives the application rather than an activity.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<android.content.Context>
      implements Provider<android.content.Context> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideContextProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      super("android.content.Context", null, false, "mx.org.cydemex.gaceta.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public android.content.Context get() {
      return module.provideContext();
    }
  }
  
  /**
   * Graph binding without a scope, so each request asks the application for its graph again
   * through the provider.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<dagger.ObjectGraph>
      implements Provider<dagger.ObjectGraph> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideGraphProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Singleton false here means the adapter keeps no copy; whichever graph the application
      // holds when get runs is returned.
      super("dagger.ObjectGraph", null, false, "mx.org.cydemex.gaceta.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public dagger.ObjectGraph get() {
      return module.provideGraph();
    }
  }
  
  /**
   * Resources binding; unscoped, so each request reads the application's Resources through the
   * provider.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<android.content.res.Resources>
      implements Provider<android.content.res.Resources> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideResourcesProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      super("android.content.res.Resources", null, false, "mx.org.cydemex.gaceta.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public android.content.res.Resources get() {
      return module.provideResources();
    }
  }
  
  /**
   * Binding for the database helper. Unlike the adapters above, it depends on another binding,
   * Context, which it must link in attach before get can run.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper>
      implements Provider<mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    /**
     * Filled by attach during linking; it stays null until then, and get would throw if called
     * earlier.
     */
    private Binding<android.content.Context> appContext;
    
    public ProvidesApplicationOpenHelperProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Singleton true matches @Singleton on the provider. The runtime keeps the first helper
      // returned and hands that same object to later requests.
      super("mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper", null, true, "mx.org.cydemex.gaceta.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }
    
    /**
     * Requests the Context binding and names ApplicationModule as the requester, so a missing
     * binding is reported against this module. The cast is unchecked, and the key string alone
     * decides which binding is returned.
     */
    @Override public void attach(Linker linker) {
      appContext = (Binding<android.content.Context>) linker.requestBinding("android.content.Context", mx.org.cydemex.gaceta.ApplicationModule.class);
    }
    
    /**
     * Reports Context as a provision dependency for graph validation; nothing is added to the
     * members-injection set.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(appContext);
    }
    
    @Override public mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper get() {
      // Resolves Context at call time and passes it to the provider. With the singleton flag set,
      // this runs only for the first request.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }
  
  /**
   * The DownloadManager provider takes no parameters, because it builds its result from the
   * module's stored application rather than from another binding. The adapter therefore needs no
   * attach step.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<mx.org.cydemex.gaceta.library.operation.DownloadManager>
      implements Provider<mx.org.cydemex.gaceta.library.operation.DownloadManager> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideDownloadManagerProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Singleton true, so one download manager is shared by every injectee in the graph.
      super("mx.org.cydemex.gaceta.library.operation.DownloadManager", null, true, "mx.org.cydemex.gaceta.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public mx.org.cydemex.gaceta.library.operation.DownloadManager get() {
      return module.provideDownloadManager();
    }
  }
  
  /**
   * AnimatorSetFactory binding without dependencies, which relies on Binding's default linking
   * methods.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<mx.org.cydemex.gaceta.content.overlays.AnimatorSetFactory>
      implements Provider<mx.org.cydemex.gaceta.content.overlays.AnimatorSetFactory> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideAnimatorSetFactoryProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Scoped like the provider, so the first factory created is reused.
      super("mx.org.cydemex.gaceta.content.overlays.AnimatorSetFactory", null, true, "mx.org.cydemex.gaceta.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public mx.org.cydemex.gaceta.content.overlays.AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }
  
  /**
   * ConnectivityManager binding. The provider reads the system service itself, so there are no
   * dependencies to link.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<android.net.ConnectivityManager>
      implements Provider<android.net.ConnectivityManager> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideConnectivityManagerProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // The singleton flag keeps the first service handle for the rest of the graph's life.
      super("android.net.ConnectivityManager", null, true, "mx.org.cydemex.gaceta.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public android.net.ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }
  
  /**
   * Authentication binding whose provider needs SettingsService. It follows the same attach,
   * getDependencies and get sequence as the database helper.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<mx.org.cydemex.gaceta.auth.AuthenticationProvider>
      implements Provider<mx.org.cydemex.gaceta.auth.AuthenticationProvider> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    /**
     * Linked in attach; null before linking completes.
     */
    private Binding<mx.org.cydemex.gaceta.configuration.SettingsService> settingsService;
    
    public ProvideAuthenticationProviderProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      super("mx.org.cydemex.gaceta.auth.AuthenticationProvider", null, true, "mx.org.cydemex.gaceta.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public void attach(Linker linker) {
      // Resolving SettingsService by key means whichever binding the graph holds for that type is
      // used here, including one found just in time from the injectable class itself.
      settingsService = (Binding<mx.org.cydemex.gaceta.configuration.SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", mx.org.cydemex.gaceta.ApplicationModule.class);
    }
    
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lets validation confirm SettingsService can be provided before any request is served.
      getBindings.add(settingsService);
    }
    
    @Override public mx.org.cydemex.gaceta.auth.AuthenticationProvider get() {
      // The settings object is fetched first because the provider uses it to pick the
      // implementation. The binding is a singleton, so that choice is made once per graph.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }
  
  /**
   * ImageLoader binding. The provider configures the library's global loader itself, so no other
   * binding is needed.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<com.nostra13.universalimageloader.core.ImageLoader>
      implements Provider<com.nostra13.universalimageloader.core.ImageLoader> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideImageLoaderProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Singleton true, so the configuration in the provider runs once per graph.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "mx.org.cydemex.gaceta.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public com.nostra13.universalimageloader.core.ImageLoader get() {
      return module.provideImageLoader();
    }
  }
  
  /**
   * Binding for the shared scheduled executor, which has no dependencies.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<java.util.concurrent.ScheduledExecutorService>
      implements Provider<java.util.concurrent.ScheduledExecutorService> {
    private final mx.org.cydemex.gaceta.ApplicationModule module;
    
    public ProvideScheduledExecutorProvidesAdapter(mx.org.cydemex.gaceta.ApplicationModule module) {
      // Scoped, so every injectee shares one thread pool instead of each creating its own.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "mx.org.cydemex.gaceta.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public java.util.concurrent.ScheduledExecutorService get() {
      // Called once under the singleton flag. Each call to the provider would build a new pool.
      return module.provideScheduledExecutor();
    }
  }
}
