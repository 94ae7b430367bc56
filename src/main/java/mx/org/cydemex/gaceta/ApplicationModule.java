/*
 * Declares the application-wide Dagger 1 graph: the classes that may be injected through it, the
 * classes whose static fields it fills, and provider methods for shared services. Most providers
 * return the stored MainApplication or something derived from it. The module therefore has to be
 * built with the one-argument constructor for those providers to work. The scoped providers build
 * the database helper, download manager, animator factory, connectivity service, authentication
 * provider, image loader and scheduled executor at most once per graph. Several providers call
 * back into the application's graph to fetch or inject objects, so that graph must exist before
 * those bindings are first requested.
 */
package mx.org.cydemex.gaceta;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

import mx.org.cydemex.gaceta.analytics.AnalyticsAppStartCloseMonitor;
import mx.org.cydemex.gaceta.analytics.AnalyticsFolioController;
import mx.org.cydemex.gaceta.analytics.AnalyticsOverlayTrackingMonitor;
import mx.org.cydemex.gaceta.analytics.OmnitureTracker;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.analytics.TrackerServiceUtils;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayStartTracker;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.analytics.overlays.VideoOverlayTracker;
import mx.org.cydemex.gaceta.auth.AuthProgressDialogFactory;
import mx.org.cydemex.gaceta.auth.AuthenticationFragment;
import mx.org.cydemex.gaceta.auth.AuthenticationHandler;
import mx.org.cydemex.gaceta.auth.AuthenticationHandlerFactory;
import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.content.AssetView;
import mx.org.cydemex.gaceta.content.ContentFactory;
import mx.org.cydemex.gaceta.content.CrossfadeView;
import mx.org.cydemex.gaceta.content.HtmlAssetView;
import mx.org.cydemex.gaceta.content.MediaPlaybackManager;
import mx.org.cydemex.gaceta.content.MemoryManager;
import mx.org.cydemex.gaceta.content.RendererFactory;
import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegateFactory;
import mx.org.cydemex.gaceta.content.overlays.AnimatorSetFactory;
import mx.org.cydemex.gaceta.content.overlays.BackgroundAudioService;
import mx.org.cydemex.gaceta.content.overlays.ButtonOverlayView;
import mx.org.cydemex.gaceta.content.overlays.CrossfadeOverlayView;
import mx.org.cydemex.gaceta.content.overlays.CustomVideoControls;
import mx.org.cydemex.gaceta.content.overlays.CustomVideoView;
import mx.org.cydemex.gaceta.content.overlays.FullscreenVideoActivity;
import mx.org.cydemex.gaceta.content.overlays.ImageOverlayView;
import mx.org.cydemex.gaceta.content.overlays.ImagePanOverlayView;
import mx.org.cydemex.gaceta.content.overlays.ImageSequenceOverlayView;
import mx.org.cydemex.gaceta.content.overlays.MultiStateOverlayView;
import mx.org.cydemex.gaceta.content.overlays.ScrollableFrameOverlayView;
import mx.org.cydemex.gaceta.content.overlays.SlideshowAnimator;
import mx.org.cydemex.gaceta.content.overlays.VideoOverlayView;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayActionTasks;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.content.overlays.web.WebOverlayView;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.entitlement.DirectEntitlementParser;
import mx.org.cydemex.gaceta.entitlement.DirectEntitlementService;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.entitlement.EntitlementXmlParser;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.cache.ArticleCacheUtilities;
import mx.org.cydemex.gaceta.folioview.controller.ArticleContentViewController;
import mx.org.cydemex.gaceta.folioview.controller.ArticleViewController;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewController;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.folioview.controller.NavigationController;
import mx.org.cydemex.gaceta.folioview.controller.ViewControllerFactory;
import mx.org.cydemex.gaceta.folioview.model.ContentViewModel;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.model.VideoOverlayViewModel;
import mx.org.cydemex.gaceta.folioview.toc.TocListAdapter;
import mx.org.cydemex.gaceta.folioview.toc.TocListItemView;
import mx.org.cydemex.gaceta.folioview.toc.TocListView;
import mx.org.cydemex.gaceta.folioview.view.ArticleInfoView;
import mx.org.cydemex.gaceta.folioview.view.ScrollView2D;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.BitmapPool;
import mx.org.cydemex.gaceta.instantviewing.InstantDownloadUtils;
import mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils;
import mx.org.cydemex.gaceta.jsapi.AnalyticsApi;
import mx.org.cydemex.gaceta.jsapi.ConfigurationApi;
import mx.org.cydemex.gaceta.jsapi.DeviceApi;
import mx.org.cydemex.gaceta.jsapi.DialogApi;
import mx.org.cydemex.gaceta.jsapi.FolioDataApi;
import mx.org.cydemex.gaceta.jsapi.JsApiMediator;
import mx.org.cydemex.gaceta.jsapi.LibraryApi;
import mx.org.cydemex.gaceta.jsapi.LibraryApiMediator;
import mx.org.cydemex.gaceta.jsapi.ReadingApi;
import mx.org.cydemex.gaceta.jsapi.ReadingApiMediator;
import mx.org.cydemex.gaceta.jsapi.SettingsApi;
import mx.org.cydemex.gaceta.jsapi.TransactionApi;
import mx.org.cydemex.gaceta.library.CoverGridView;
import mx.org.cydemex.gaceta.library.CoverView;
import mx.org.cydemex.gaceta.library.EntitlementBannerView;
import mx.org.cydemex.gaceta.library.FolioOpenController;
import mx.org.cydemex.gaceta.library.HtmlLibraryView;
import mx.org.cydemex.gaceta.library.PreviewCachingStrategyFactory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.model.LibraryViewModel;
import mx.org.cydemex.gaceta.library.operation.ArticleParse;
import mx.org.cydemex.gaceta.library.operation.BaseFolioDownload;
import mx.org.cydemex.gaceta.library.operation.BaseSectionDownload;
import mx.org.cydemex.gaceta.library.operation.DownloadManager;
import mx.org.cydemex.gaceta.library.operation.FolioArchive;
import mx.org.cydemex.gaceta.library.operation.FolioDownload;
import mx.org.cydemex.gaceta.library.operation.FolioParse;
import mx.org.cydemex.gaceta.library.operation.FolioPurchase;
import mx.org.cydemex.gaceta.library.operation.FolioUpdate;
import mx.org.cydemex.gaceta.library.operation.GetFolioInfo;
import mx.org.cydemex.gaceta.library.operation.LibraryUpdate;
import mx.org.cydemex.gaceta.library.operation.LoadPreview;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.library.operation.OperationManager;
import mx.org.cydemex.gaceta.library.operation.PartDownload;
import mx.org.cydemex.gaceta.library.operation.PersistenceUtils;
import mx.org.cydemex.gaceta.library.operation.RegisterReceipt;
import mx.org.cydemex.gaceta.library.operation.SectionDownload;
import mx.org.cydemex.gaceta.library.operation.SectionUpdate;
import mx.org.cydemex.gaceta.library.operation.SignIn;
import mx.org.cydemex.gaceta.library.operation.SignOut;
import mx.org.cydemex.gaceta.library.operation.StackDownloadManager;
import mx.org.cydemex.gaceta.library.operation.Subscribe;
import mx.org.cydemex.gaceta.library.operation.ViewFolio;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProviderDependencyFactory;
import mx.org.cydemex.gaceta.library.settings.SettingsActivity;
import mx.org.cydemex.gaceta.library.settings.SettingsFragment;
import mx.org.cydemex.gaceta.library.settings.StorageSelectorFragment;
import mx.org.cydemex.gaceta.logging.LoggingService;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioFactory;
import mx.org.cydemex.gaceta.model.OtherFolioPart;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.model.Subscription;
import mx.org.cydemex.gaceta.net.HttpUrlConnectionFactory;
import mx.org.cydemex.gaceta.pdf.MuPdfLibrary;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper;
import mx.org.cydemex.gaceta.persistence.ModelObjectCache;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.persistence.UpgradeHelper;
import mx.org.cydemex.gaceta.placeholder.SdcardBrowserActivity;
import mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.signal.collection.SignalingArrayList;
import mx.org.cydemex.gaceta.signal.collection.SignalingHashMap;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.AlertUtils;
import mx.org.cydemex.gaceta.utils.BitmapUtils;
import mx.org.cydemex.gaceta.utils.ConnectivityBroadcastReceiver;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.FolioDescriptorUtils;
import mx.org.cydemex.gaceta.utils.HttpUtils;
import mx.org.cydemex.gaceta.utils.JsonUtils;
import mx.org.cydemex.gaceta.utils.MediaUtils;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.NotificationHelper;
import mx.org.cydemex.gaceta.utils.PreferencesService;
import mx.org.cydemex.gaceta.utils.RenditionUtils;
import mx.org.cydemex.gaceta.utils.SharedPreferencesFactory;
import mx.org.cydemex.gaceta.utils.StorageLocation;
import mx.org.cydemex.gaceta.utils.StorageLocationFactory;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;
import mx.org.cydemex.gaceta.utils.factories.ScrollerFactory;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;
import mx.org.cydemex.gaceta.utils.factories.ViewFactory;
import mx.org.cydemex.gaceta.web.WebViewUtils;
import mx.org.cydemex.gaceta.webview.DpsAbstractWebView;
import mx.org.cydemex.gaceta.webview.DpsWebViewClient;
import mx.org.cydemex.gaceta.webview.DpsWebViewGestureListener;
import mx.org.cydemex.gaceta.webview.DpsWebViewJavascriptInterface;
import mx.org.cydemex.gaceta.webview.InAppBrowserFragment;
import mx.org.cydemex.gaceta.webview.JavascriptEventToViewerGesture;

