/*
 * Hands out PreviewCachingStrategy objects, each pairing the given CoverGridView with the one
 * FolioPreviewProvider that is injected into this singleton factory.
 */
package mx.org.cydemex.gaceta.library;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;

@Singleton
public class PreviewCachingStrategyFactory {
    @Inject FolioPreviewProvider _folioPreviewProvider;

    public PreviewCachingStrategy create(CoverGridView previewMonitor) {
        return new PreviewCachingStrategy(previewMonitor, _folioPreviewProvider);
    }

    @Inject
    public PreviewCachingStrategyFactory() {}
}
