/*
 * Checks that BackgroundExecutor does not starve nested waits. A running task submits 32 tasks and
 * waits for all of them to start, and each of those also waits for the other 31. All 33 must run
 * at once for the latch to reach zero in time.
 */
package mx.org.cydemex.gaceta.utils.concurrent;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;

/** A task may block on many tasks it submits to the same executor, as a folio download does. */
public class BackgroundExecutorTest extends AppTestCase {

	@Test
	public void nestedTasksThatWaitOnEachOtherAllRun() throws Exception {
		final BackgroundExecutor executor = get(BackgroundExecutor.class);
		final int count = 32;
		final CountDownLatch allStarted = new CountDownLatch(count);
		FutureTask<Boolean> outer = new FutureTask<Boolean>(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (int i = 0; i < count; i++) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							allStarted.countDown();
							try {
								// Each inner task keeps its thread until all 32 have counted down,
								// which forces them to overlap rather than run one after another.
								allStarted.await(10, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
					});
				}
				return allStarted.await(10, TimeUnit.SECONDS);
			}
		});
		executor.execute(outer);
		// The 15 s bound covers the outer task's own 10 s wait, so a hang fails the test instead
		// of blocking it.
		assertTrue(outer.get(15, TimeUnit.SECONDS));
	}
}
