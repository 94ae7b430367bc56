package mx.org.cydemex.gaceta.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers for the bitmaps overlay views show.
 */
@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {
    }
}
