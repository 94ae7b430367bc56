package mx.org.cydemex.gaceta.library.operation;

/**
 * Thrown by {@link Operation#checkForInterruption(boolean)} when the operation is paused or
 * suspended and the caller asked not to wait.
 */
public class PausedException extends InterruptedException {
    private static final long serialVersionUID = 1L;

    /**
     * Extends InterruptedException, so callers that stop on an interruption also stop on a pause.
     */
    public PausedException() {
        super("Operation paused");
    }
}
