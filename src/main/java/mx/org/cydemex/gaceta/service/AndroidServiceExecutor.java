/*
 * Runs tasks on background threads owned by a bound Android service, binding on demand. While no
 * service is bound, execute queues tasks and starts one bind. onServiceConnected stores the
 * service and resubmits the queue; after that, execute hands tasks straight to the service and
 * tracks them in a set until they finish. All shared state is guarded by the executor's own
 * monitor.
 */
package mx.org.cydemex.gaceta.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import mx.org.cydemex.gaceta.MainApplication;

public final class AndroidServiceExecutor implements Executor {

  /**
   * Uses the application context, so the binding is not tied to any activity.
   */
  private Context _context = MainApplication.getAppContext();
  private AndroidService _service;
  private ServiceConnection _serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The queued tasks run in order once the service is up.
      synchronized (AndroidServiceExecutor.this) {
        _service = ((AndroidService.Binder) binder).getService();
        _connecting = false;
        while (!_queue.isEmpty()) {
          // Re-entering execute works because this thread already holds the lock. With _service
          // now set, each task goes straight to the service instead of back into the queue.
          execute(_queue.poll());
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      synchronized (AndroidServiceExecutor.this) {
        // Later tasks queue again, and since _connecting is already false, the next execute starts
        // a new bind.
        _service = null;
      }
    }
  };
  private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
  private boolean _connecting;
  private Set<Runnable> _runningTasks = new HashSet<Runnable>();

  @Override
  public synchronized void execute(final Runnable runnable) {
    // Once bound, tasks run directly and are recorded as running until they end; before that they
    // are queued and a single bind is started.
    if (_service != null) {
      _runningTasks.add(runnable);
      _service.execute(new Runnable() {
        @Override
        public void run() {
          try {
            runnable.run();
          } finally {
            synchronized (AndroidServiceExecutor.this) {
              _runningTasks.remove(runnable);
            }
          }
        }
      });
    } else {
      _queue.add(runnable);

      if (!_connecting) {
        connectToAndroidService();
      }
    }
  }

  private synchronized void connectToAndroidService() {
    if (_service == null) {
      Intent serviceIntent = new Intent(_context, AndroidService.class);
      boolean bound = _context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);

      // On failure the task just queued stays queued and _connecting stays false, so the next
      // execute retries the bind.
      if (!bound) {
        throw new IllegalStateException("Unable to bind to background service!");
      }

      _connecting = true;
    }
  }


  public static final class AndroidService extends Service {
    private Binder _binder = new Binder();
    /**
     * A cached pool, so tasks handed to the service may run concurrently on separate threads.
     */
    private Executor _executor = Executors.newCachedThreadPool();

    public class Binder extends android.os.Binder {
      public AndroidService getService() {
        return AndroidService.this;
      }
    }

    @Override
    public IBinder onBind(Intent intent) {
      return _binder;
    }

    public void execute(Runnable runnable) {
      _executor.execute(runnable);
    }
  }
}
