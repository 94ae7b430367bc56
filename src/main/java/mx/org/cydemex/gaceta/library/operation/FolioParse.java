/*
 * Loads Folio.xml from the folio's root folder, parses it into a FolioDescriptor and applies that
 * to the folio under this operation's key. A level above zero clears the article list first, so
 * only the folio's own fields change. A missing file or a parse error sends a log event to the
 * logging service with a matching error type, writes to the debug log and is rethrown, so the
 * operation fails.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioReaderException;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.logging.LoggingService;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

/**
 * Parses a folio's own Folio.xml and applies the result to the folio, as {@link ArticleParse}
 * does for an article.
 */
public class FolioParse extends Operation<Void> {

    @Inject FileUtils               _fileUtils;
    @Inject FolioXmlReader          _folioXmlReader;
    @Inject LoggingService          _loggingService;
    @Inject StreamFactory           _streamFactory;

    private final Folio _folio;

    /**
     * 0 applies the whole manifest, articles included; a higher level applies only the folio's
     * own attributes.
     */
    private final int _level;

    protected FolioParse(Folio folio, int level) {
        super(true);
        _folio = folio;
        _level = level;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Called after super.postConstruct, making the folio the owner of this operation.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        try {
            final File root = _folio.getRoot();
            final File manifest = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + "Folio.xml");
            final InputStream stream = _streamFactory.createFileInputStream(manifest);
            final FolioDescriptor descriptor = _folioXmlReader.readFolioXml(stream);
            // Setting articles to null leaves the folio's articles unchanged while its other
            // fields are updated.
            if (_level > 0) {
                descriptor.articles = null;
            }
            _folio.updateWith(_key, descriptor);
        } catch (FileNotFoundException e) {
            _loggingService.createLogBuilder()
                   .setIssueId(_folio.getId())
                   .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                   .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                   .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Folio manifest was not found in %s", _folio.getRoot());
            throw e;
        } catch (FolioReaderException e) {
            _loggingService.createLogBuilder()
                   .setIssueId(_folio.getId())
                   .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                   .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                   .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio manifest.");
            throw e;
        }
    }
}
