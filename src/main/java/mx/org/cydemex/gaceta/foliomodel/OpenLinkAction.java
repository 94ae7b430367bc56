package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * Opens a link: a navto/goto folio link, a web link, or an HTMLResources path of the folio.
 */
public class OpenLinkAction extends BaseOverlayAction {

    /**
     * An HTMLResources path stays relative; other relative urls are file uris under the article
     * root.
     */
    public Uri uri;
    /**
     * Both flags are false when the manifest omits them.
     */
    public boolean requestConfirmation;
    public boolean openInApp;

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }

    @Override
    public String toString() {
        return "OpenLinkAction " + uri;
    }
}
