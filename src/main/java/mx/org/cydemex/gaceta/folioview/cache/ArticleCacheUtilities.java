/*
 * Finds Folio.xml inside an article's directory, opens it through the injected stream factory and
 * passes it to the folio XML reader. The binding direction comes from the folio that is current in
 * the view model. Each failure ends in null rather than an exception: a null directory, a missing
 * file, or a manifest that cannot be read or parsed. Read and parse errors are also logged.
 */
package mx.org.cydemex.gaceta.folioview.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioReaderException;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

/**
 * Reads an article's manifest that is already on disk, so its content can be shown before the
 * article itself is parsed.
 */
@Singleton
public class ArticleCacheUtilities {
    private final FolioXmlReader _folioXmlReader;
    private final StreamFactory _streamFactory;
    private final FileUtils _fileUtils;
    private final FolioViewModel _folioViewModel;

    @Inject
    public ArticleCacheUtilities(FolioXmlReader folioXmlReader, StreamFactory streamFactory, FileUtils fileUtils,
            FolioViewModel folioViewModel) {
        _folioXmlReader = folioXmlReader;
        _streamFactory = streamFactory;
        _fileUtils = fileUtils;
        _folioViewModel = folioViewModel;
    }

    /**
     * Parses <articleRoot>/Folio.xml, as the article download does. null when there is no
     * readable, valid manifest.
     */
    public ArticleDescriptor readCachedArticleData(File articleRoot) {
        if (articleRoot == null) {
            return null;
        }
        // Built as a path string and passed to FileUtils: a root of /data/a1 gives
        // /data/a1/Folio.xml.
        File manifest = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
        if (!manifest.exists()) {
            return null;
        }
        // With no current folio, the manifest is read as left-bound (false).
        boolean rightBinding = _folioViewModel.getCurrentFolio() != null
                && _folioViewModel.getCurrentFolio().isRightBinding();
        try {
            InputStream stream = _streamFactory.createFileInputStream(manifest);
            // The inner finally closes the stream on every path, including a parse exception,
            // before the outer catches log it. An IOException thrown by close itself lands in the
            // second catch.
            try {
                return _folioXmlReader.readArticleFolioXml(stream, articleRoot, rightBinding);
            } finally {
                stream.close();
            }
        } catch (FolioReaderException e) {
            DpsLog.w(DpsLogCategory.FOLIO_CACHE_STRATEGY, "Cached manifest of %s is not readable: %s", articleRoot, e.getMessage());
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.FOLIO_CACHE_STRATEGY, "Cached manifest of %s is not readable: %s", articleRoot, e.getMessage());
        }
        // Reached only after a logged failure. The log names the article directory and the
        // exception message.
        return null;
    }
}
