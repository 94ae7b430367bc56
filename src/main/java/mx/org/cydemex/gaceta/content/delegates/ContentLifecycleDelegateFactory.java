/*
 * Builds the lifecycle delegate of a web overlay as an anonymous OverlayLifecycleDelegate subclass
 * that adds three behaviours. Autostart loads the page on the UI thread and records the start as
 * autostarted. The first load request raises readiness from NOT_READY to READY_TO_DISPLAY, and
 * removing the last visibility blocker while the overlay is loaded raises it to FULLY_READY.
 */
package mx.org.cydemex.gaceta.content.delegates;

import java.util.concurrent.Executor;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.content.overlays.OverlayLifecycleDelegate;
import mx.org.cydemex.gaceta.content.overlays.web.WebOverlayView;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Makes the lifecycle delegates of the web views.
 */
public class ContentLifecycleDelegateFactory
{
    /**
     * Filled by field injection after construction; the anonymous delegates read it through this
     * factory instance when onAutoStart runs, so the factory must come from the injector.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public ContentLifecycleDelegateFactory()
    {
    }

    /**
     * An autostarting web overlay loads its page when it starts, as a tap on it does. A web page
     * can be shown while it loads; it is fully ready once it has finished loading.
     */
    public OverlayLifecycleDelegate createWebOverlayLifecycleDelegate(final WebOverlayView view,
                                                                      boolean autoStart,
                                                                      int autoStartDelay,
                                                                      Executor executor,
                                                                      ActivityLifecycleService activityLifecycleService,
                                                                      SignalFactory signalFactory)
    {
        return new OverlayLifecycleDelegate(view, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory) {
            @Override
            public void onAutoStart()
            {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        view.loadContent();
                        view.getTracker().trackStart(true);
                    }
                });
            }

            @Override
            protected void loadContent()
            {
                super.loadContent();
                // Readiness is only raised from NOT_READY, so a later load of an overlay that is
                // already FULLY_READY does not drop it back to READY_TO_DISPLAY.
                if (getReadyState() == IContentLifecycle.ReadyState.NOT_READY)
                {
                    setReadyState(IContentLifecycle.ReadyState.READY_TO_DISPLAY);
                }
            }

            @Override
            public boolean removeVisibilityBlocker(Object source)
            {
                final boolean visible = super.removeVisibilityBlocker(source);
                // visible is true only when the blocker set is empty after the removal. The state
                // check keeps an unloaded overlay NOT_READY. Example: with two blockers added,
                // removing the first returns false and changes nothing, while removing the second
                // returns true and marks the loaded overlay FULLY_READY.
                if (visible && _state != IContentLifecycle.LifecycleState.NONE)
                {
                    setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
                }
                return visible;
            }
        };
    }
}
