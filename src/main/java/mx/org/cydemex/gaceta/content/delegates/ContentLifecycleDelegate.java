package mx.org.cydemex.gaceta.content.delegates;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import mx.org.cydemex.gaceta.analytics.overlays.ITrackableOverlay;
import mx.org.cydemex.gaceta.content.IContent;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.folioview.controller.WindowLocation;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Drives one content through the lifecycle: it loads the content when it comes in view, near or
 * far, unloads it when it leaves the far window, and tells listeners when its readiness changes.
 * Contents made of other contents add the delegates of their parts as children, which then follow
 * every lifecycle event of this one.
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;
    protected volatile IContentLifecycle.LifecycleState _state = IContentLifecycle.LifecycleState.NONE;
    protected volatile boolean _isFocused = false;
    /**
     * A set, so adding the same source twice counts once and a single remove clears it.
     */
    protected Set<Object> _visibilityBlockers = Collections.synchronizedSet(new HashSet<Object>());

    private volatile IContentLifecycle.ReadyState _readyState = IContentLifecycle.ReadyState.NOT_READY;
    private final SignalFactory.SignalImpl<IContent> _readyStateChangedSignal;
    /**
     * Copy-on-write, so children can be added or removed while an event walks the list; each walk
     * sees a snapshot.
     */
    private final List<ContentLifecycleDelegate> _children = new CopyOnWriteArrayList<ContentLifecycleDelegate>();
    /**
     * Kept with the window location so that a child added later can be brought to NEAR or FAR with
     * the same values; it is 0 while in view.
     */
    private volatile int _neighborDirection = 0;
    private volatile WindowLocation _windowLocation = null;
    /**
     * A new instance is made whenever the state or focus changes, because renderers reschedule
     * only when they are given a different instance.
     */
    private volatile LoadPriority _loadPriority;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory sf)
    {
        _content = content;
        _contentType = contentType;
        _readyStateChangedSignal = sf.createSignal();
        _loadPriority = new LoadPriority(_state, _contentType, _isFocused);
    }

    //
    // Lifecycle
    //

    /**
     * Moves the content to the given state by calling the matching event; NONE unloads it.
     */
    public void setLifecycleState(IContentLifecycle.LifecycleState state, int neighborDirection, WindowLocation windowLocation)
    {
        switch (state)
        {
            case IN_VIEW:
                onInView();
                break;
            case NEAR:
                onNear(neighborDirection, windowLocation);
                break;
            case FAR:
                onFar(neighborDirection, windowLocation);
                break;
            default:
                // NONE, or any state not listed, unloads only content that is loaded, so an unload
                // is never repeated.
                if (_state != IContentLifecycle.LifecycleState.NONE)
                {
                    onExitFar();
                }
                break;
        }
    }

    @Override
    public void onInView()
    {
        // In view has no neighbour direction; the last window location is kept.
        _neighborDirection = 0;
        enterState(IContentLifecycle.LifecycleState.IN_VIEW);
        if (_content instanceof ITrackableOverlay)
        {
            ((ITrackableOverlay) _content).getTracker().trackView();
        }
        for (ContentLifecycleDelegate child : _children)
        {
            child.onInView();
        }
    }

    @Override
    public void onNear(int neighborDirection, WindowLocation windowLocation)
    {
        _neighborDirection = neighborDirection;
        _windowLocation = windowLocation;
        enterState(IContentLifecycle.LifecycleState.NEAR);
        for (ContentLifecycleDelegate child : _children)
        {
            child.onNear(neighborDirection, windowLocation);
        }
    }

    @Override
    public void onFar(int neighborDirection, WindowLocation windowLocation)
    {
        _neighborDirection = neighborDirection;
        _windowLocation = windowLocation;
        enterState(IContentLifecycle.LifecycleState.FAR);
        for (ContentLifecycleDelegate child : _children)
        {
            child.onFar(neighborDirection, windowLocation);
        }
    }

    @Override
    public void onExitFar()
    {
        // The state goes to NONE first so the priority and the children see unloaded content.
        // Parts unload before this content, and readiness drops last.
        _state = IContentLifecycle.LifecycleState.NONE;
        updateLoadPriority();
        for (ContentLifecycleDelegate child : _children)
        {
            child.onExitFar();
        }
        _content.unloadContent();
        setReadyState(IContentLifecycle.ReadyState.NOT_READY);
    }

    @Override
    public void onFocus()
    {
        _isFocused = true;
        // Focus changes only the priority; content is neither loaded nor unloaded.
        updateLoadPriority();
        for (ContentLifecycleDelegate child : _children)
        {
            child.onFocus();
        }
    }

    @Override
    public void onUnfocus()
    {
        _isFocused = false;
        updateLoadPriority();
        for (ContentLifecycleDelegate child : _children)
        {
            child.onUnfocus();
        }
    }

    private void enterState(IContentLifecycle.LifecycleState state)
    {
        _state = state;
        updateLoadPriority();
        // Load is requested on every state entry, even when the content is already loaded, so
        // loadContent must tolerate repeated calls.
        loadContent();
    }

    /**
     * Asks the content to load for the current state.
     */
    protected void loadContent()
    {
        _content.loadContent();
    }

    private void updateLoadPriority()
    {
        final LoadPriority priority = _loadPriority;
        // The content type never changes, so only state and focus are compared. The same instance
        // is kept when nothing changed, so renderers do not reschedule.
        if (priority.lifecycleState != _state || priority.focused != _isFocused)
        {
            _loadPriority = new LoadPriority(_state, _contentType, _isFocused);
        }
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _state;
    }

    public boolean isFocused()
    {
        return _isFocused;
    }

    public LoadPriority getLoadPriority()
    {
        return _loadPriority;
    }

    //
    // Children
    //

    /**
     * The child follows every later event of this delegate and is brought to its current state
     * and focus now.
     */
    public void addChild(ContentLifecycleDelegate child)
    {
        if (child != null && !_children.contains(child))
        {
            _children.add(child);
            // Focus is synced before state, so the child already has the right priority when it
            // loads.
            if (_isFocused != child._isFocused)
            {
                if (_isFocused)
                {
                    child.onFocus();
                }
                else
                {
                    child.onUnfocus();
                }
            }
            if (_state != child._state)
            {
                // When this delegate is at NONE, this unloads a child that was loaded.
                child.setLifecycleState(_state, _neighborDirection, _windowLocation);
            }
        }
    }

    /**
     * The child is unloaded if it was loaded.
     */
    public void removeChild(ContentLifecycleDelegate child)
    {
        // Only a child that was in the list and is loaded gets unloaded; any other child is left
        // alone.
        if (child != null && _children.remove(child) && child._state != IContentLifecycle.LifecycleState.NONE)
        {
            child.onExitFar();
        }
    }

    //
    // Visibility blockers
    //

    public boolean addVisibilityBlocker(Object source)
    {
        return _visibilityBlockers.add(source);
    }

    /**
     * Returns true when no blocker remains.
     */
    public boolean removeVisibilityBlocker(Object source)
    {
        // Removing a source that was never added still reports whether any blocker remains.
        _visibilityBlockers.remove(source);
        return _visibilityBlockers.isEmpty();
    }

    //
    // Readiness
    //

    public IContentLifecycle.ReadyState getReadyState()
    {
        return _readyState;
    }

    /**
     * May be called on any thread; listeners are told of every change, with the content as the
     * signal data.
     */
    public void setReadyState(IContentLifecycle.ReadyState readyState)
    {
        // Setting the same state again dispatches nothing.
        if (_readyState != readyState)
        {
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "%s ready state %s -> %s", _content.getClass().getSimpleName(), _readyState, readyState);
            _readyState = readyState;
            _readyStateChangedSignal.dispatch(_content);
        }
    }

    /**
     * Sets the ready state to the least ready child's, or NOT_READY while this content is
     * unloaded; content without children is fully ready.
     */
    public void updateReadyStateFromChildren()
    {
        IContentLifecycle.ReadyState readyState = IContentLifecycle.ReadyState.FULLY_READY;
        for (ContentLifecycleDelegate child : _children)
        {
            // The lowest ordinal wins. Example: children at FULLY_READY and READY_TO_DISPLAY give
            // READY_TO_DISPLAY, and any NOT_READY child makes this NOT_READY.
            if (child.getReadyState().ordinal() < readyState.ordinal())
            {
                readyState = child.getReadyState();
            }
        }
        // Checked after the loop, so unloaded content is never reported ready whatever its
        // children say.
        if (_state == IContentLifecycle.LifecycleState.NONE)
        {
            readyState = IContentLifecycle.ReadyState.NOT_READY;
        }
        setReadyState(readyState);
    }

    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        _readyStateChangedSignal.add(handler);
    }

    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        _readyStateChangedSignal.remove(handler);
    }
}