/**
 * Dagger module for Application-wide services
 */
@dagger.Module(
    injects = {
        ActivityLifecycleService.class,
        AlertUtils.class,
        AnalyticsAppStartCloseMonitor.class,
        AnalyticsApi.class,
        AnalyticsFolioController.class,
        AnalyticsOverlayTrackingMonitor.class,
        ApplicationOpenHelper.class,
        Article.class,
        ArticleCacheUtilities.class,
        ArticleContentViewController.class,
        ArticleInfoView.class,
        ArticleParse.class,
        ArticleViewController.class,
        AssetView.class,
        AuthenticationFragment.class,
        AuthenticationHandler.class,
        AuthenticationHandlerFactory.class,
        AuthProgressDialogFactory.class,
        BackgroundAudioService.class,
        BackgroundExecutor.class,
        BitmapFactory.class,
        BitmapPool.class,
        BitmapUtils.class,
        ButtonOverlayView.class,
        SettingsService.class,
        ConnectivityBroadcastReceiver.class,
        ContentFactory.class,
        ContentLifecycleDelegateFactory.class,
        ContentViewModel.class,
        CoverGridView.class,
        CoverView.class,
        CrossfadeOverlayView.class,
        CrossfadeView.class,
        CustomVideoControls.class,
        CustomVideoView.class,
        DeviceApi.class,
        ConfigurationApi.class,
        DeviceUtils.class,
        DialogApi.class,
        DirectEntitlementParser.class,
        DirectEntitlementService.class,
        DistributionService.class,
        DpsAbstractWebView.class,
        DpsWebViewClient.class,
        DpsWebViewGestureListener.class,
        DpsWebViewJavascriptInterface.class,
        EntitlementBannerView.class,
        EntitlementService.class,
        EntitlementXmlParser.class,
        ExternalIntentHandler.class,
        FileUtils.class,
        Folio.class,
        FolioActivity.class,
        FolioArchive.class,
        FolioDescriptorUtils.class,
        FolioFactory.class,
        FolioDataApi.class,
        FolioDownload.class,
        FolioOpenController.class,
        FolioParse.class,
        FolioPreviewProvider.class,
        FolioPreviewProviderDependencyFactory.class,
        FolioPurchase.class,
        FolioUpdate.class,
        FolioViewController.class,
        FolioViewModel.class,
        FolioViewUtils.class,
        FolioXmlReader.class,
        GetFolioInfo.class,
        FullscreenVideoActivity.class,
        HtmlLibraryFragment.class,
        HtmlLibraryView.class,
        HtmlAssetView.class,
        HttpUrlConnectionFactory.class,
        HttpUtils.class,
        ImageOverlayView.class,
        ImagePanOverlayView.class,
        ImageSequenceOverlayView.class,
        JavascriptEventToViewerGesture.class,
        JsApiMediator.class,
        JsonUtils.class,
        LibraryActivity.class,
        LibraryApi.class,
        LibraryApiMediator.class,
        LibraryModel.class,
        LibraryUpdate.class,
        LibraryViewModel.class,
        LoadPreview.class,
        LoggingService.class,
        MediaPlaybackManager.class,
        MediaUtils.class,
        MemoryManager.class,
        ModelObjectCache.class,
        MultiStateOverlayView.class,
        NativeLibraryFragment.class,
        NavigationController.class,
        NetworkUtils.class,
        NotificationHelper.class,
        OmnitureTracker.class,
        OperationFactory.class,
        OperationManager.class,
        OtherFolioPart.class,
        OverlayActionTasks.OpenLinkActionTask.class,
        OverlayActionTasks.ParallelActionTask.class,
        OverlayBindingActionService.class,
        OverlayStartTracker.class,
        OverlayTracker.class,
        PartDownload.class,
        PdfManager.class,
        PersistenceManager.class,
        PersistenceUtils.class,
        PreviewCachingStrategyFactory.class,
        PreferencesService.class,
        PurchasingServiceFactory.class,
        ReadingApi.class,
        ReadingApiMediator.class,
        RegisterReceipt.class,
        RendererFactory.class,
        RenditionUtils.class,
        ScrollableFrameOverlayView.class,
        ScrollerFactory.class,
        ScrollView2D.class,
        SdcardBrowserActivity.class,
        ViewerSdkService.SdkBinder.class,
        Section.class,
        SectionDownload.class,
        SectionUpdate.class,
        SettingsActivity.class,
        SettingsApi.class,
        SettingsFragment.class,
        SharedPreferencesFactory.class,
        SignalFactory.class,
        SignIn.class,
        SignOut.class,
        StorageLocation.class,
        StorageLocationFactory.class,
        StorageSelectorFragment.class,
        StorageUtils.class,
        InAppBrowserFragment.class,
        InstantDownloadUtils.class,
        InstantViewingUtils.class,
        SlideshowAnimator.class,
        StackDownloadManager.class,
        StreamFactory.class,
        Subscription.class,
        Subscribe.class,
        TransactionApi.class,
        ThreadUtils.class,
        TocListAdapter.class,
        TocListView.class,
        TocListItemView.class,
        TrackerService.class,
        TrackerServiceUtils.class,
        UpgradeHelper.class,
        VideoOverlayTracker.class,
        VideoOverlayView.class,
        VideoOverlayViewModel.class,
        ViewControllerFactory.class,
        ViewerSdkService.class,
        ViewFactory.class,
        ViewFolio.class,
        WebOverlayView.class,
        WebViewActivity.class,
        WebViewUtils.class },
        library = true, staticInjections = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class,
        BaseSectionDownload.class, FolioArchive.class, Article.class, Folio.class, MuPdfLibrary.class,
        OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class,
        ARApp.class })
