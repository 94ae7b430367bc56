package mx.org.cydemex.gaceta.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Main-thread checks and posting, and named threads for the app's pools.
 */
@Singleton
public class ThreadUtils {

    private final Handler _mainHandler;

    @Inject
    public ThreadUtils() {
        // Bound to the main looper, so a post from any thread runs on the UI thread.
        _mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts the runnable to the main looper; never runs it inline and never blocks the caller.
     */
    public void runOnUiThread(Runnable runnable) {
        // Even when called on the main thread, the runnable runs only after the current message.
        _mainHandler.post(runnable);
    }

    public boolean isMainThread() {
        // Threads without a looper have a null myLooper() and give false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Threads are named prefix-1, prefix-2, ... in creation order.
     */
    public static ThreadFactory getNamedThreadFactory(final String prefix) {
        return new ThreadFactory() {
            // Each factory keeps its own count, so every pool numbers its threads from 1. The
            // counter is atomic because threads can be created concurrently.
            private final AtomicInteger _count = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, prefix + "-" + _count.incrementAndGet());
            }
        };
    }
}
