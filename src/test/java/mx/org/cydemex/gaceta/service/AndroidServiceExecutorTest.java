/*
 * Registers the service's own binder with Robolectric so a bind connects, queues two tasks before
 * the main looper has run and one after it, and expects a latch of three to reach zero within 10
 * s.
 */
package mx.org.cydemex.gaceta.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Tasks wait for the bound service, then run on it. */
public class AndroidServiceExecutorTest extends AppTestCase {

	@Test
	public void tasksQueuedBeforeTheBindAndAfterItAllRun() throws Exception {
		// Robolectric hands a bind the binder registered for the service's component.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AndroidServiceExecutor.AndroidService.class),
				Robolectric.buildService(AndroidServiceExecutor.AndroidService.class).create().get().onBind(null));
		// One count per execute; all three tasks must run.
		final CountDownLatch ran = new CountDownLatch(3);
		AndroidServiceExecutor executor = new AndroidServiceExecutor();
		executor.execute(ran::countDown);
		executor.execute(ran::countDown);
		// Idling the main looper runs the work posted so far, such as the bind's connection
		// callback.
		shadowOf(Looper.getMainLooper()).idle();
		executor.execute(ran::countDown);
		// await returns false on timeout, which fails the test.
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}
}