public class ApplicationModule
{
    /**
     * The one, singular instance of MainApplication for which this module is created.
     */
    private MainApplication _app;

    // Ties the module to the running application. Every provider that reads _app depends on this
    // constructor having been used.
    public ApplicationModule(MainApplication app)
    {
        _app = app;
    }

    /**
     * Must have a default, empty constructor for annotation processor (for injecting static objects like Models).
     */
    public ApplicationModule()
    {}

    // Unscoped, yet it can only return the stored application, so every request yields the same
    // object. It is null if the module came from the no-argument constructor.
    @Provides
    Application provideApplication()
    {
        return _app;
    }
    
    // Same object as the Application binding, typed as MainApplication.
    @Provides
    MainApplication provideMainApplication()
    {
        return _app;
    }

    // Context requests resolve to the application itself, which lives as long as the process.
    // Holding it in long-lived objects does not pin an activity.
    @Provides
    Context provideContext()
    {
        return _app;
    }

    /**
     * Provide the object graph for this module.
     */
    @Provides
    ObjectGraph provideGraph()
    {
        // Asks the application on each call, so callers get whichever graph it holds at that
        // moment.
        return _app.getApplicationGraph();
    }

    @Provides
    Resources provideResources()
    {
        // Taken from the application, so these Resources reflect the app-level configuration
        // rather than any activity's.
        return _app.getResources();
    }

    
    // With @Singleton the graph runs this at most once and reuses the helper afterwards.
    @Provides @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(final Context appContext)
    {
        // OpenHelperManager has to be told the helper class before getHelper is called. getHelper
        // then returns a shared, reference-counted helper.
        OpenHelperManager.setOpenHelperClass(mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper.class);
        // OrmLite constructs the helper itself, so Dagger never calls its constructor and cannot
        // inject it there.
        ApplicationOpenHelper databaseHelper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // Because the helper was created outside Dagger, its injectable members are filled here by
        // hand. Skipping this would leave them unset. The call is accepted because
        // ApplicationOpenHelper is in the injects list.
        _app.getApplicationGraph().inject(databaseHelper);
        return databaseHelper;
    }

    
    @Provides @Singleton
    DownloadManager provideDownloadManager()
    {
        // Binds the DownloadManager interface to a StackDownloadManager built with the
        // application. As a singleton, all downloads go through this one manager.
        return new StackDownloadManager(_app);
    }

