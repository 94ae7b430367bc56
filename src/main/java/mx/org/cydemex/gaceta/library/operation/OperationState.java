package mx.org.cydemex.gaceta.library.operation;

/**
 * Represents the state of an operation.
 */
public enum OperationState {
    /**
     * Code using ordinal() or compareTo depends on this order, so add new states at the end.
     */
    INITIALIZED, PAUSED, ACTIVE, COMPLETED, FAILED, CANCELLED, SUSPENDED;
}
