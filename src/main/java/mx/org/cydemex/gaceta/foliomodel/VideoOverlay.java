package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

/**
 * A video played inside its bounds.
 */
public class VideoOverlay extends Overlay {

    public Uri uri;
    /**
     * autoStart is false and autoStartDelay 0 when the attributes are absent.
     */
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;

    public VideoOverlay(String id) {
        super(id);
    }
}
