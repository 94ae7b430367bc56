package mx.org.cydemex.gaceta.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Notifications about the app's background work.
 */
@Singleton
public class NotificationHelper {

    @Inject
    public NotificationHelper() {
    }
}
