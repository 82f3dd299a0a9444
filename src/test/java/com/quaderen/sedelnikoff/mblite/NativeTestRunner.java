package com.quaderen.sedelnikoff.mblite;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that leaves OpenCV's Java API and JavaCPP (OpenCV and Tesseract natives) to
 * the normal class loader, as Robolectric itself does for sqlite4java. A JNI library binds to one
 * class loader, and every app start loads OpenCV (MBLiteApp builds the ObjectDetector): without
 * this, a second sandbox (another test config, e.g. @GraphicsMode(NATIVE)) or a plain-JVM test in
 * the same surefire JVM fails with UnsatisfiedLinkError. Every Robolectric test of the app runs
 * with this runner. org.opencv.android stays in the sandbox: the stubs/ Utils there takes
 * android.graphics.Bitmap.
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
}
