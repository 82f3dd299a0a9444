// Stands in for com.googlecode.tesseract.android.TessBaseAPI of tess-two (Android-only natives):
// hands on to org.bytedeco.tesseract.TessBaseAPI, only the members PlateRecognizer calls.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.bytedeco.javacpp.BytePointer;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class TessBaseAPI {
    private final org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();

    // As in tess-two, datapath is the parent of the tessdata folder; Tesseract 4+ wants the
    // tessdata folder itself.
    public boolean init(String datapath, String language) {
        // Unlike tess-two, whose init throws IllegalArgumentException when the tessdata folder is
        // missing, this stub only returns false.
        return api.Init(new File(datapath, "tessdata").getAbsolutePath(), language) == 0;
    }

    public void setPageSegMode(int mode) {
        api.SetPageSegMode(mode);
    }

    public boolean setVariable(String var, String value) {
        return api.SetVariable(var, value);
    }

    public void setImage(Bitmap bmp) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bmp, mat);
        byte[] rgba = new byte[(int) mat.total() * 4];
        mat.get(0, 0, rgba);
        api.SetImage(rgba, bmp.getWidth(), bmp.getHeight(), 4, bmp.getWidth() * 4);
    }

    // Trimmed, as tess-two returns it.
    public String getUTF8Text() {
        BytePointer text = api.GetUTF8Text();
        if (text == null || text.isNull())
            return null;
        String result = text.getString(StandardCharsets.UTF_8);
        text.deallocate();
        return result.trim();
    }
}
