package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * A web page shown inside the article. isTrustedContent comes from the article.
 */
public class WebviewOverlay extends Overlay {

    public Uri uri;
    public boolean scaleContentToFit;
    public boolean useTransparentBackground;
    /**
     * Each of these flags is false when its attribute is absent.
     */
    public boolean userInteractionEnabled;
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;
    /**
     * Copied from the article element, false when absent; an overlay cannot set it for itself.
     */
    public boolean isTrustedContent;

    public WebviewOverlay(String id) {
        super(id);
    }
}
