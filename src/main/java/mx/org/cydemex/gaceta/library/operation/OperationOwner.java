/*
 * Contract with two callbacks: one registers an operation, the other reports that it has finished.
 */
package mx.org.cydemex.gaceta.library.operation;

public interface OperationOwner {

    void registerOperation(Operation<?> registrant);

    void operationComplete(Operation<?> operation);
}
