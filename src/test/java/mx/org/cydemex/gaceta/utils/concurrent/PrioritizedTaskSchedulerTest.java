/*
 * Checks PrioritizedTaskScheduler over the app's BackgroundExecutor with room for one running
 * task. Queued tasks start in priority order, and scheduling a queued task again changes its
 * priority. Cancelled and cancelAll'd tasks never run. With preemption allowed, a higher priority
 * task starts even while the one place is taken. Each task records its name in _ran when it
 * starts, then blocks on a latch, so the test holds the place by keeping a latch closed and frees
 * it with countDown.
 */
package mx.org.cydemex.gaceta.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import mx.org.cydemex.gaceta.library.preview.PreviewLoadPriority;
import mx.org.cydemex.gaceta.library.preview.PreviewLoadPriority.LoadReason;
import mx.org.cydemex.gaceta.library.preview.PreviewLoadPriority.PreviewLoadPriorityGenerator;
import mx.org.cydemex.gaceta.testing.AppTestCase;
import mx.org.cydemex.gaceta.utils.concurrent.PrioritizedTaskScheduler.PreemptionOptions;

import org.junit.Test;

/** Queued tasks run by priority on the app's BackgroundExecutor. */
public class PrioritizedTaskSchedulerTest extends AppTestCase {

	/**
	 * Written from executor threads while the test thread reads it.
	 */
	private final List<String> _ran = new CopyOnWriteArrayList<String>();

	/**
	 * A null result makes get() a plain wait for completion; a latch with count 0 lets the task
	 * finish at once.
	 */
	private FutureTask<Void> task(final String name, final CountDownLatch gate) {
		return new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				_ran.add(name);
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, null);
	}

	@Test
	public void higherPriorityRunsFirst() throws Exception {
		PrioritizedTaskScheduler<PreviewLoadPriority> scheduler =
				new PrioritizedTaskScheduler<PreviewLoadPriority>(get(BackgroundExecutor.class), 1);
		PreviewLoadPriorityGenerator disk = new PreviewLoadPriorityGenerator(LoadReason.DISK_PRE_CACHE);
		PreviewLoadPriorityGenerator inView = new PreviewLoadPriorityGenerator(LoadReason.IN_VIEW);
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch open = new CountDownLatch(0);

		FutureTask<Void> blocker = task("blocker", gate);
		// Scheduled first, the blocker runs first and, held on gate, keeps the next five tasks
		// queued until gate.countDown().
		scheduler.schedule(blocker, disk.next());
		FutureTask<Void> low = task("low", open);
		FutureTask<Void> none = task("none", open);
		FutureTask<Void> high = task("high", open);
		FutureTask<Void> raised = task("raised", open);
		FutureTask<Void> cancelled = task("cancelled", open);
		scheduler.schedule(low, disk.next());
		// A null priority ranks below every real one, so "none" runs last in the expected order.
		scheduler.schedule(none, null);
		scheduler.schedule(raised, disk.next());
		scheduler.schedule(high, inView.next());
		scheduler.schedule(cancelled, disk.next());
		// Cancelled while still queued, it never runs and does not appear in _ran.
		cancelled.cancel(false);
		// Scheduling a queued task again gives it the new priority.
		scheduler.schedule(raised, inView.next());
		gate.countDown();
		// "none" runs last, so waiting for it means every earlier task has started.
		none.get(10, TimeUnit.SECONDS);
		// "raised" holds the second IN_VIEW value and "high" the first, so the later value of the
		// same generator runs first; "low" keeps its DISK_PRE_CACHE place after both.
		assertEquals(Arrays.asList("blocker", "raised", "high", "low", "none"), _ran);

		// cancelAll cancels what is still queued.
		CountDownLatch gate2 = new CountDownLatch(1);
		FutureTask<Void> running = task("running", gate2);
		FutureTask<Void> queued = task("queued", open);
		scheduler.schedule(running, null);
		// It runs (holds the one place) before cancelAll, which would cancel it while queued.
		for (int i = 0; i < 1000 && !_ran.contains("running"); i++) {
			Thread.sleep(10);
		}
		scheduler.schedule(queued, null);
		// "queued" is still waiting because "running" holds the one place.
		scheduler.cancelAll();
		gate2.countDown();
		running.get(10, TimeUnit.SECONDS);
		// Only the task still queued at cancelAll is cancelled; "running" finished normally
		// through get().
		assertTrue(queued.isCancelled());
	}

	@Test
	public void preemptionStartsAHigherTaskBeyondTheLimit() throws Exception {
		PrioritizedTaskScheduler<PreviewLoadPriority> scheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(
				get(BackgroundExecutor.class), 1, PreemptionOptions.ALLOWED);
		PreviewLoadPriorityGenerator disk = new PreviewLoadPriorityGenerator(LoadReason.DISK_PRE_CACHE);
		CountDownLatch gate = new CountDownLatch(1);
		FutureTask<Void> slow = task("slow", gate);
		FutureTask<Void> lower = task("lower", new CountDownLatch(0));
		FutureTask<Void> urgent = task("urgent", new CountDownLatch(0));
		scheduler.schedule(slow, new PreviewLoadPriorityGenerator(LoadReason.MEMORY_PRE_CACHE).next());
		// The slow task runs (holds the one place) before the others are scheduled.
		for (int i = 0; i < 1000 && !_ran.contains("slow"); i++) {
			Thread.sleep(10);
		}
		scheduler.schedule(lower, disk.next());
		scheduler.schedule(urgent, new PreviewLoadPriorityGenerator(LoadReason.IN_VIEW).next());
		// "urgent" completes while "slow" is still blocked on gate, so it ran beside it, past the
		// limit.
		urgent.get(10, TimeUnit.SECONDS);
		// "lower" has not run: it did not preempt and stays queued behind "slow".
		assertEquals(new HashSet<String>(Arrays.asList("slow", "urgent")), new HashSet<String>(_ran));
		gate.countDown();
		// Opening the gate frees the place, and only then does "lower" run.
		lower.get(10, TimeUnit.SECONDS);
	}
}
