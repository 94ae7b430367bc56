// Stand-in for the outside publishing services (configuration, entitlement, fulfillment, fulfillment
// edge, exploded content and logging), which cannot be had here. It serves them on 127.0.0.1 from a
// content folder: catalog.xml (the store's data of each folio and the subscription product),
// accounts.txt (who may sign in) and folios/<folioId>/ (the folio's files, as the reader reads them).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReplacementServer {

    public static final int DEFAULT_PORT = 18080;

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern CATALOG_FOLIO = Pattern.compile("<folio\\b([^>]*?)(?:/>|>(.*?)</folio>)", Pattern.DOTALL);
    private static final Pattern SUBSCRIPTION = Pattern.compile("<subscription\\b([^>]*?)/?>");
    private static final Pattern ROOT_FOLIO = Pattern.compile("<folio\\b([^>]*?)/?>");
    private static final Pattern ARTICLE = Pattern.compile("<article\\b([^>]*?)/?>");
    /** A zip entry time that never changes, so a part's bytes and MD5 depend on its files only. */
    private static final long ZIP_ENTRY_TIME = 315532800000L;

    private final File _contentDir;
    private final int _requestedPort;
    private HttpServer _server;
    private ExecutorService _executor;

    private Catalog _catalog = null;
    private final Map<String, String> _usersByToken = new ConcurrentHashMap<String, String>();
    /** Product ids bought, by "device:<uuid>" or "user:<name>". */
    private final Map<String, Set<String>> _receipts = new ConcurrentHashMap<String, Set<String>>();
    private final Set<String> _nonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** The events posted to the logging service, kept as that service keeps them. */
    private final List<String> _loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    public ReplacementServer(File contentDir, int port) {
        _contentDir = contentDir;
        _requestedPort = port;
    }

    /**
     * Arguments: [port] [content folder]; by default 18080 and stubs/server/content.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File content = new File(args.length > 1 ? args[1] : "stubs/server/content");
        ReplacementServer server = new ReplacementServer(content, port);
        server.start();
        System.out.println("Replacement server on http://127.0.0.1:" + server.getPort() + "/ serving " + content.getAbsolutePath());
    }

    public synchronized void start() throws IOException {
        if (_server != null) {
            return;
        }
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", _requestedPort), 0);
        _executor = Executors.newCachedThreadPool();
        _server.setExecutor(_executor);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        });
        _server.start();
    }

    public synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
    }

    public synchronized int getPort() {
        return _server != null ? _server.getAddress().getPort() : _requestedPort;
    }

    public List<String> getLoggedEvents() {
        synchronized (_loggedEvents) {
            return new ArrayList<String>(_loggedEvents);
        }
    }

    private String getRoot() {
        return "http://127.0.0.1:" + getPort();
    }

    //
    // Routing
    //

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String[] p = path.replaceAll("^/+|/+$", "").split("/");

        if (p[0].equals("config")) {
            sendXml(exchange, 200, configuration());
        } else if (p[0].equals("logging")) {
            _loggedEvents.add(new String(readBody(exchange), StandardCharsets.UTF_8));
            sendXml(exchange, 200, "<result httpResponseCode=\"200\"/>");
        } else if (path.endsWith("/SignInWithCredentials")) {
            signIn(exchange);
        } else if (p[0].equals("entitlement") && p.length == 2) {
            entitlementService(exchange, p[1], query);
        } else if (p[0].equals("fulfillment") && p.length >= 2) {
            fulfillment(exchange, p, query);
        } else if (p[0].equals("edge") && p.length >= 3 && p[1].equals("folios")) {
            edge(exchange, p, query);
        } else if (p[0].equals("content") && p.length >= 3) {
            explodedContent(exchange, p, query);
        } else {
            send(exchange, 404, "text/plain", bytes("Not found: " + path));
        }
    }

    /**
     * Every endpoint root is this server; the app keeps the paths of its own settings.
     */
    private String configuration() {
        String root = getRoot();
        return "<result><endpoints><origin>" + root + "</origin><edge>" + root + "</edge><entitlement>" + root
                + "</entitlement><exploded_content>" + root + "</exploded_content><logging>" + root
                + "</logging></endpoints><apis><api version=\"2\"><serviceAuthURL>" + root
                + "</serviceAuthURL></api></apis></result>";
    }

    //
    // Sign-in and entitlements
    //

    private void signIn(HttpExchange exchange) throws IOException {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        String user = unescape(textOf(body, "emailAddress"));
        String password = unescape(textOf(body, "password"));
        Map<String, String[]> accounts = readAccounts();
        String[] account = accounts.get(user);
        if (account == null || !account[1].equals(password)) {
            sendXml(exchange, 401, "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
            return;
        }
        String token = UUID.randomUUID().toString();
        _usersByToken.put(token, user);
        sendXml(exchange, 200, "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + token + "</authToken></result>");
    }

    private void entitlementService(HttpExchange exchange, String name, Map<String, String> query) throws IOException {
        String user = query.get("authToken") != null ? _usersByToken.get(query.get("authToken")) : null;
        if (name.equals("entitlements")) {
            StringBuilder xml = new StringBuilder("<result httpResponseCode=\"200\"><entitlements>");
            for (CatalogFolio folio : catalog().folios.values()) {
                String type = entitlementType(folio, query.get("uuid"), user);
                if (type != null && !folio.isFree) {
                    xml.append("<entitlement productId=\"").append(escape(folio.productId)).append("\" type=\"").append(type)
                            .append("\" subscriberId=\"").append(escape(user != null ? user : query.get("uuid")))
                            .append("\" subscriberType=\"").append(user != null ? "user" : "device").append("\"/>");
                }
            }
            sendXml(exchange, 200, xml.append("</entitlements></result>").toString());
        } else if (name.equals("receipts")) {
            registerReceipt(exchange, query, user);
        } else if (name.equals("RenewAuthToken")) {
            if (user == null) {
                sendXml(exchange, 401, "<result httpResponseCode=\"401\" errorCode=\"UNAUTHORIZED\"/>");
            } else {
                sendXml(exchange, 200, "<result httpResponseCode=\"200\"><authToken>" + query.get("authToken") + "</authToken></result>");
            }
        } else if (name.equals("devices")) {
            sendXml(exchange, 200, "<result httpResponseCode=\"200\"/>");
        } else {
            send(exchange, 404, "text/plain", bytes("Not found"));
        }
    }

    /**
     * Accepts a receipt only for a product on sale whose receipt names that product as purchased;
     * it then counts as bought for the device, and for the user if signed in.
     */
    private void registerReceipt(HttpExchange exchange, Map<String, String> query, String user) throws IOException {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        String productId = query.get("productId");
        Catalog catalog = catalog();
        boolean known = "SUBSCRIPTION".equals(query.get("type"))
                ? catalog.subscriptionProductIds.contains(productId)
                : catalog.paidProductIds().contains(productId);
        boolean valid;
        if ("GOOGLE".equals(query.get("marketplace"))) {
            Matcher id = Pattern.compile("productId\\\\*\"\\s*:\\s*\\\\*\"([^\"\\\\]*)").matcher(body);
            Matcher state = Pattern.compile("purchaseState\\\\*\"\\s*:\\s*(\\d+)").matcher(body);
            valid = id.find() && id.group(1).equals(productId) && (!state.find() || state.group(1).equals("0"));
        } else if ("AMAZON".equals(query.get("marketplace"))) {
            valid = Pattern.compile("purchaseToken\"\\s*:\\s*\"[^\"]+\"").matcher(body).find();
        } else {
            valid = false;
        }
        if (!known || !valid) {
            sendXml(exchange, 400, "<result httpResponseCode=\"400\" errorCode=\"INVALID_PURCHASE\"/>");
            return;
        }
        addReceipt("device:" + query.get("uuid"), productId);
        if (user != null) {
            addReceipt("user:" + user, productId);
        }
        sendXml(exchange, 200, "<result httpResponseCode=\"200\" errorCode=\"\"/>");
    }

    private void addReceipt(String owner, String productId) {
        Set<String> products = _receipts.get(owner);
        if (products == null) {
            products = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            _receipts.put(owner, products);
        }
        products.add(productId);
    }

    /**
     * @return free, receipt, subscription or the type the accounts file gives; null if none
     */
    private String entitlementType(CatalogFolio folio, String uuid, String user) throws IOException {
        if (folio.isFree) {
            return "free";
        }
        Set<String> owned = new HashSet<String>();
        owned.addAll(receiptsOf("device:" + uuid));
        if (user != null) {
            owned.addAll(receiptsOf("user:" + user));
        }
        if (owned.contains(folio.productId)) {
            return "receipt";
        }
        Map<String, String> granted = new HashMap<String, String>();
        String[] account = user != null ? readAccounts().get(user) : null;
        for (int i = 2; account != null && i < account.length; i++) {
            String[] grant = account[i].split("=", 2);
            granted.put(grant[0], grant.length > 1 ? grant[1] : "integrator");
        }
        if (granted.containsKey(folio.productId)) {
            return granted.get(folio.productId);
        }
        for (String subscription : catalog().subscriptionProductIds) {
            if (owned.contains(subscription) || granted.containsKey(subscription)) {
                return "subscription";
            }
        }
        return null;
    }

    private Set<String> receiptsOf(String owner) {
        Set<String> products = _receipts.get(owner);
        return products != null ? products : Collections.<String>emptySet();
    }

    /**
     * accounts.txt: one account a line, "user password [productId=type ...]"; # starts a comment.
     */
    private Map<String, String[]> readAccounts() throws IOException {
        Map<String, String[]> accounts = new HashMap<String, String[]>();
        File file = new File(_contentDir, "accounts.txt");
        if (!file.isFile()) {
            return accounts;
        }
        for (String line : new String(readFile(file), StandardCharsets.UTF_8).split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\s+");
            if (fields.length >= 2) {
                accounts.put(fields[0], fields);
            }
        }
        return accounts;
    }

    //
    // Fulfillment
    //

    private void fulfillment(HttpExchange exchange, String[] p, Map<String, String> query) throws IOException {
        Catalog catalog = catalog();
        String user = query.get("authToken") != null ? _usersByToken.get(query.get("authToken")) : null;
        if (p[1].equals("accounts") && p.length == 4 && p[3].equals("downloadAllowed")) {
            sendXml(exchange, 200, "<result httpResponseCode=\"200\" allowed=\"true\"/>");
            return;
        }
        if (!p[1].equals("folios")) {
            send(exchange, 404, "text/plain", bytes("Not found"));
            return;
        }
        if (p.length == 2) {
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (ifModifiedSince != null && parseHttpDate(ifModifiedSince) >= catalog.lastModified / 1000 * 1000) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            StringBuilder xml = new StringBuilder("<result httpResponseCode=\"200\"><folios>");
            for (CatalogFolio folio : catalog.folios.values()) {
                xml.append(folio.toXml());
            }
            exchange.getResponseHeaders().set("Last-Modified", formatHttpDate(catalog.lastModified));
            sendXml(exchange, 200, xml.append("</folios></result>").toString());
            return;
        }
        CatalogFolio folio = catalog.folios.get(p[2]);
        if (folio == null) {
            sendXml(exchange, 404, "<result httpResponseCode=\"404\" errorCode=\"NOT_FOUND\"/>");
        } else if (p.length == 3 || (p.length == 4 && p[3].equals("manifest"))) {
            sendXml(exchange, 200, "<result httpResponseCode=\"200\">" + folio.toXml() + "</result>");
        } else if (p.length == 4 && p[3].equals("entitlement")) {
            String type = entitlementType(folio, query.get("uuid"), user);
            if (type == null) {
                sendXml(exchange, 403, "<result httpResponseCode=\"403\" errorCode=\"UNAUTHORIZED\"/>");
                return;
            }
            String nonce = UUID.randomUUID().toString();
            _nonces.add(nonce);
            sendXml(exchange, 200, "<result httpResponseCode=\"200\"><entitlement type=\"" + type + "\" subscriberId=\""
                    + escape(type.equals("free") ? "" : user != null ? user : query.get("uuid")) + "\" subscriberType=\""
                    + (type.equals("free") ? "" : user != null ? "user" : "device") + "\" downloadCompleteNonce=\"" + nonce
                    + "\"/></result>");
        } else if (p.length == 4 && p[3].equals("downloadComplete")) {
            boolean known = query.get("nonce") != null && _nonces.remove(query.get("nonce"));
            sendXml(exchange, known ? 200 : 400, "<result httpResponseCode=\"" + (known ? 200 : 400) + "\"/>");
        } else {
            send(exchange, 404, "text/plain", bytes("Not found"));
        }
    }

    private void edge(HttpExchange exchange, String[] p, Map<String, String> query) throws IOException {
        CatalogFolio folio = catalog().folios.get(p[2]);
        if (folio != null && p.length == 6 && p[4].equals("parts") && p[5].endsWith(".zip")) {
            Part part = folio.parts.get(p[5].substring(0, p[5].length() - 4));
            if (part != null && p[3].equals(String.valueOf(folio.version))) {
                send(exchange, 200, "application/zip", part.zip);
                return;
            }
        } else if (folio != null && p.length == 4 && p[3].equals("preview") && folio.cover != null) {
            File cover = new File(folio.folder, folio.cover);
            if (cover.isFile()) {
                send(exchange, 200, contentType(cover.getName()), readFile(cover));
                return;
            }
        }
        send(exchange, 404, "text/plain", bytes("Not found"));
    }

    /**
     * The files of a folio one by one, and where an article's manifest is.
     */
    private void explodedContent(HttpExchange exchange, String[] p, Map<String, String> query) throws IOException {
        Catalog catalog = catalog();
        if (p[1].equals("articles") && p.length == 3) {
            for (CatalogFolio folio : catalog.folios.values()) {
                if (folio.articleIds.contains(p[2])) {
                    sendXml(exchange, 200, "<result httpResponseCode=\"200\" instantViewable=\"" + folio.isInstantViewable
                            + "\"><folioLocation>" + getRoot() + "/content/folios/" + folio.id + "/" + p[2]
                            + "/Folio.xml</folioLocation></result>");
                    return;
                }
            }
        } else if (p[1].equals("folios") && p.length >= 4 && catalog.folios.containsKey(p[2])) {
            File folder = catalog.folios.get(p[2]).folder;
            File file = new File(folder, join(Arrays.asList(p).subList(3, p.length)));
            if (file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) && file.isFile()) {
                send(exchange, 200, contentType(file.getName()), readFile(file));
                return;
            }
        }
        send(exchange, 404, "text/plain", bytes("Not found"));
    }

    //
    // Catalog
    //

    /**
     * The catalog, built again whenever a file of the content folder changed.
     */
    private synchronized Catalog catalog() throws IOException {
        long lastModified = lastModified(_contentDir);
        if (_catalog == null || _catalog.lastModified != lastModified) {
            _catalog = new Catalog(lastModified);
        }
        return _catalog;
    }

    private class Catalog {
        final long lastModified;
        final Map<String, CatalogFolio> folios = new LinkedHashMap<String, CatalogFolio>();
        final Set<String> subscriptionProductIds = new HashSet<String>();

        Catalog(long lastModified) throws IOException {
            this.lastModified = lastModified;
            String xml = new String(readFile(new File(_contentDir, "catalog.xml")), StandardCharsets.UTF_8);
            Matcher folio = CATALOG_FOLIO.matcher(xml);
            while (folio.find()) {
                Map<String, String> attributes = attributes(folio.group(1));
                File folder = new File(new File(_contentDir, "folios"), attributes.get("id"));
                if (folder.isDirectory()) {
                    folios.put(attributes.get("id"), new CatalogFolio(attributes, folio.group(2), folder));
                }
            }
            Matcher subscription = SUBSCRIPTION.matcher(xml);
            while (subscription.find()) {
                subscriptionProductIds.add(attributes(subscription.group(1)).get("productId"));
            }
        }

        Set<String> paidProductIds() {
            Set<String> ids = new HashSet<String>();
            for (CatalogFolio folio : folios.values()) {
                if (!folio.isFree) {
                    ids.add(folio.productId);
                }
            }
            return ids;
        }
    }

    private static class Part {
        String id;
        String kind;
        int index;
        int priority;
        byte[] zip;
        String md5;
        long uncompressedSize;
    }

    /**
     * A folio on sale: the store's data from catalog.xml, the rest from its own Folio.xml. It is
     * one section whose parts are its article folders and its other top-level folders.
     */
    private static class CatalogFolio {
        final String id;
        final String productId;
        final int version;
        final boolean isFree;
        final boolean isInstantViewable;
        final String cover;
        final File folder;
        final List<String> articleIds = new ArrayList<String>();
        final Map<String, Part> parts = new LinkedHashMap<String, Part>();
        private final String _xml;

        CatalogFolio(Map<String, String> store, String storeBody, File folder) throws IOException {
            this.folder = folder;
            id = store.get("id");
            version = Integer.parseInt(valueOr(store.get("version"), "1"));
            isFree = Boolean.parseBoolean(store.get("isFree"));
            isInstantViewable = Boolean.parseBoolean(store.get("isInstantViewable"));
            cover = store.get("cover");

            String manifest = new String(readFile(new File(folder, "Folio.xml")), StandardCharsets.UTF_8);
            Matcher root = ROOT_FOLIO.matcher(manifest);
            Map<String, String> own = root.find() ? attributes(root.group(1)) : new HashMap<String, String>();
            productId = valueOr(store.get("productId"), own.get("productId"));
            Matcher article = ARTICLE.matcher(manifest);
            StringBuilder articles = new StringBuilder();
            while (article.find()) {
                articleIds.add(attributes(article.group(1)).get("id"));
                articles.append("<article").append(article.group(1)).append("/>");
            }

            List<String> folders = new ArrayList<String>();
            folders.addAll(articleIds);
            String[] names = folder.list();
            Arrays.sort(names);
            for (String name : names) {
                if (new File(folder, name).isDirectory() && !folders.contains(name)) {
                    folders.add(name);
                }
            }
            long downloadSize = 0;
            StringBuilder section = new StringBuilder();
            for (int i = 0; i < folders.size(); i++) {
                Part part = zipPart(new File(folder, folders.get(i)));
                part.id = folders.get(i);
                part.kind = i < articleIds.size() ? "article" : "other";
                part.index = i;
                // The first article and the shared folders are needed first to open the folio.
                part.priority = (i == 0 || i >= articleIds.size()) ? 1 : 0;
                parts.put(part.id, part);
                downloadSize += part.zip.length;
                section.append("<part id=\"").append(escape(part.id)).append("\" kind=\"").append(part.kind)
                        .append("\" index=\"").append(part.index).append("\" version=\"").append(version)
                        .append("\" downloadSize=\"").append(part.zip.length).append("\" uncompressedSize=\"")
                        .append(part.uncompressedSize).append("\" md5=\"").append(part.md5)
                        .append("\" downloadPriority=\"").append(part.priority).append("\"/>");
            }

            String date = store.get("date") != null ? store.get("date")
                    : own.get("date") != null ? own.get("date") + "T00:00:00Z" : null;
            StringBuilder xml = new StringBuilder("<folio");
            attribute(xml, "id", id);
            attribute(xml, "issueId", valueOr(own.get("issueId"), id));
            attribute(xml, "productId", productId);
            attribute(xml, "version", String.valueOf(version));
            attribute(xml, "formatVersion", own.get("version"));
            attribute(xml, "targetViewerVersion", own.get("targetViewerVersion"));
            attribute(xml, "isFree", String.valueOf(isFree));
            attribute(xml, "isRightBinding", String.valueOf("right".equals(own.get("bindingDirection"))));
            attribute(xml, "isInstantViewable", String.valueOf(isInstantViewable));
            attribute(xml, "downloadSize", String.valueOf(downloadSize));
            attribute(xml, "orientation", own.get("orientation"));
            attribute(xml, "wideDimension", own.get("wideDimension"));
            attribute(xml, "narrowDimension", own.get("narrowDimension"));
            attribute(xml, "date", date);
            attribute(xml, "price", store.get("price"));
            attribute(xml, "priceAmountMicros", store.get("priceAmountMicros"));
            attribute(xml, "priceCurrencyCode", store.get("priceCurrencyCode"));
            xml.append("><magazineTitle>").append(escape(valueOr(store.get("magazineTitle"), own.get("magazineTitle"))))
                    .append("</magazineTitle><folioNumber>").append(escape(valueOr(store.get("folioNumber"), own.get("folioNumber"))))
                    .append("</folioNumber><storeDescription>").append(storeBody != null ? textOf(storeBody, "storeDescription") : "")
                    .append("</storeDescription>").append(articles)
                    .append("<section id=\"main\" index=\"0\" version=\"").append(version)
                    .append("\" downloadSize=\"").append(downloadSize).append("\">").append(section).append("</section></folio>");
            _xml = xml.toString();
        }

        String toXml() {
            return _xml;
        }
    }

    /**
     * Zips the folder's files, paths relative to the folder, in name order with a fixed time.
     */
    private static Part zipPart(File folder) throws IOException {
        List<String> paths = new ArrayList<String>();
        listFiles(folder, "", paths);
        Collections.sort(paths);
        Part part = new Part();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String path : paths) {
            byte[] data = readFile(new File(folder, path));
            ZipEntry entry = new ZipEntry(path);
            entry.setTime(ZIP_ENTRY_TIME);
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
            part.uncompressedSize += data.length;
        }
        zip.close();
        part.zip = bytes.toByteArray();
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(part.zip)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            part.md5 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return part;
    }

    private static void listFiles(File folder, String prefix, List<String> paths) {
        String[] names = folder.list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            File file = new File(folder, name);
            if (file.isDirectory()) {
                listFiles(file, prefix + name + "/", paths);
            } else {
                paths.add(prefix + name);
            }
        }
    }

    private static long lastModified(File file) {
        long last = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                last = Math.max(last, lastModified(child));
            }
        }
        return last;
    }

    //
    // Helpers
    //

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            attributes.put(matcher.group(1), unescape(matcher.group(2)));
        }
        return attributes;
    }

    private static String textOf(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static String valueOr(String value, String fallback) {
        return value != null ? value : fallback;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static String join(List<String> parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            path.append(path.length() > 0 ? "/" : "").append(part);
        }
        return path.toString();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".xml")) {
            return "application/xml";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String formatHttpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static long parseHttpDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        return readAll(exchange.getRequestBody());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "application/xml", bytes(xml));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean withBody = body.length > 0 && !"HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, withBody ? body.length : -1);
        if (withBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
