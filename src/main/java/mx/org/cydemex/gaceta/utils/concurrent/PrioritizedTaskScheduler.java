package mx.org.cydemex.gaceta.utils.concurrent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Runs tasks on a {@link BackgroundExecutor} in priority order, at most a given number at a time.
 * A priority that compares lower runs earlier; a null priority runs after every other one, and
 * equal priorities run in the order they were scheduled.
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>> {

    public enum PreemptionOptions {
        /** A queued task that outranks every running task may start beyond the limit. */
        ALLOWED,
        /** Never more than the limit at once. */
        NOT_ALLOWED
    }

    /**
     * Wraps the task so that its slot is given back however the task ends.
     */
    private class Entry implements Runnable {
        final FutureTask<?> task;
        P priority;
        long order;

        Entry(FutureTask<?> task, P priority, long order) {
            this.task = task;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // Without this the slot would stay taken, and with the limit reached the queue
                // would stall.
                onTaskFinished(this);
            }
        }
    }

    private final BackgroundExecutor _executor;
    private final int _maxConcurrent;
    private final PreemptionOptions _preemption;

    private final List<Entry> _queued = new ArrayList<Entry>();
    private final List<Entry> _running = new ArrayList<Entry>();
    /**
     * The tie-break for equal priorities. It only grows, and an entry keeps its number when its
     * priority is changed.
     */
    private long _nextOrder = 0;

    public PrioritizedTaskScheduler(BackgroundExecutor executor, int maxConcurrent) {
        this(executor, maxConcurrent, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(BackgroundExecutor executor, int maxConcurrent, PreemptionOptions preemption) {
        _executor = executor;
        _maxConcurrent = maxConcurrent;
        _preemption = preemption;
    }

    /**
     * Queues the task under the priority. A task that is still queued is only given the new
     * priority; a task that is running or done is ignored.
     */
    public void schedule(FutureTask<?> task, P priority) {
        // The lists are guarded by this lock. startTasks hands tasks to the pool after releasing
        // it.
        synchronized (this) {
            // Identity is checked, not equals. A cancelled task counts as done, so it cannot be
            // queued again.
            if (task.isDone() || findEntry(_running, task) != null) {
                return;
            }
            final Entry queued = findEntry(_queued, task);
            if (queued != null) {
                // The entry keeps its original order, so it still wins ties against entries
                // scheduled later.
                queued.priority = priority;
            } else {
                _queued.add(new Entry(task, priority, _nextOrder++));
            }
        }
        startTasks();
    }

    /**
     * Cancels every queued task. Running tasks are left to finish.
     */
    public void cancelAll() {
        final List<Entry> cancelled;
        synchronized (this) {
            cancelled = new ArrayList<Entry>(_queued);
            _queued.clear();
        }
        for (Entry entry : cancelled) {
            // false: a task never interrupts itself. It is cancelled outside the lock because
            // cancelling can call back into the task's own code.
            entry.task.cancel(false);
        }
    }

    private void onTaskFinished(Entry entry) {
        synchronized (this) {
            _running.remove(entry);
        }
        startTasks();
    }

    private void startTasks() {
        final List<Entry> toStart = new ArrayList<Entry>();
        synchronized (this) {
            // Queued tasks cancelled by their owners are dropped.
            for (Iterator<Entry> it = _queued.iterator(); it.hasNext(); ) {
                // Tasks their owners cancelled are done without ever having run.
                if (it.next().task.isDone()) {
                    it.remove();
                }
            }
            // With preemption several tasks may start in one pass, each of which must outrank all
            // running ones, including those just started.
            while (!_queued.isEmpty()) {
                final Entry next = highest(_queued);
                // With limit 2 and running priorities 3 and 5, a queued 1 starts as the third
                // task, while a queued 3 waits. With a limit of 0 and no preemption nothing ever
                // runs.
                if (_running.size() >= _maxConcurrent
                        && !(_preemption == PreemptionOptions.ALLOWED && outranksAllRunning(next))) {
                    break;
                }
                _queued.remove(next);
                _running.add(next);
                toStart.add(next);
            }
        }
        for (Entry entry : toStart) {
            _executor.execute(entry);
        }
    }

    private boolean outranksAllRunning(Entry candidate) {
        for (Entry running : _running) {
            // An equal priority does not outrank. With nothing running, any candidate outranks.
            if (comparePriority(candidate.priority, running.priority) >= 0) {
                return false;
            }
        }
        return true;
    }

    private Entry highest(List<Entry> entries) {
        Entry best = null;
        for (Entry entry : entries) {
            if (best == null || compare(entry, best) < 0) {
                best = entry;
            }
        }
        return best;
    }

    private int compare(Entry a, Entry b) {
        final int byPriority = comparePriority(a.priority, b.priority);
        if (byPriority != 0) {
            return byPriority;
        }
        // Scheduled as order 4 and 9 with equal priority, order 4 runs first.
        return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
    }

    private int comparePriority(P a, P b) {
        if (a == null) {
            // Null sorts after every non-null priority, so a null-priority task never preempts,
            // but it can be preempted.
            return b == null ? 0 : 1;
        }
        if (b == null) {
            return -1;
        }
        return a.compareTo(b);
    }

    private Entry findEntry(List<Entry> entries, FutureTask<?> task) {
        for (Entry entry : entries) {
            if (entry.task == task) {
                return entry;
            }
        }
        return null;
    }
}
