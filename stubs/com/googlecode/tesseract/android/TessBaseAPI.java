// Stands in for com.googlecode.tesseract.android.TessBaseAPI of tess-two (Android-only natives):
// hands on to org.bytedeco.tesseract.TessBaseAPI, only the members PlateRecognizer calls.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.bytedeco.javacpp.BytePointer;

public class TessBaseAPI {
    private final org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();

    // As in tess-two, datapath is the parent of the tessdata folder; Tesseract 4+ wants the
    // tessdata folder itself.
    public boolean init(String datapath, String language) {
        return api.Init(new File(datapath, "tessdata").getAbsolutePath(), language) == 0;
    }

    public void setPageSegMode(int mode) {
        api.SetPageSegMode(mode);
    }

    public boolean setVariable(String var, String value) {
        return api.SetVariable(var, value);
    }

    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        api.SetImage(rgba, w, h, 4, w * 4);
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
