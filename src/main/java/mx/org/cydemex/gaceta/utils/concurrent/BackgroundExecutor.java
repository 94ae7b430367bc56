package mx.org.cydemex.gaceta.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's shared background executor. The pool is unbounded: a folio download runs on it and
 * blocks on tasks it submits to it, so a fixed-size pool could deadlock.
 */
@Singleton
public class BackgroundExecutor implements Executor {

    private final ExecutorService _executor;

    @Inject
    public BackgroundExecutor() {
        // A cached pool reuses idle threads and lets threads that stay idle stop. Threads are
        // named BackgroundExecutor-1, -2, ...
        _executor = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }

    @Override
    public void execute(Runnable runnable) {
        // The pool is never shut down; it lives as long as this singleton.
        _executor.execute(runnable);
    }
}
