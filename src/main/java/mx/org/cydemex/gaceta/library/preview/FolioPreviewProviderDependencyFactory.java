/*
 * Creates the collaborators of FolioPreviewProvider and hands each the shared services that the
 * factory holds. It builds a memory cache, a disk cache in an app-private directory, a remote
 * provider over the distribution service, and prefetchers. The disk cache's record manager uses
 * _helper, which is set only after construction, so createDiskCache should be called after
 * injection has completed.
 */
package mx.org.cydemex.gaceta.library.preview;

import android.content.Context;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

@Singleton
public class FolioPreviewProviderDependencyFactory {
    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;
    /**
     * Set by members injection after the constructor has run, and null before that.
     */
    @Inject ApplicationOpenHelper _helper; //initialized during injection

    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory,
                                                 BackgroundExecutor executor,
                                                 FileUtils fileUtils,
                                                 BitmapFactory bitmapFactory,
                                                 StreamFactory streamFactory,
                                                 DistributionService distributionService) {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    /**
     * getDir creates the named directory if needed and returns it, and MODE_PRIVATE keeps it
     * private to this app. Each call resolves the directory again from the application context.
     */
    private static File getCacheDirectory() {
        return MainApplication.getAppContext().
                getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }

    public PreviewCache createDiskCache() {
        return new DiskPreviewCache(getCacheDirectory(),
                new DiskPreviewCache.RecordManager(_helper),
                _fileUtils,
                _streamFactory,
                _bitmapFactory,
                _executor);
    }

    public PreviewCache createMemoryCache() {
        // Unlike the other creators, the memory cache takes none of the shared services.
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * Passes every argument through unchanged and adds the factory's own signal factory and
     * executor.
     */
    public PreviewPrefetcher createPreviewPrefetcher(
            PreviewCache cache,
            FolioPreviewProvider provider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
            int portraitWidth,
            int landscapeWidth,
            List<Folio> foliosToCache,
            Orientation highPriorityOrientation) {
        return new PreviewPrefetcher(
                cache,
                provider,
                priorityGenerator,
                portraitWidth,
                landscapeWidth,
                foliosToCache,
                highPriorityOrientation,
                _signalFactory,
                _executor);
    }
}