    @Provides @Singleton
    AnimatorSetFactory provideAnimatorSetFactory()
    {
        // A single factory instance is shared by every overlay that injects it.
        return new AnimatorSetFactory();
    }

    @Provides @Singleton
    ConnectivityManager provideConnectivityManager()
    {
        // Uses MainApplication's static context accessor rather than _app, then casts the
        // system-service lookup to ConnectivityManager.
        return (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides @Singleton
    AuthenticationProvider provideAuthenticationProvider(final SettingsService settingsService)
    {
        // The flag is read only on the first request. The singleton scope keeps whichever
        // implementation is returned then, so changing the setting later does not switch providers
        // within this graph.
        if (settingsService.isAdobeContentViewer()) {
            // Taken from the graph rather than constructed, so DistributionService gets its own
            // dependencies injected. It is returned as an AuthenticationProvider.
            return _app.getApplicationGraph().get(DistributionService.class);
        } else {
            // Same lookup for the entitlement implementation, used whenever the flag is false.
            return _app.getApplicationGraph().get(EntitlementService.class);
        }
    }

    @Provides @Singleton
    ImageLoader provideImageLoader()
    {
        // Uses the static application context. The configured loader is the library's process-wide
        // instance, not a fresh object.
        Context appContext = MainApplication.getAppContext();
        // Images are cached on disk only, so repeat loads come from files rather than memory.
        final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(false)
                .build();
        // Thread priority is NORM_PRIORITY minus 2, that is 5 - 2 = 3, so loading threads run
        // below normal priority. The disc cache has no size limit and lives in the app's own cache
        // directory from StorageUtils. LIFO order loads the most recently requested images first.
        final ImageLoaderConfiguration imgLoaderConfig = new ImageLoaderConfiguration.Builder(appContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(displayImageOptions)
                .discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(appContext), new Md5FileNameGenerator()
                {
                    // Overrides the MD5 naming so the cache file name depends only on the part of
                    // the URI before any query.
                    @Override
                    public String generate(String imageUri)
                    {
                        // Cache key ignores the query string
                        int queryStart = imageUri.indexOf("?");
                        // Example: a/cover.jpg?v=2 and a/cover.jpg?v=3 both become a/cover.jpg
                        // before hashing, so they share one cache file. A URI without a question
                        // mark gets indexOf -1 and is hashed unchanged.
                        return super.generate(queryStart < 0 ? imageUri : imageUri.substring(0, queryStart));
                    }
                }))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Configures the library's global instance. The singleton scope keeps this provider from
        // running again for the same graph.
        ImageLoader.getInstance().init(imgLoaderConfig);
        // Returns the global instance, so code that calls ImageLoader.getInstance() directly
        // shares this configuration.
        return ImageLoader.getInstance();
    }

    @Provides @Singleton
    ScheduledExecutorService provideScheduledExecutor()
    {
        // Pool with six core threads, built from a thread factory labelled ScheduledExecutor. As a
        // singleton, every injectee schedules work on this same pool.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

}
