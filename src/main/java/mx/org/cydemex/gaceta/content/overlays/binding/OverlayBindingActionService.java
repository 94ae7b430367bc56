package mx.org.cydemex.gaceta.content.overlays.binding;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.content.overlays.IOverlayView;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * The one registry of the overlay views of the current folio, by article and overlay id, so that
 * an action can find the overlay it targets; it also runs the actions bound to an overlay's
 * events.
 */
@Singleton
public class OverlayBindingActionService
{
    @Inject
    BackgroundExecutor _backgroundExecutor;

    private Folio _currentFolio = null;
    /**
     * Views by article, then by overlay id. Guarded by this.
     */
    private final Map<Article, Map<String, View>> _overlays = new HashMap<Article, Map<String, View>>();

    @Inject
    public OverlayBindingActionService()
    {
    }

    public synchronized void setCurrentFolio(Folio folio)
    {
        // Setting the same folio again keeps the registrations. A new folio drops every view of
        // the old one.
        if (folio != _currentFolio)
        {
            _overlays.clear();
            _currentFolio = folio;
        }
    }

    public synchronized void registerOverlay(Article article, Overlay overlay, View view)
    {
        Map<String, View> views = _overlays.get(article);
        if (views == null)
        {
            views = new HashMap<String, View>();
            _overlays.put(article, views);
        }
        // A second view with the same overlay id in the same article replaces the first.
        views.put(overlay.id, view);
    }

    public synchronized void unregisterOverlay(Article article, Overlay overlay)
    {
        final Map<String, View> views = _overlays.get(article);
        if (views != null)
        {
            views.remove(overlay.id);
            // Empty per-article maps are removed, so the registry keeps no article that has no
            // views.
            if (views.isEmpty())
            {
                _overlays.remove(article);
            }
        }
    }

    /**
     * Returns null when no view of that overlay is loaded.
     */
    public synchronized View getOverlayById(Article article, String overlayId)
    {
        final Map<String, View> views = _overlays.get(article);
        return views != null ? views.get(overlayId) : null;
    }

    /**
     * Runs, on the background executor, the actions that the sender's bindings attach to this
     * event. The actions may block (sleeps, sequences), so they never run on the UI thread.
     */
    public void executeBindings(IOverlayView sender, Iterable<OnEventOverlayBinding> bindings, OnEventOverlayBinding.Type event)
    {
        // Not synchronized: the bindings are not part of the registry. Tasks find their targets
        // through getOverlayById().
        for (OnEventOverlayBinding binding : bindings)
        {
            if (binding.type == event)
            {
                // A null task means the action has nothing to run, and it is skipped.
                final Runnable task = OverlayActionTasks.createTaskForAction(binding.action, sender, sender.getData().id, event, this);
                if (task != null)
                {
                    DpsLog.d(DpsLogCategory.OVERLAYS, "Running %s of %s", binding.action, sender.getData().id);
                    // Each action is a separate task, so the order in which they run is up to the
                    // executor.
                    _backgroundExecutor.execute(task);
                }
            }
        }
    }
}
