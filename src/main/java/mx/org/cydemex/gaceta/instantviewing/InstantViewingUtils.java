/*
 * Fetches a folio's manifest location and single folio files from the exploded content service,
 * whose base URL is read from settings. downloadManifest queries the article endpoint with a
 * version parameter, parses the XML reply into a ContentProviderLocationReponse and, when given a
 * destination, then saves the manifest from the returned location. backgroundDownloadAsset turns a
 * local path under the folio root into a service path and saves that file. Both go through open,
 * which rejects a null connection or a non-success status, and through save, which makes parent
 * directories, copies the stream and closes it. Apart from the injected settings and HTTP helpers,
 * no state is kept between calls.
 */
package mx.org.cydemex.gaceta.instantviewing;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.utils.BaseXmlParser;
import mx.org.cydemex.gaceta.utils.HttpUtils;
import mx.org.cydemex.gaceta.utils.UriUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the exploded content service, which serves the files of a folio one by one so that an
 * instant-viewable folio can be read before its download completes.
 */
public class InstantViewingUtils {

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;

    @Inject
    public InstantViewingUtils(SettingsService settingsService, HttpUtils httpUtils) {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
    }

    /**
     * Asks where the article's manifest is, and whether the folio can be viewed instantly. The
     * reply is {@code <result instantViewable="true"><folioLocation>URL</folioLocation></result>}.
     *
     * @param destination if not null, the manifest is downloaded to this path
     */
    public ContentProviderLocationReponse downloadManifest(String articleId, String version, String destination)
            throws IOException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("version", version));

        ContentProviderLocationReponse response = new ContentProviderLocationReponse();
        String folioLocation = null;
        // The article id becomes a path segment under /articles/ of the service URL. getServiceUrl
        // throws IOException before any connection is made when the endpoint setting is empty.
        HttpURLConnection connection = open(UriUtils.combinePathParts(getServiceUrl(), "/articles/" + articleId), parameters);
        try {
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = LocationParser.create(in);
                // nextTag moves past the declaration and whitespace to the first tag. require then
                // throws XmlPullParserException unless that tag is result, and the catch below
                // rewraps it as IOException.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "result");
                // A missing attribute yields null, which Boolean.parseBoolean reads as false.
                response.setInstantViewable(Boolean.parseBoolean(parser.getAttributeValue(null, "instantViewable")));
                // Reads events until an end tag is reached. Text and other non-start events are
                // passed over, and any child other than folioLocation is handed to skip.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("folioLocation")) {
                        // If folioLocation appears more than once, the last value is the one kept
                        // in the response and used for the manifest download.
                        folioLocation = LocationParser.readText(parser);
                        response.setFolioLocation(folioLocation);
                    } else {
                        LocationParser.skip(parser);
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException("Unreadable reply for article " + articleId, e);
            } finally {
                // The stream is closed before the outer finally disconnects, even when parsing
                // throws.
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        // The manifest is fetched only when a destination is given and the reply held a non-empty
        // folioLocation. That value is opened as a full URL with no parameters.
        if (destination != null && !Strings.isNullOrEmpty(folioLocation)) {
            HttpURLConnection manifestConnection = open(folioLocation, null);
            try {
                // save closes the input stream. An IOException from the fetch or the write reaches
                // the caller after the disconnect.
                save(manifestConnection.getInputStream(), new File(destination));
            } finally {
                manifestConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Makes sure a file of the folio is on disk, fetching it by its path under the folio root.
     *
     * @return the size of the file, or -1 if it could not be had
     */
    public long backgroundDownloadAsset(Folio folio, String localPath) {
        File file = new File(localPath);
        // An existing file counts as already downloaded, so its length is returned with no network
        // access.
        if (file.exists()) {
            return file.length();
        }
        String root = folio.getRoot().getAbsolutePath();
        // Only paths under the folio root map to a service path. For example, with root /data/f1
        // and localPath /data/f1/a/b.png the relative path is /a/b.png.
        if (!localPath.startsWith(root)) {
            DpsLog.e(DpsLogCategory.INSTANTVIEWING, "Asset %s is outside of folio %s", localPath, folio.getId());
            return -1;
        }
        // The relative path keeps its leading separator, so the example gives
        // <service>/folios/<id>/a/b.png.
        String relativePath = localPath.substring(root.length());
        HttpURLConnection connection = null;
        try {
            connection = open(UriUtils.combinePathParts(getServiceUrl(), "/folios/" + folio.getId() + relativePath), null);
            return save(connection.getInputStream(), file);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "Asset %s of folio %s could not be downloaded", relativePath, folio.getId());
            // Removes any partial file written before the failure, so a later call does not take
            // it as complete through the exists check above. This also covers a missing endpoint
            // setting.
            file.delete();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Read on every request, so a changed setting applies to the next call. An empty or missing
     * value fails as IOException, which backgroundDownloadAsset turns into -1.
     */
    private String getServiceUrl() throws IOException {
        String url = _settingsService.getString("Endpoints/ExplodedContentService");
        if (Strings.isNullOrEmpty(url)) {
            throw new IOException("Endpoints/ExplodedContentService is not set");
        }
        return url;
    }

    /**
     * On a non-success status the connection is disconnected before the throw. Callers therefore
     * only disconnect connections that were returned to them.
     */
    private HttpURLConnection open(String url, List<NameValuePair> parameters) throws IOException {
        HttpURLConnection connection = _httpUtils.createConnection(url, parameters);
        if (connection == null) {
            throw new IOException("No connection available for " + url);
        }
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (!HttpUtils.isHttpSuccessful(responseCode)) {
            connection.disconnect();
            throw new IOException("Response code " + responseCode + " for " + url);
        }
        return connection;
    }

    /**
     * Returns the number of bytes copied. The input stream is closed on every path, including when
     * the directory cannot be made or the file cannot be opened.
     */
    private static long save(InputStream in, File file) throws IOException {
        try {
            File parent = file.getParentFile();
            // mkdirs is tried only when the parent is not already a directory, so a false result
            // there means it could not be created.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                return ByteStreams.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Gives access to the parser helpers for the location reply.
     */
    private static class LocationParser extends BaseXmlParser {
        static XmlPullParser create(InputStream in) throws XmlPullParserException {
            return createParser(in);
        }

        static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
            return readXmlTextNoFail(parser);
        }

        static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            skipTag(parser);
        }
    }
}
