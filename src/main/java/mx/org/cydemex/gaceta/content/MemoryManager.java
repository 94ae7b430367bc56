package mx.org.cydemex.gaceta.content;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Owns the memory budget of the folio view. Whenever the memory that articles need may have
 * changed, it asks the folio view to recompute which content is in view, near, far or unloaded.
 */
@Singleton
public class MemoryManager
{
    /**
     * The share of the heap that loaded content may use.
     */
    private static final float CONTENT_SHARE_OF_HEAP = 0.5f;

    private final SignalFactory.SignalImpl<Void> _lifecycleWindowsInvalidatedSignal;

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        _lifecycleWindowsInvalidatedSignal = signalFactory.createSignal();
    }

    /**
     * Fires when the lifecycle windows must be recomputed.
     */
    public Signal<Void> getLifecycleWindowsInvalidatedSignal()
    {
        return _lifecycleWindowsInvalidatedSignal;
    }

    public void onLifecycleWindowsInvalidated()
    {
        DpsLog.v(DpsLogCategory.MEMORY, "MemoryManager.onLifecycleWindowsInvalidated");
        // The signal carries no data; listeners recompute the windows themselves.
        _lifecycleWindowsInvalidatedSignal.dispatch(null);
    }

    /**
     * Bytes that the loaded content of all articles may take.
     */
    public long getMemoryBudget()
    {
        // Example: with a 256 MB heap limit the budget is 128 MB.
        return (long) (Runtime.getRuntime().maxMemory() * CONTENT_SHARE_OF_HEAP);
    }
}
