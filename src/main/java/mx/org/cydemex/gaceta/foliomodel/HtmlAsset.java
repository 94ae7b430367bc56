/*
 * FolioXmlReader picks this for hrefs ending in .htm or .html.
 */
package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * An HTML page.
 */
public class HtmlAsset extends Asset {

    public HtmlAsset(Uri uri, Dimension size) {
        super(uri, size);
    }
}
