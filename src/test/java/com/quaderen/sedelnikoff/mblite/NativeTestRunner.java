package com.quaderen.sedelnikoff.mblite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * RobolectricTestRunner that leaves OpenCV's Java API and JavaCPP (OpenCV and Tesseract natives) to
 * the normal class loader, as Robolectric itself does for sqlite4java. A JNI library binds to one
 * class loader, and every app start loads OpenCV (MBLiteApp builds the ObjectDetector): without
 * this, a second sandbox (another test config, e.g. @GraphicsMode(NATIVE)) or a plain-JVM test in
 * the same surefire JVM fails with UnsatisfiedLinkError. Every Robolectric test of the app runs
 * with this runner. org.opencv.android stays in the sandbox: the stubs/ Utils there takes
 * android.graphics.Bitmap.
 * <p>
 * Each test ends its own work ({@link EndOfTest}): Robolectric keeps one sandbox, with its static
 * singletons, for every test in the JVM, and its looper reset between tests drops pending messages.
 * A snackbar still current then stays current in Material's SnackbarManager, and every later one
 * has to wait behind it; the manager holds a waiting snackbar only weakly, so whether it ever
 * shows depends on the garbage collector.
 */
public class NativeTestRunner extends RobolectricTestRunner {

    private static final String[] OPENCV_PACKAGES = {"aruco", "bgsegm", "bioinspired", "calib3d",
            "core", "dnn", "dnn_superres", "face", "features2d", "highgui", "img_hash", "imgcodecs",
            "imgproc", "ml", "objdetect", "osgi", "phase_unwrapping", "photo", "plot", "saliency",
            "structured_light", "text", "tracking", "utils", "video", "videoio", "wechat_qrcode",
            "xfeatures2d", "ximgproc", "xphoto"};

    public NativeTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                        .doNotAcquirePackage("org.bytedeco.");
        for (String name : OPENCV_PACKAGES) {
            builder.doNotAcquirePackage("org.opencv." + name + ".");
        }
        return builder.build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return EndOfTest.class;
    }

    /** Runs in the sandbox after each test, before Robolectric resets it. */
    public static class EndOfTest extends DefaultTestLifecycle {

        @Override
        public void afterTest(Method method) {
            finishWork();
            super.afterTest(method);
        }

        /**
         * Waits for the app's AsyncTasks, and those their results start, then moves the fake clock
         * on until the snackbars they showed are over (a long one lasts 2.75 s).
         */
        public static void finishWork() {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + 240_000;
            do {
                assertTrue("timed out waiting for the app's background tasks", System.currentTimeMillis() < end);
                main.idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !main.isIdle());
            for (int i = 0; i < 200; i++) {
                main.idleFor(Duration.ofMillis(50));
            }
        }
    }
}
