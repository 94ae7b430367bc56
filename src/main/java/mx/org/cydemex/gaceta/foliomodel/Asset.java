package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * A piece of content a page or overlay shows. A local file is a file:// uri.
 */
public abstract class Asset {

    public Uri uri;
    /**
     * As given by the manifest's width and height, not measured from the file.
     */
    public Dimension size;

    public Asset(Uri uri, Dimension size) {
        this.uri = uri;
        this.size = size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + uri;
    }
}
