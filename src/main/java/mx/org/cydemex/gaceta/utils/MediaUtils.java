package mx.org.cydemex.gaceta.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers for the media overlays play.
 */
@Singleton
public class MediaUtils {

    @Inject
    public MediaUtils() {
    }
}
