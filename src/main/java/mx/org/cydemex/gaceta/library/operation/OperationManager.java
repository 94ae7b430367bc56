package mx.org.cydemex.gaceta.library.operation;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.signal.collection.SignalingHashMap;
import mx.org.cydemex.gaceta.signal.collection.SignalingMap;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/***
 * Centralized manager class that keeps track of the operations currently running in the
 * background.
 */

@Singleton
public class OperationManager {

    private ReentrantReadWriteLock _lock               = new ReentrantReadWriteLock();
    private Lock                   _readLock           = _lock.readLock();
    private Lock                   _writeLock          = _lock.writeLock();
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<>();
    BackgroundExecutor             _executor;

    private FutureTask<String>     _uuidRequest        = null;
    /**
     * Each call builds a fresh id, for example "Native-" followed by the 36-character UUID text,
     * 43 characters in all.
     */
    private Callable<String>       _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return "Native-" + UUID.randomUUID();
        }
    };

    @Inject
    public OperationManager(BackgroundExecutor executor) {
        _executor = executor;
        // The first id is queued here so the first registration can usually take it without
        // waiting.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest); // Always have at least 1 uuid ready
    }

    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Register an Operation with OperationManager.  This method will :
     *      - Generate an operation ID for those Operations which are created without an
     *        identifier.  If generation fails, the error is logged and the ID stays unset.
     *      - Store the operation under its ID.
     * @param operation
     */
    void registerOperation(Operation<?> operation) {
        // Held across id generation so two registrations cannot take the same future or replace
        // _uuidRequest at the same time.
        _writeLock.lock();
        try {
            // If we don't already have an id.. generate one.
            if (operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }

            // If generation failed, the id is still null and the operation is not stored.
            if (operation.getId() != null) {
                _currentOperations.put(operation.getId(), operation);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            // Removes whatever entry is stored under this operation's current id.
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns the pre-generated "Native-" UUID identifier and starts generating the next one in
     * the background.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {

        try {
            // Blocks until the queued id is ready. A failure inside the callable surfaces here as
            // ExecutionException.
            return _uuidRequest.get();
        } finally {
            // Always queue another one so the next caller has one ready.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }
}
