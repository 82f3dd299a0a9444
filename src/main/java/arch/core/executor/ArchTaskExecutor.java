/*
 * Hands out one shared ArchTaskExecutor and answers d() from a replaceable delegate that starts as
 * a DefaultTaskExecutor.
 */
package arch.core.executor;

/**
 * Lazily created singleton that forwards to a delegate task executor.
 */
public class ArchTaskExecutor extends android.support.v4.media.a_2 {
    public static volatile ArchTaskExecutor sInstance;

    public android.support.v4.media.a_2 mDelegate = new DefaultTaskExecutor();

    public static ArchTaskExecutor getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (ArchTaskExecutor.class) {
            // Checked again under the lock so two threads that both saw null cannot create two
            // instances; volatile lets the unlocked fast path see a fully built object.
            if (sInstance == null) {
                sInstance = new ArchTaskExecutor();
            }
        }
        return sInstance;
    }

    @Override
    public boolean d() {
        return mDelegate.d();
    }
}
