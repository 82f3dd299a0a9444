// Stands in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK, which the plain-JVM
// OpenCV (org.bytedeco opencv) does not have: loads the bytedeco OpenCV natives instead.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    /**
     * Always true here; a failed load throws from Loader.load, while the SDK's initDebug returns
     * false.
     */
    public static boolean initDebug() {
        Loader.load(opencv_java.class);
        return true;
    }
}
