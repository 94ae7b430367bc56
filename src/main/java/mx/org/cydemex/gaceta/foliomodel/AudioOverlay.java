/*
 * Holds one sound uri with auto-start settings and, per orientation, lists of play and pause
 * images; FolioXmlReader appends to the lists of the orientation it is reading, so they only grow
 * during a parse.
 */
package mx.org.cydemex.gaceta.foliomodel;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A sound with play and pause images.
 */
public class AudioOverlay extends Overlay {

    public Uri uri;
    public List<Asset> portraitPlayAssets = new ArrayList<Asset>();
    public List<Asset> portraitPauseAssets = new ArrayList<Asset>();
    public List<Asset> landscapePlayAssets = new ArrayList<Asset>();
    public List<Asset> landscapePauseAssets = new ArrayList<Asset>();
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;

    public AudioOverlay(String id) {
        super(id);
    }
}
