/*
 * Client of two XML-over-HTTP endpoints whose base URLs come from settings: FulfillmentOrigin for
 * sign-in, the catalog, metadata, manifests and download checks, and FulfillmentEdge for part
 * archives and cover previews. Each request takes its common parameters from createParameters and
 * its connection from createConnection, which joins endpoint and path and sets the Accept header;
 * most calls connect at once through openConnection. Replies are read by the nested
 * FulfillmentXmlParser, which closes the stream it is given. The sign-in token is guarded by this
 * object's lock, and changes to it are announced on the authentication-changed signal after the
 * lock is released. Failures become typed exceptions, null or false, depending on the call.
 */
package mx.org.cydemex.gaceta.distribution;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.entitlement.DirectEntitlementParser;
import mx.org.cydemex.gaceta.entitlement.DirectEntitlementResponse;
import mx.org.cydemex.gaceta.entitlement.EntitlementParserException;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.entitlement.EntitlementXmlParser;
import mx.org.cydemex.gaceta.entitlement.exceptions.EntitlementException;
import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioReaderException;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.library.operation.exceptions.DistributionException;
import mx.org.cydemex.gaceta.library.operation.exceptions.ManifestRetrievalFailedException;
import mx.org.cydemex.gaceta.library.operation.exceptions.MetadataRetrievalFailedException;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioPart;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.BaseXmlParser;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.HttpUtils;
import mx.org.cydemex.gaceta.utils.UriUtils;
import mx.org.cydemex.gaceta.utils.Version;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the fulfillment service: the folio catalog, each folio's metadata and manifest, the
 * checks made before a download (download allowed, entitlement) and the acknowledgement after it,
 * and, through the fulfillment edge, the part archives and cover previews. It is also the
 * authentication provider of an app without an AccountId.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

    /**
     * A page of the catalog: the folios and the Last-Modified value to send next time.
     */
    public static class FolioListResponse {
        /**
         * Null when the reply has no Last-Modified header; if this null is passed back as
         * ifModifiedSince, the next call sends no If-Modified-Since header.
         */
        public String lastModifiedDate = null;
        public List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
    }

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;
    private final DeviceUtils _deviceUtils;
    private final EntitlementService _entitlementService;
    private final EntitlementXmlParser _entitlementXmlParser;
    private final DirectEntitlementParser _directEntitlementParser;
    private final FulfillmentXmlParser _xmlParser = new FulfillmentXmlParser();
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;

    /**
     * Sign-in token from authenticate, read and written only under this object's lock.
     * createParameters sends it only in content-viewer mode; otherwise it sends the entitlement
     * service's token.
     */
    private String _token = null;

    @Inject
    public DistributionService(SignalFactory signalFactory, SettingsService settingsService, HttpUtils httpUtils,
            DeviceUtils deviceUtils, EntitlementService entitlementService, EntitlementXmlParser entitlementXmlParser,
            DirectEntitlementParser directEntitlementParser) {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
        _deviceUtils = deviceUtils;
        _entitlementService = entitlementService;
        _entitlementXmlParser = entitlementXmlParser;
        _directEntitlementParser = directEntitlementParser;
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    //
    // AuthenticationProvider (used when there is no AccountId)
    //

    @Override
    public boolean authenticate(String username, String password, String authenticationUrl) throws Exception {
        // Empty or null credentials fail at once, without a request.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            // A non-null body makes createConnection send it as application/xml, in a POST.
            connection = openConnection("Endpoints/FulfillmentOrigin", "/SignInWithCredentials", createParameters(),
                    _directEntitlementParser.createCredentialsPayload(username, password), "POST");
            int responseCode = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                // 500 and above throws SERVICE_UNAVAILABLE. Any other unsuccessful code, such as
                // 401 or 403, returns false, the same as wrong credentials.
                if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE,
                            "Sign in failed with response code " + responseCode, true);
                }
                return false;
            }
            DirectEntitlementResponse response = _entitlementXmlParser.parseResult(connection.getInputStream());
            // A successful reply without a token still counts as a failed sign-in, and the stored
            // token is left unchanged.
            if (Strings.isNullOrEmpty(response.token)) {
                return false;
            }
            boolean changed;
            // Only going from no token to a token counts as a change; a new token replacing an old
            // one is not announced. The signal is dispatched after the lock is released, so
            // handlers do not run while it is held.
            synchronized (this) {
                changed = _token == null;
                _token = response.token;
            }
            if (changed) {
                _authenticationChangedSignal.dispatch(true);
            }
            return true;
        } catch (IOException e) {
            // Network errors become NETWORK_UNAVAILABLE. The finally block disconnects on every
            // path, including the early returns.
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign in failed: " + e.getMessage(), true);
        } catch (EntitlementParserException e) {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Sign in reply could not be read", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void logout() {
        boolean changed;
        // Dispatches false only if a token was held, so a second logout in a row announces
        // nothing.
        synchronized (this) {
            changed = _token != null;
            _token = null;
        }
        if (changed) {
            _authenticationChangedSignal.dispatch(false);
        }
    }

    @Override
    public synchronized boolean isAuthenticated() {
        return _token != null;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    //
    // Catalog and metadata
    //

    /**
     * Fetches the folio catalog for the supported renditions.
     *
     * @param ifModifiedSince the Last-Modified value of the previous reply, or null
     * @return null if the catalog has not changed since then
     */
    public FolioListResponse retrieveFolios(String ifModifiedSince) throws DistributionException {
        List<NameValuePair> parameters = createParameters();
        // renditions is added only when settings give a value; otherwise the request carries just
        // the common parameters.
        String renditions = _settingsService.getSupportedRenditionsAsServerString();
        if (renditions != null) {
            parameters.add(new BasicNameValuePair("renditions", renditions));
        }

        HttpURLConnection connection = null;
        try {
            // createConnection rather than openConnection, because the If-Modified-Since header
            // must be set before connecting.
            connection = createConnection("Endpoints/FulfillmentOrigin", "/folios", parameters, null, "GET");
            if (!Strings.isNullOrEmpty(ifModifiedSince)) {
                connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            // 304 returns null, which is distinct from a changed but empty catalog: that returns a
            // response whose folio list is empty.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                throw new DistributionException(ViewerExceptionCode.INTERNAL_SERVER_ERROR, "Catalog request failed. ", null,
                        connection.getURL(), responseCode);
            }
            FolioListResponse response = new FolioListResponse();
            // The header is read before the body; parseFolios closes the stream when it is done.
            response.lastModifiedDate = connection.getHeaderField("Last-Modified");
            response.folios = _xmlParser.parseFolios(connection.getInputStream());
            return response;
        } catch (IOException e) {
            throw new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Catalog request failed. ", e,
                    connection != null ? connection.getURL() : null, -1);
        } catch (XmlPullParserException e) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "Catalog reply could not be read. ", e,
                    connection.getURL(), HttpURLConnection.HTTP_OK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fetches the catalog entry of one folio.
     *
     * @return null if the server does not know the folio
     */
    public FolioDescriptor retrieveFolioDescriptor(String folioId) throws MetadataRetrievalFailedException {
        // A 404 or a reply with no folio element yields null, through retrieveFolio.
        return retrieveFolio("/folios/" + folioId, createParameters(), false);
    }

    public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException {
        FolioDescriptor descriptor = retrieveFolioDescriptor(folio.getId());
        // The null that retrieveFolioDescriptor uses for an unknown folio becomes NOT_FOUND here.
        if (descriptor == null) {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NOT_FOUND);
        }
        return descriptor;
    }

    /**
     * Fetches the folio's manifest, its sections and their parts, for the folio's server version.
     */
    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException {
        List<NameValuePair> parameters = createParameters();
        // Sends whatever getCurrentServerVersion returns at call time; for example, a folio at
        // server version 7 asks for version=7.
        parameters.add(new BasicNameValuePair("version", String.valueOf(folio.getCurrentServerVersion())));
        try {
            FolioDescriptor descriptor = retrieveFolio("/folios/" + folio.getId() + "/manifest", parameters, true);
            if (descriptor == null) {
                throw new ManifestRetrievalFailedException(ViewerExceptionCode.NOT_FOUND);
            }
            return descriptor;
        } catch (ManifestRetrievalFailedException e) {
            throw e;
        } catch (MetadataRetrievalFailedException e) {
            throw new ManifestRetrievalFailedException(e.getErrorCode());
        }
    }

    /**
     * manifest only picks the exception type through failure(); the request and the parsing are
     * the same. A reply with several folio elements yields only the first one.
     */
    private FolioDescriptor retrieveFolio(String path, List<NameValuePair> parameters, boolean manifest)
            throws MetadataRetrievalFailedException {
        HttpURLConnection connection = null;
        try {
            connection = openConnection("Endpoints/FulfillmentOrigin", path, parameters, null, "GET");
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                throw failure(manifest, ViewerExceptionCode.INTERNAL_SERVER_ERROR);
            }
            List<FolioDescriptor> folios = _xmlParser.parseFolios(connection.getInputStream());
            return folios.isEmpty() ? null : folios.get(0);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Request for %s failed", path);
            throw failure(manifest, ViewerExceptionCode.NETWORK_UNAVAILABLE);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Reply for %s could not be read", path);
            throw failure(manifest, ViewerExceptionCode.PARSE_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static MetadataRetrievalFailedException failure(boolean manifest, ViewerExceptionCode code) {
        return manifest ? new ManifestRetrievalFailedException(code) : new MetadataRetrievalFailedException(code);
    }

    //
    // Download checks
    //

    /**
     * Asks whether the publisher's account may still deliver downloads. Always true without an
     * AccountId; false when the service cannot be asked.
     */
    public boolean verifyDownloadAllowed() {
        // Read from settings on every call, so a changed AccountId applies to the next check.
        String accountId = _settingsService.getString("AccountId");
        if (Strings.isNullOrEmpty(accountId)) {
            return true;
        }
        HttpURLConnection connection = null;
        try {
            connection = openConnection("Endpoints/FulfillmentOrigin", "/accounts/" + accountId + "/downloadAllowed",
                    createParameters(), null, "GET");
            // Both must hold: a successful code, and a result root element whose allowed attribute
            // parses as true. Case is ignored, so "True" passes, while a missing attribute or
            // "yes" reads as false. On a failed code the body is not read.
            return HttpUtils.isHttpSuccessful(connection.getResponseCode())
                    && _xmlParser.parseAllowed(connection.getInputStream());
        } catch (IOException e) {
            // Network and parse errors deny the download instead of throwing.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download allowed request failed");
            return false;
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download allowed reply could not be read");
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Asks whether this user or device may download the folio.
     *
     * @return the entitlement to apply to the folio, or null if there is none
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        List<NameValuePair> parameters = createParameters();
        // productId is sent only when the folio has one.
        if (folio.getProductId() != null) {
            parameters.add(new BasicNameValuePair("productId", folio.getProductId()));
        }
        HttpURLConnection connection = null;
        try {
            connection = openConnection("Endpoints/FulfillmentOrigin", "/folios/" + folio.getId() + "/entitlement",
                    parameters, null, "GET");
            int responseCode = connection.getResponseCode();
            // Any unsuccessful code means no entitlement, just as network and parse errors do
            // below; callers cannot tell these cases apart.
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                DpsLog.w(DpsLogCategory.DISTRIBUTION, "No entitlement for %s (response code %d)", folio.getId(), responseCode);
                return null;
            }
            EntitlementVerificationResponse response = _xmlParser.parseEntitlement(connection.getInputStream());
            if (response != null) {
                // parseEntitlement reads no folio id, so the id of the folio that was asked about
                // is written in.
                response.folioDescriptor.id = folio.getId();
            }
            return response;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement request for %s failed", folio.getId());
            return null;
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement reply for %s could not be read", folio.getId());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tells the service that the folio was downloaded.
     *
     * @return false if the service did not accept it
     */
    public boolean sendDownloadComplete(Folio folio, String nonce) {
        List<NameValuePair> parameters = createParameters();
        // A null nonce sends the acknowledgement without one.
        if (nonce != null) {
            parameters.add(new BasicNameValuePair("nonce", nonce));
        }
        HttpURLConnection connection = null;
        try {
            connection = openConnection("Endpoints/FulfillmentOrigin", "/folios/" + folio.getId() + "/downloadComplete",
                    parameters, null, "POST");
            // Only the response code counts; the body is not read.
            return HttpUtils.isHttpSuccessful(connection.getResponseCode());
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download complete for %s failed", folio.getId());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //
    // Fulfillment edge
    //

    /**
     * Opens the archive of a folio part. The caller closes the stream.
     *
     * @throws IOException when the edge cannot be reached
     * @throws DistributionException when the edge refuses the request
     */
    public InputStream openPartStream(FolioPart<?> part) throws IOException, DistributionException {
        // For example, folio F1, part server version 3 and part P2 give /folios/F1/3/parts/P2.zip,
        // joined to the FulfillmentEdge endpoint.
        String path = "/folios/" + part.getFolio().getId() + "/" + part.getCurrentServerVersion() + "/parts/"
                + part.getId() + ".zip";
        HttpURLConnection connection = openConnection("Endpoints/FulfillmentEdge", path, createParameters(), null, "GET");
        int responseCode = connection.getResponseCode();
        // The URL is read before disconnecting, for the exception. On success the connection stays
        // open, because the returned stream depends on it.
        if (!HttpUtils.isHttpSuccessful(responseCode)) {
            URL url = connection.getURL();
            connection.disconnect();
            throw new DistributionException(ViewerExceptionCode.FULFILLMENT_ERROR, "Part request failed. ", null, url,
                    responseCode);
        }
        return connection.getInputStream();
    }

    /**
     * Opens the cover image of a folio at the given size. The caller closes the stream.
     *
     * @return null if there is no such preview
     */
    public InputStream openPreview(Folio folio, Orientation orientation, int width, int height) throws IOException {
        List<NameValuePair> parameters = createParameters();
        // Every orientation other than LANDSCAPE is sent as portrait.
        parameters.add(new BasicNameValuePair("orientation", orientation == Orientation.LANDSCAPE ? "landscape" : "portrait"));
        parameters.add(new BasicNameValuePair("width", String.valueOf(width)));
        parameters.add(new BasicNameValuePair("height", String.valueOf(height)));
        parameters.add(new BasicNameValuePair("version", String.valueOf(folio.getCurrentServerVersion())));
        HttpURLConnection connection = openConnection("Endpoints/FulfillmentEdge", "/folios/" + folio.getId() + "/preview",
                parameters, null, "GET");
        // A refused preview returns null and disconnects, while a failure to connect still throws
        // IOException to the caller.
        if (!HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
            connection.disconnect();
            return null;
        }
        return connection.getInputStream();
    }

    //
    // Requests
    //

    private HttpURLConnection openConnection(String endpointKey, String path, List<NameValuePair> parameters, String body,
            String method) throws IOException {
        // Sends the request at once; a caller that must add headers first uses createConnection
        // and connects itself, as retrieveFolios does.
        HttpURLConnection connection = createConnection(endpointKey, path, parameters, body, method);
        connection.connect();
        return connection;
    }

    private HttpURLConnection createConnection(String endpointKey, String path, List<NameValuePair> parameters, String body,
            String method) throws IOException {
        String endpoint = _settingsService.getString(endpointKey);
        // A missing endpoint setting becomes an IOException, so each caller reports it the way it
        // reports a network failure; retrieveFolios, for example, throws NETWORK_UNAVAILABLE.
        if (Strings.isNullOrEmpty(endpoint)) {
            throw new IOException(endpointKey + " is not set");
        }
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Accept", "application/xml"));
        // Accept is always application/xml. The content type is application/xml only when there is
        // a body, which here is sign-in only.
        HttpURLConnection connection = _httpUtils.createConnection(UriUtils.combinePathParts(endpoint, path), parameters,
                body, headers, body != null ? "application/xml" : null, method, 0);
        // A null connection from HttpUtils is also turned into an IOException, for the same
        // handling.
        if (connection == null) {
            throw new IOException("No connection available for " + endpoint);
        }
        return connection;
    }

    /**
     * The parameters every request carries: account, app, device, and the sign-in token if any.
     */
    private List<NameValuePair> createParameters() {
        // A new list for each request, so callers can add their own parameters without affecting
        // other requests.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        String accountId = _settingsService.getString("AccountId");
        if (!Strings.isNullOrEmpty(accountId)) {
            parameters.add(new BasicNameValuePair("accountId", accountId));
        }
        parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
        String token;
        // The token source depends on the mode: content-viewer mode uses the token from
        // authenticate, and any other mode uses the entitlement service's token. With no token, no
        // authToken is sent.
        synchronized (this) {
            token = _settingsService.isAdobeContentViewer() ? _token : _entitlementService.getToken();
        }
        if (token != null) {
            parameters.add(new BasicNameValuePair("authToken", token));
        }
        return parameters;
    }

    /**
     * Reads the fulfillment replies. A folio element looks like
     * {@code <folio id issueId subpath productId version formatVersion targetViewerVersion isFree
     * isRightBinding isInstantViewable downloadSize orientation wideDimension narrowDimension date
     * price priceAmountMicros priceCurrencyCode><magazineTitle/><folioNumber/><storeDescription/>
     * <article id title description author kicker tocThumbnail ... enableZooming/>
     * <section id index version downloadSize><part id kind index version downloadSize
     * uncompressedSize md5 downloadPriority/></section></folio>}; folio elements are read at any
     * depth of the reply.
     */
    private static class FulfillmentXmlParser extends BaseXmlParser {

        /**
         * Scans every event, so folio elements count at any depth. parseFolio reads each folio up
         * to its end tag, so the folio's children are not scanned again here. The stream is closed
         * even when parsing throws.
         */
        List<FolioDescriptor> parseFolios(InputStream inputStream) throws XmlPullParserException, IOException {
            List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
            try {
                XmlPullParser parser = createParser(inputStream);
                int event = parser.next();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("folio")) {
                        folios.add(parseFolio(parser));
                    }
                    event = parser.next();
                }
            } finally {
                inputStream.close();
            }
            return folios;
        }

        boolean parseAllowed(InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = createParser(inputStream);
                parser.nextTag();
                // The first element must be result; otherwise require throws
                // XmlPullParserException, which verifyDownloadAllowed turns into false.
                parser.require(XmlPullParser.START_TAG, null, "result");
                return Boolean.parseBoolean(parser.getAttributeValue(null, "allowed"));
            } finally {
                inputStream.close();
            }
        }

        /**
         * @return null if the reply holds no entitlement element
         */
        EntitlementVerificationResponse parseEntitlement(InputStream inputStream) throws XmlPullParserException, IOException {
            // Only the first entitlement element is used. Missing type and subscriber attributes
            // become empty strings, while a missing nonce stays null.
            try {
                XmlPullParser parser = createParser(inputStream);
                int event = parser.next();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("entitlement")) {
                        EntitlementVerificationResponse response = new EntitlementVerificationResponse();
                        response.folioDescriptor = new FolioDescriptor();
                        response.folioDescriptor.entitlementType = Strings.nullToEmpty(parser.getAttributeValue(null, "type"));
                        response.folioDescriptor.subscriberId = Strings.nullToEmpty(parser.getAttributeValue(null, "subscriberId"));
                        response.folioDescriptor.subscriberType = Strings.nullToEmpty(parser.getAttributeValue(null, "subscriberType"));
                        response.downloadCompleteNonce = parser.getAttributeValue(null, "downloadCompleteNonce");
                        return response;
                    }
                    event = parser.next();
                }
                return null;
            } finally {
                inputStream.close();
            }
        }

        /**
         * Expects the parser on a folio start tag and leaves it on the matching end tag. Missing
         * numeric or boolean attributes stay null, while a non-numeric one throws, and so does the
         * whole parseFolios call.
         */
        private static FolioDescriptor parseFolio(XmlPullParser parser) throws XmlPullParserException, IOException {
            FolioDescriptor folio = new FolioDescriptor();
            folio.id = parser.getAttributeValue(null, "id");
            folio.issueId = parser.getAttributeValue(null, "issueId");
            folio.subpath = parser.getAttributeValue(null, "subpath");
            folio.productId = parser.getAttributeValue(null, "productId");
            folio.currentServerVersion = readInteger(parser, "version");
            String formatVersion = parser.getAttributeValue(null, "formatVersion");
            folio.formatVersion = formatVersion != null ? Version.fromString(formatVersion) : null;
            String targetViewerVersion = parser.getAttributeValue(null, "targetViewerVersion");
            folio.targetViewerVersion = targetViewerVersion != null ? Version.fromString(targetViewerVersion) : null;
            folio.downloadSize = readLong(parser, "downloadSize");
            folio.isFree = readBoolean(parser, "isFree");
            folio.isRightBinding = readBoolean(parser, "isRightBinding");
            folio.isInstantViewable = readBoolean(parser, "isInstantViewable");
            folio.orientation = parser.getAttributeValue(null, "orientation");
            Integer wide = readInteger(parser, "wideDimension");
            Integer narrow = readInteger(parser, "narrowDimension");
            // Dimensions are set only when both are present; a folio with only one of them gets
            // none.
            if (wide != null && narrow != null) {
                folio.targetDimensions = new TargetDimension(wide, narrow);
            }
            folio.date = readDate(parser.getAttributeValue(null, "date"));
            folio.price = parser.getAttributeValue(null, "price");
            folio.priceAmountMicros = parser.getAttributeValue(null, "priceAmountMicros");
            folio.priceCurrencyCode = parser.getAttributeValue(null, "priceCurrencyCode");

            // The loop stops at the folio's own end tag only if every branch leaves the parser on
            // its child's end tag; a new child branch must keep that rule.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                if (tagName.equals("magazineTitle")) {
                    folio.magazineTitle = readXmlTextNoFail(parser);
                } else if (tagName.equals("folioNumber")) {
                    folio.folioNumber = readXmlTextNoFail(parser);
                } else if (tagName.equals("storeDescription")) {
                    folio.storeDescription = readXmlTextNoFail(parser);
                } else if (tagName.equals("section")) {
                    // Lists are created on first use, so null means the folio had no section
                    // elements, not an empty section list.
                    if (folio.sections == null) {
                        folio.sections = new ArrayList<FolioDescriptor.SectionDescriptor>();
                    }
                    folio.sections.add(parseSection(parser));
                } else if (tagName.equals("article")) {
                    if (folio.articles == null) {
                        folio.articles = new ArrayList<ArticleDescriptor>();
                    }
                    try {
                        folio.articles.add(FolioXmlReader.readArticleEntry(parser));
                    } catch (FolioReaderException e) {
                        // Wrapped so that a bad article entry reaches callers as a parse error,
                        // like any other XML failure.
                        throw new XmlPullParserException(e.getMessage(), parser, e);
                    }
                } else {
                    skipTag(parser);
                }
            }
            return folio;
        }

        private static FolioDescriptor.SectionDescriptor parseSection(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            FolioDescriptor.SectionDescriptor section = new FolioDescriptor.SectionDescriptor();
            section.id = parser.getAttributeValue(null, "id");
            section.index = readInteger(parser, "index");
            section.version = readInteger(parser, "version");
            section.downloadSize = readLong(parser, "downloadSize");
            // Unlike the folio lists, the parts list is always created, so a section without parts
            // has an empty list.
            section.parts = new ArrayList<FolioDescriptor.PartDescriptor>();

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("part")) {
                    FolioDescriptor.PartDescriptor part = new FolioDescriptor.PartDescriptor();
                    part.id = parser.getAttributeValue(null, "id");
                    part.kind = parser.getAttributeValue(null, "kind");
                    part.index = readInteger(parser, "index");
                    part.version = readInteger(parser, "version");
                    part.downloadSize = readLong(parser, "downloadSize");
                    part.uncompressedSize = readLong(parser, "uncompressedSize");
                    part.md5 = parser.getAttributeValue(null, "md5");
                    part.downloadPriority = parser.getAttributeValue(null, "downloadPriority");
                    section.parts.add(part);
                }
                // Runs for every child, including a part whose attributes were just read, to move
                // past that child's end tag.
                skipTag(parser);
            }
            return section;
        }

        private static Integer readInteger(XmlPullParser parser, String name) throws XmlPullParserException {
            String value = parser.getAttributeValue(null, name);
            try {
                // The value is trimmed first, so " 42 " reads as 42, while "4.2" or an empty
                // string throws XmlPullParserException.
                return value != null ? Integer.valueOf(value.trim()) : null;
            } catch (NumberFormatException e) {
                throw new XmlPullParserException("Attribute " + name + " is not a number: " + value);
            }
        }

        private static Long readLong(XmlPullParser parser, String name) throws XmlPullParserException {
            String value = parser.getAttributeValue(null, name);
            try {
                return value != null ? Long.valueOf(value.trim()) : null;
            } catch (NumberFormatException e) {
                throw new XmlPullParserException("Attribute " + name + " is not a number: " + value);
            }
        }

        private static Boolean readBoolean(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            // Case is ignored: "TRUE" reads as true, and any other text, such as "1" or "yes",
            // reads as false.
            return value != null ? Boolean.valueOf(value.trim()) : null;
        }

        /**
         * Reads an ISO-8601 UTC date such as 2026-01-15T00:00:00Z; null if absent or unreadable.
         */
        private static Date readDate(String value) {
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }
            // A new format for each call, since SimpleDateFormat instances keep parse state. UTC
            // is set because the quoted Z in the pattern is matched as plain text, not read as a
            // zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value);
            } catch (ParseException e) {
                DpsLog.w(DpsLogCategory.DISTRIBUTION, "Unreadable folio date %s", value);
                return null;
            }
        }
    }
}
