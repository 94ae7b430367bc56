/*
 * Parses the Folio.xml manifest inside an article's root directory and applies the resulting
 * descriptor to that article, as an operation owned by the article. Its collaborators are injected
 * fields, so an instance needs member injection before doWork runs. A missing manifest or a parse
 * failure is reported to the logging service and the debug log, then rethrown so the operation
 * fails.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioReaderException;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.logging.LoggingService;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

public class ArticleParse extends Operation<Void> {

    @Inject FileUtils               _fileUtils;
    @Inject FolioXmlReader          _folioXmlReader;
    @Inject LoggingService          _loggingService;
    @Inject PersistenceManager      _persistenceManager;
    @Inject StreamFactory           _streamFactory;

    /**
     * The article the work is performed on.
     */
    private Article         _article = null;

    /**
     * Passed to the folio XML reader when parsing the article manifest.
     */
    boolean _isRightBinding = false;

    /**
     * The article is stored and set as the operation's owner, and the binding flag is kept for the
     * parse in doWork.
     */
    public ArticleParse(Article article, boolean isRightBinding) {
        super(true);
        _article = article;
        this._isRightBinding = isRightBinding;
        setOwner(article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {
        try {
            final File root = _article.getRoot();
            // The manifest path is the root's absolute path, then the platform separator, then
            // Folio.xml; for example, root /data/a1 gives /data/a1/Folio.xml where the separator
            // is a slash.
            final File manifest = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + "Folio.xml");
            final InputStream stream = _streamFactory.createFileInputStream(manifest);
            final ArticleDescriptor descriptor =
                    _folioXmlReader.readArticleFolioXml(stream, root, _isRightBinding);
            // _key, inherited from Operation, is handed to the article along with the parsed
            // descriptor.
            _article.updateWith(_key, descriptor);
        }
        catch (FileNotFoundException e) {
            // A missing manifest is logged as missing data for this folio and article, then
            // rethrown.
            _loggingService.createLogBuilder()
                   .setIssueId(_article.getFolio().getId())
                   .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                   .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                   .setArticleId(_article.getId())
                   .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                   .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[]{null});
            throw e;
        }catch(FolioReaderException e) {
            // A manifest that cannot be parsed is logged as an XML parse error; any other
            // exception skips logging and propagates unchanged.
            _loggingService.createLogBuilder()
                   .setIssueId(_article.getFolio().getId())
                   .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                   .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                   .setArticleId(_article.getId())
                   .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                   .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }

    }

}
