package mx.org.cydemex.gaceta.library.operation;

import com.j256.ormlite.field.DatabaseField;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.ViewerException;
import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.operation.exceptions.OperationException;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ModificationKey;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * Base of every background operation. An operation is registered with the {@link OperationManager}
 * in postConstruct and with its {@link OperationOwner} in setOwner, runs {@link #doWork()} once it
 * is started, and ends in COMPLETED, FAILED or CANCELLED. T is the type of its progress.
 */
public abstract class Operation<T> {

    /**
     * Thrown when start is called a second time.
     */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 1L;

        public DoubleStartException(String message) {
            super(message);
        }
    }

    /**
     * The id is the primary key of the stored row and the state is stored with it.
     */
    @DatabaseField(id = true, columnName = "id")
    private String _id;
    @DatabaseField(columnName = "state")
    private OperationState _state = OperationState.INITIALIZED;

    @Inject
    OperationManager _operationManager;
    /**
     * Runs the work of an operation that is resumed without ever having been started, such as one
     * restored from the database.
     */
    @Inject
    BackgroundExecutor _operationExecutor;

    protected ModificationKey _key;
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();
    protected boolean _isFailureTerminal = false;
    protected boolean _isCancelable = false;
    protected boolean _isPausable = false;
    protected boolean _isDeterminate = false;
    /**
     * Set by start and by resume, so a start after either throws DoubleStartException.
     */
    protected final AtomicBoolean _started = new AtomicBoolean(false);
    protected T _progress;

    private final boolean _isStateChanging;
    private OperationOwner _owner;
    private Throwable _throwable;
    private Executor _executorUsed;
    /**
     * Guards the state, the worker flag and the completion flag; paused workers wait on it.
     */
    private final Object _stateLock = new Object();
    /**
     * True while a worker is queued or inside doWork.
     */
    private boolean _working = false;
    /**
     * True once triggerCompletion has run for the current run.
     */
    private boolean _completed = false;

    private final SignalFactory.SignalImpl<Operation<T>> _workDoneSignal = new SignalFactory().createSignal();
    private final SignalFactory.SignalImpl<Operation<T>> _progressSignal = new SignalFactory().createSignal();
    private final SignalFactory.SignalImpl<Operation<T>> _removedSignal = new SignalFactory().createSignal();

    /**
     * One Runnable serves the first run and every rerun.
     */
    private final Runnable _worker = new Runnable() {
        @Override
        public void run() {
            work();
        }
    };

    /**
     * @param isStateChanging true if the operation changes its owner and so needs the owner's key
     */
    protected Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * Called once the fields are injected. Registers the operation with the OperationManager,
     * which gives it an id if it has none.
     */
    public void postConstruct() {
        if (_operationManager != null) {
            _operationManager.registerOperation(this);
        }
    }

    /**
     * Stores the owner and registers with it at once, so the owner can provide its key.
     */
    protected void setOwner(OperationOwner owner) {
        _owner = owner;
        if (owner != null) {
            owner.registerOperation(this);
        }
    }

    public OperationOwner getOwner() {
        return _owner;
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    public void provideKey(ModificationKey key) {
        _key = key;
    }

    protected abstract void doWork() throws Throwable;

    public void start(Executor executor) throws DoubleStartException {
        // getAndSet lets only one caller through, even when start is called from two threads at
        // once.
        if (_started.getAndSet(true)) {
            throw new DoubleStartException("Operation " + _id + " was already started");
        }
        synchronized (_stateLock) {
            // The executor is kept even when nothing runs now, so a later resume uses it.
            _executorUsed = executor;
            // An operation paused or ended before it started is not run here; resume runs a
            // paused one.
            if (_state != OperationState.INITIALIZED && _state != OperationState.ACTIVE) {
                return;
            }
            _state = OperationState.ACTIVE;
            // Set under the lock before queuing, so a cancel in between leaves completion to the
            // worker.
            _working = true;
        }
        executor.execute(_worker);
    }

    private void work() {
        Throwable failure = null;
        try {
            // At the start of a run a pause ends the run with PausedException instead of blocking
            // a thread to wait for resume.
            checkForInterruption(true);
            doWork();
        } catch (Throwable t) {
            failure = t;
        }

        // The outcome is decided under the lock but acted on outside it, so cleanUp, signals and
        // the executor never run while it is held.
        boolean cleanUp = false;
        boolean complete = true;
        boolean rerun = false;
        synchronized (_stateLock) {
            _working = false;
            // A cancel outweighs any failure; that failure is neither stored nor logged.
            if (_state == OperationState.CANCELLED) {
                cleanUp = true;
            } else if (failure instanceof InterruptedException
                    && (_state == OperationState.PAUSED || _state == OperationState.SUSPENDED)) {
                // Stopped by a pause; resume runs the work again.
                complete = false;
            } else if (failure instanceof PausedException && _state == OperationState.ACTIVE) {
                // Resumed while the work was stopping.
                complete = false;
                // _working stays true so a cancel meanwhile leaves completion to the rerun.
                rerun = true;
                _working = true;
            } else if (failure != null) {
                _throwable = failure;
                _state = OperationState.FAILED;
                synchronized (_isFailureTerminalLock) {
                    // Only a ViewerException from a pausable operation is non-terminal, which lets
                    // resume or cancel still act on the failed operation.
                    _isFailureTerminal = !(_isPausable && failure instanceof ViewerException);
                }
            } else {
                _state = OperationState.COMPLETED;
            }
        }

        // Only failures that end the run as FAILED are logged.
        if (failure != null && !cleanUp && complete) {
            DpsLog.e(DpsLogCategory.OPERATIONS, failure, "Operation %s (%s) failed", _id, getClass().getSimpleName());
        }
        if (rerun) {
            _executorUsed.execute(_worker);
            return;
        }
        if (cleanUp) {
            cleanUp();
        }
        if (complete) {
            try {
                // A failed run completes too, so it is released from its owner and the manager;
                // resume registers it again.
                triggerCompletion(false);
            } catch (OperationException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e);
            }
        }
    }

    /**
     * Sends workDone (unless halted), releases the operation from its owner and from the
     * OperationManager, then sends removed. Runs once per run.
     */
    protected void triggerCompletion(boolean haltBroadcastingUpdates) throws OperationException {
        synchronized (_stateLock) {
            // _completed is reset only by resume and by cancelling a failed operation, each of
            // which starts a new completion.
            if (_completed) {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "Operation " + _id
                        + " was already completed");
            }
            _completed = true;
        }
        if (!haltBroadcastingUpdates) {
            _workDoneSignal.dispatch(this);
        }
        if (_owner != null) {
            _owner.operationComplete(this);
        }
        if (_operationManager != null) {
            _operationManager.operationComplete(this);
        }
        _removedSignal.dispatch(this);
    }

    /**
     * Called when a cancelled operation stops; subclasses undo their partial work here.
     */
    protected void cleanUp() {
    }

    public boolean cancel() {
        boolean completeNow;
        synchronized (_stateLock) {
            // Completed, cancelled and terminally failed operations cannot be cancelled.
            if (!_isCancelable || _state == OperationState.COMPLETED || _state == OperationState.CANCELLED
                    || (_state == OperationState.FAILED && isFailureTerminal())) {
                return false;
            }
            boolean wasFailed = _state == OperationState.FAILED;
            _state = OperationState.CANCELLED;
            // Wakes a worker waiting in checkForInterruption so it throws and unwinds.
            _stateLock.notifyAll();
            // With a worker queued or running, that worker completes the operation when it
            // returns; otherwise it completes here.
            completeNow = !_working;
            if (completeNow && wasFailed) {
                // A failed run has already completed once; clearing the flag lets the cancellation
                // send its signals and release the operation again.
                _completed = false;
            }
        }
        if (completeNow) {
            cleanUp();
            try {
                triggerCompletion(false);
            } catch (OperationException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e);
            }
        }
        return true;
    }

    public boolean pause() {
        return halt(OperationState.PAUSED);
    }

    public boolean suspend() {
        return halt(OperationState.SUSPENDED);
    }

    private boolean halt(OperationState newState) {
        synchronized (_stateLock) {
            // Halting is allowed from INITIALIZED or ACTIVE; a suspended operation can become
            // paused, never the reverse.
            if (!_isPausable || !(_state == OperationState.INITIALIZED || _state == OperationState.ACTIVE
                    || (newState == OperationState.PAUSED && _state == OperationState.SUSPENDED))) {
                return false;
            }
            // No notify is needed: the worker notices at its next checkForInterruption.
            _state = newState;
            return true;
        }
    }

    public boolean resume() {
        boolean rerun = false;
        boolean register = false;
        synchronized (_stateLock) {
            if (!(_state == OperationState.PAUSED || _state == OperationState.SUSPENDED
                    || (_state == OperationState.FAILED && !isFailureTerminal()))) {
                return false;
            }
            _state = OperationState.ACTIVE;
            _throwable = null;
            // Wakes a worker waiting in checkForInterruption so it carries on.
            _stateLock.notifyAll();
            // A worker still running just continues; otherwise a new run is queued.
            if (!_working) {
                _working = true;
                rerun = true;
                // Only a run that completed (a failed one) was released and needs registering
                // again; a paused run never completed.
                register = _completed;
                _completed = false;
                // An operation that was never started, such as one restored from the database,
                // runs on the injected executor.
                if (_executorUsed == null) {
                    _executorUsed = _operationExecutor;
                }
            }
        }
        if (register) {
            if (_operationManager != null) {
                _operationManager.registerOperation(this);
            }
            if (_owner != null) {
                _owner.registerOperation(this);
            }
        }
        if (rerun) {
            _started.set(true);
            _executorUsed.execute(_worker);
        }
        return true;
    }

    public OperationState getState() {
        synchronized (_stateLock) {
            return _state;
        }
    }

    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    public Throwable getThrowable() {
        synchronized (_stateLock) {
            return _throwable;
        }
    }

    public boolean isFailureTerminal() {
        synchronized (_isFailureTerminalLock) {
            return _isFailureTerminal;
        }
    }

    /**
     * Throws InterruptedException when the operation is cancelled or the thread is interrupted.
     * While paused or suspended it waits for a resume.
     */
    protected void checkForInterruption() throws InterruptedException {
        checkForInterruption(false);
    }

    /**
     * @param throwIfPaused throw a {@link PausedException} instead of waiting while paused
     */
    protected void checkForInterruption(boolean throwIfPaused) throws InterruptedException {
        synchronized (_stateLock) {
            while (true) {
                if (_state == OperationState.CANCELLED) {
                    throw new InterruptedException("Operation " + _id + " was cancelled");
                }
                // isInterrupted leaves the thread's interrupt flag set.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Operation " + _id + " was interrupted");
                }
                if (_state != OperationState.PAUSED && _state != OperationState.SUSPENDED) {
                    return;
                }
                if (throwIfPaused) {
                    throw new PausedException();
                }
                // wait releases the lock; resume and cancel wake it with notifyAll.
                _stateLock.wait();
            }
        }
    }

    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    /**
     * Stores the progress without telling anyone.
     */
    protected void setProgress(T progress) {
        synchronized (_progressLock) {
            _progress = progress;
        }
    }

    /**
     * Stores the progress and dispatches the progress signal.
     */
    protected void updateProgress(T progress) {
        setProgress(progress);
        _progressSignal.dispatch(this);
    }

    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _id + ", " + getState() + "]";
    }
}
