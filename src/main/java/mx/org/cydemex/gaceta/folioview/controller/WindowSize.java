package mx.org.cydemex.gaceta.folioview.controller;

/**
 * Counts the vertical slices (screen-wide columns) an article occupies: one per page of a
 * horizontal article, one for a vertical article or an article without content.
 */
class WindowSize {
    private int _verticalSlices = 0;

    /**
     * Lets one instance count article after article, each starting from zero.
     */
    void reset() {
        _verticalSlices = 0;
    }

    void consumeVerticalSlice() {
        _verticalSlices++;
    }

    int getVerticalSlices() {
        return _verticalSlices;
    }
}
