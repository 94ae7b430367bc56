/*
 * Tracks whether every content view in a fixed list has reached at least a target ready state, and
 * tells a listener once when the whole set becomes ready and once when it stops being ready. Each
 * view is sorted into a pending or ready set by comparing its ready-state ordinal with the
 * target's, and the handler registers for each view's ready-to-display signal. Each dispatch
 * re-sorts the calling view and checks the sets again, and a dispatch that arrives off the main
 * thread is reposted to the UI thread first. Disabling unregisters the handler and clears both
 * sets; re-enabling re-sorts every view and registers again.
 */
package mx.org.cydemex.gaceta.content;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.content.overlays.IOverlayView;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * This class lets us mediate the handoff of ready-to-display events to listeners.
 * The idea is that we don't want listeners to be notified until all content in a set of
 * IContent views is ready.
 *
 */
public class ContentReadyHandler implements Signal.Handler<IContent>
{
    /**
     * Both callbacks receive the key given to the constructor, so one listener can tell several
     * handlers apart.
     */
    public interface ContentReadyListener
    {
        void onShowContent(Object key);

        void onHideContent(Object key);
    }

    private final ThreadUtils _threadUtils;
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * A view counts as ready when its state's ordinal is greater than or equal to this value, so
     * the declaration order of the ReadyState enum defines readiness.
     */
    private final int _readyStateOrdinal;
    private final ContentReadyListener _listener;
    private final Object _key;

    private boolean _enabled = true;
    /**
     * Records the last notification sent, so the listener only hears of changes and never gets two
     * shows or two hides in a row.
     */
    private boolean _contentShown = false;

    public ContentReadyHandler(Object key,
                               List<IContent> contentList,
                               ContentReadyListener listener,
                               IContentLifecycle.ReadyState readyState,
                               ThreadUtils threadUtils)
    {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        for (IContent content : contentList)
        {
            // Example: if the target has ordinal 2, a view at ordinal 2 or 3 starts as ready and
            // one at 0 or 1 starts as pending.
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
            {
                _readyContent.add(content);
            }
            else
            {
                _pendingContent.add(content);
            }

            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        // With an empty list nothing is pending, so onShowContent fires before the constructor
        // returns.
        updateContentShown();
    }

    public void setEnabled(boolean enabled)
    {
        // Setting the current value again does nothing, which keeps the handler from being
        // registered twice on each view.
        if (_enabled != enabled)
        {
            _enabled = enabled;

            for (IContent content : _contentList)
            {
                if (_enabled)
                {
                    if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
                    {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    }
                    else
                    {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }

                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                }
                else
                {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    // Both sets end up empty once the handler is disabled. _contentShown keeps its
                    // value, so after re-enabling the listener is only notified if the show state
                    // has actually changed.
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }

            // Disabling sends no listener call, even though the sets are now empty.
            if (_enabled)
            {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent caller)
    {
        // The same caller is handled again on the UI thread, and the enabled check runs at that
        // later time.
        if (!_threadUtils.isMainThread())
        {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(caller);
                }
            });
        }
        else if (_enabled)
        {
            // The caller's current state is read here, so a view that has fallen back below the
            // target returns to pending, and that can trigger onHideContent.
            final IContentLifecycle.ReadyState readyState = caller.getLifecycleDelegate().getReadyState();
            if (readyState.ordinal() >= _readyStateOrdinal)
            {
                _readyContent.add(caller);
                _pendingContent.remove(caller);
            }
            else
            {
                _pendingContent.add(caller);
                _readyContent.remove(caller);
            }

            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                     _key,
                     readyState,
                     _readyState,
                     _pendingContent.size(),
                     _readyContent.size(),
                     caller.getClass().getSimpleName(),
                     caller instanceof IOverlayView ? ((IOverlayView)caller).getData().id : null);

            updateContentShown();
        }
    }

    private void updateContentShown()
    {
        // Example: with three views and one still pending, nothing is sent if the content is
        // already hidden. When that last view turns ready, the pending set empties and
        // onShowContent fires once.
        if (_pendingContent.isEmpty())
        {
            if (!_contentShown)
            {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        }
        else
        {
            if (_contentShown)
            {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }
}
