package mx.org.cydemex.gaceta.utils;

import android.net.Uri;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Small checks and conversions on URIs.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** http or https, in any case. */
    public static boolean isHttpUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        final String scheme = uri.getScheme();
        // A relative URI has no scheme; equalsIgnoreCase(null) is false, so it is not http.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Whether a web view can try to open the URI: it needs a scheme, and http(s) needs a network.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (uri == null || Strings.isNullOrEmpty(uri.getScheme())) {
            return false;
        }
        // Schemes other than http(s), such as file or about, pass without a network check.
        return !isHttpUri(uri) || networkUtils.isOnline();
    }

    /**
     * Joins two parts of a path with exactly one slash between them; an empty second part leaves
     * the first as it is.
     */
    public static String combinePathParts(String first, String second) {
        // Returns first even when it is null.
        if (Strings.isNullOrEmpty(second)) {
            return first;
        }
        if (Strings.isNullOrEmpty(first)) {
            return second;
        }
        final boolean firstEnds = first.endsWith("/");
        final boolean secondStarts = second.startsWith("/");
        if (firstEnds && secondStarts) {
            // Drops exactly one slash: "a/" + "/b" gives "a/b", and "a//" + "/b" gives "a//b".
            return first + second.substring(1);
        }
        if (firstEnds || secondStarts) {
            return first + second;
        }
        // "a" + "b" gives "a/b".
        return first + "/" + second;
    }

    public static URI stringToJavaUri(String uriString) throws URISyntaxException {
        // Throws URISyntaxException on a malformed string and NullPointerException on null.
        return new URI(uriString);
    }
}
