package mx.org.cydemex.gaceta.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens every HTTP connection of the app.
 */
@Singleton
public class HttpUrlConnectionFactory {

    @Inject
    public HttpUrlConnectionFactory() {
    }

    /**
     * An unconnected connection to the URL.
     */
    public HttpURLConnection create(URL url) throws IOException {
        // The cast holds only for http and https URLs. Another scheme throws ClassCastException
        // here.
        return (HttpURLConnection) url.openConnection();
    }
}
