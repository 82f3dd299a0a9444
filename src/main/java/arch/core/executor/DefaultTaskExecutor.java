/*
 * Supplies the main-thread check behind ArchTaskExecutor's default delegate and owns a four-thread
 * pool whose threads are named with a running counter.
 */
package arch.core.executor;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default task executor with a fixed pool of four disk I/O threads.
 */
public class DefaultTaskExecutor extends android.support.v4.media.a_2 {
    public final Object mLock = new Object();

    public final ExecutorService mDiskIO = Executors.newFixedThreadPool(4,
            new ThreadFactory() {
                public final AtomicInteger mThreadId = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // One counter per factory, so threads get arch_disk_io_0, arch_disk_io_1 and
                    // so on, with no name repeated within the pool.
                    t.setName(String.format("arch_disk_io_%d", mThreadId.getAndIncrement()));
                    return t;
                }
            });

    @Override
    public boolean d() {
        // True only when called on the thread that runs the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
