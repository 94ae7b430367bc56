package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * A tappable area that opens a link, with optional up and down state images.
 */
public class HyperlinkOverlay extends Overlay {

    /**
     * An HTMLResources link stays scheme-less; other relative urls become file uris.
     */
    public Uri uri;
    /**
     * Null when the manifest has no upImage or downImage.
     */
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;
    public boolean requestNavigationConfirmation;
    public boolean openInApplication;

    public HyperlinkOverlay(String id) {
        super(id);
    }
}
