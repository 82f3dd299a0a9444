/*
 * Loads the OpenCV native library through OpenCVLoader.initDebug and turns a false return into an
 * IllegalStateException, so callers never continue without it.
 */
package core;

import android.content.Context;

import org.opencv.android.OpenCVLoader;

/**
 * Runs before the first PlateRecognizer is built. The recognizer copies its cascades and
 * traineddata out of the raw resources itself, but it never loads OpenCV, so the native library
 * is loaded here; a failure throws.
 */
public class ModelInstaller {

    public static void install(Context context) {
        if (!OpenCVLoader.initDebug())
            throw new IllegalStateException("OpenCV not loaded");
    }
}
