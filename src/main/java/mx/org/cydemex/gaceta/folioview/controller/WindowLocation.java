package mx.org.cydemex.gaceta.folioview.controller;

/**
 * The cursor of one lifecycle pass. FolioViewController walks it outward from the focus article:
 * it holds the direction of the article being visited (-1 before the focus, 0 at it, +1 after),
 * how many vertical slices lie between it and the focus, and the memory the visited content
 * needs against the budget of the pass.
 */
public class WindowLocation {
    /**
     * Fixed for the whole pass. A new budget needs a new WindowLocation.
     */
    private final long _memoryBudget;
    private long _memoryEstimate = 0;
    private int _neighborDirection = 0;
    private int _sliceOffset = 0;

    WindowLocation(long memoryBudget) {
        _memoryBudget = memoryBudget;
    }

    /**
     * Moving the cursor leaves the memory estimate alone, so bytes keep adding up across every
     * article of the pass.
     */
    void moveTo(int neighborDirection, int sliceOffset) {
        _neighborDirection = neighborDirection;
        _sliceOffset = sliceOffset;
    }

    /**
     * Adds the bytes of one content to the running estimate; false once the estimate is over the
     * budget.
     */
    boolean addBytes(long bytes) {
        // Nothing ever lowers or resets the estimate, so once addBytes returns false, every later
        // call returns false too.
        _memoryEstimate += bytes;
        // Reaching the budget exactly still fits. With a budget of 100, adding 60 and then 40
        // gives true, and one more byte gives false.
        return _memoryEstimate <= _memoryBudget;
    }

    public int getNeighborDirection() {
        return _neighborDirection;
    }

    public int getSliceOffset() {
        return _sliceOffset;
    }
}
