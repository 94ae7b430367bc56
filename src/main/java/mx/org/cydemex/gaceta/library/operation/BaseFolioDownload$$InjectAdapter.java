/*
 * Connects BaseFolioDownload to Dagger's runtime graph so its package-private @Inject fields can
 * be filled on an instance that already exists. attach asks the Linker for one Binding per
 * injected field type, and also for the members binding of the Operation superclass.
 * getDependencies reports all of these bindings so the graph can be linked and validated.
 * injectMembers then copies a value from each binding into the matching field and finally hands
 * the object to the superclass injector. attach must have run before injectMembers, because every
 * Binding field is null until then.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.instantviewing.InstantDownloadUtils;
import mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.logging.LoggingService;
import mx.org.cydemex.gaceta.utils.AlertUtils;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.NotificationHelper;
import mx.org.cydemex.gaceta.utils.StorageUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

/**
 * A per object injector created by Dagger for classes with dependencies
 * injected into fields.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<InstantDownloadUtils> _instantDownloadUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StorageUtils> _storageUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members binding of the superclass, used to inject Operation's own fields after the subclass
   * fields have been set.
   */
  private Binding<Operation> operationMembersInjector;

  /**
   * The null provide key makes this a members-only binding: it injects into instances created
   * elsewhere and never constructs one. NOT_SINGLETON means the adapter caches nothing between
   * injections.
   */
  public BaseFolioDownload$$InjectAdapter() {
    super(null, "members/mx.org.cydemex.gaceta.library.operation.BaseFolioDownload", NOT_SINGLETON, BaseFolioDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request is keyed by the fully qualified name of the field's type, with
    // BaseFolioDownload.class named as the requester for error reporting. Moving or renaming a
    // dependency type means changing the matching string here, because the lookup is by text, not
    // by class.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("mx.org.cydemex.gaceta.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("mx.org.cydemex.gaceta.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("mx.org.cydemex.gaceta.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("mx.org.cydemex.gaceta.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("mx.org.cydemex.gaceta.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("mx.org.cydemex.gaceta.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.FileUtils", BaseFolioDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", BaseFolioDownload.class);
    _instantDownloadUtils = (Binding<InstantDownloadUtils>) linker.requestBinding("mx.org.cydemex.gaceta.instantviewing.InstantDownloadUtils", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("mx.org.cydemex.gaceta.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.StorageUtils", BaseFolioDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("mx.org.cydemex.gaceta.logging.LoggingService", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The superclass members binding is requested with extra flags that relax linking:
    // mustHaveInjections is false, so Operation need not declare any injectable fields of its own.
    operationMembersInjector = (Binding<Operation>) linker.requestBinding("members/mx.org.cydemex.gaceta.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  /**
   * Used internally to retrieve bindings from a linked graph.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because this
    // adapter only injects fields and has no constructor dependencies.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_instantDownloadUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(operationMembersInjector);
  }

  /**
   * Reads each linked binding once per call and assigns the result. Whether two BaseFolioDownload
   * objects receive the same dependency instance depends on how that dependency itself is bound,
   * not on this adapter.
   */
  @Override public void injectMembers(BaseFolioDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._settingsService = _settingsService.get();
    object._instantDownloadUtils = _instantDownloadUtils.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._storageUtils = _storageUtils.get();
    object._loggingService = _loggingService.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Superclass injection runs last, after all of this class's fields are set; without this call
    // Operation's injected fields would stay null.
    operationMembersInjector.injectMembers(object);
  }
}
