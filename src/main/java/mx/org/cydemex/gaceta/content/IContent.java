package mx.org.cydemex.gaceta.content;

import android.view.View;

import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;

/**
 * A piece of article content (a tile or an overlay) that its lifecycle delegate loads and unloads
 * as the article moves toward or away from view.
 */
public interface IContent
{
    /**
     * The view that shows this content; for views this is the view itself.
     */
    View getView();

    /**
     * The delegate that drives this content through the lifecycle and holds its ready state; it
     * calls loadContent and unloadContent.
     */
    ContentLifecycleDelegate getLifecycleDelegate();

    /**
     * Starts loading the content. Returns true when a load was started.
     */
    boolean loadContent();

    /**
     * Drops the loaded content so its memory can be reclaimed.
     */
    void unloadContent();
}
