package mx.org.cydemex.gaceta.foliomodel;

/**
 * Waits timeInMs, loopCount times, within a sequence.
 */
public class SleepOverlayAction extends BaseOverlayAction {

    /**
     * Required in the manifest; a missing timeInMs fails the parse.
     */
    public int timeInMs;
    public int loopCount = 1;

    @Override
    public String toString() {
        return "SleepOverlayAction " + timeInMs + "ms x" + loopCount;
    }
}
