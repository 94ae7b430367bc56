package mx.org.cydemex.gaceta.utils.factories;

import android.content.Context;
import android.widget.Scroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates scrollers behind an injectable object, so scrolling views can be tested with a
 * substitute.
 */
@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() {
    }

    public Scroller createScroller(Context context) {
        return new Scroller(context);
    }
}
