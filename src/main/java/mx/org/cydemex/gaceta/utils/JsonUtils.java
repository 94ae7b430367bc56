package mx.org.cydemex.gaceta.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers for JSON exchanged with HTML content.
 */
@Singleton
public class JsonUtils {

    @Inject
    public JsonUtils() {
    }
}
