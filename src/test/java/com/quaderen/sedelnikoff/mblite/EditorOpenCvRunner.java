package com.quaderen.sedelnikoff.mblite;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that leaves OpenCV's Java classes and JavaCPP to the normal class loader
 * (after the build notes' ProtoTestRunner): OpenCV's JNI library binds to one class loader, and
 * MBLiteApp loads it in every sandbox, so tests in sandboxes of different configurations (here
 * native graphics) fail with UnsatisfiedLinkError otherwise. org.opencv.android (the stubs/
 * stand-ins, which use android.graphics.Bitmap) stays in the sandbox.
 */
public class EditorOpenCvRunner extends RobolectricTestRunner {
    public EditorOpenCvRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.opencv.core.")
                .doNotAcquirePackage("org.opencv.imgproc.")
                .doNotAcquirePackage("org.opencv.objdetect.")
                .doNotAcquirePackage("org.opencv.utils.")
                .doNotAcquirePackage("org.bytedeco.")
                .build();
    }
}
