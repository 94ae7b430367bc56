package mx.org.cydemex.gaceta.utils.factories;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates scrollers behind an injectable object, so scrolling views can be tested with a
 * substitute.
 */
@Singleton
public class ScrollerFactory {

    /**
     * Keeps no state, so one shared instance serves every caller.
     */
    @Inject
    public ScrollerFactory() {
    }
}
