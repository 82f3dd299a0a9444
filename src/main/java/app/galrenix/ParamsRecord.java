/*
 * Holds display and calculation parameters as one serializable record of public fields with no
 * setters. setDefaults fills every field except deviceId and dirty, taking screenArea from the
 * default display, so it needs a Context that can supply the window service. deviceHash and md5
 * derive a hex identifier from the device's Android ID. equals and hashCode cover all fields, so
 * two records match only when every value, dirty and deviceId included, is the same.
 */
package app.galrenix;

import android.content.Context;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class ParamsRecord implements Serializable {
    public String deviceId;
    public int defaultCount;
    public int stepMode;
    public int maxWidth;
    public int maxHeight;
    public float ratio;
    public int volumeType;
    public boolean useMetric;
    public int precision;
    public int baseYear;
    public boolean showLabels;
    public boolean showUnits;
    public float labelSize;
    public float maxValue;
    public int offset;
    public int rowCount;
    public int padding;
    public int textSize;
    public int pileLimit;
    public float strokeWidth;
    public float cellWidth;
    public float rowHeight;
    public float marginTop;
    public float marginLeft;
    public float gap;
    public float iconSize;
    public float minStep;
    /**
     * Display pixel count in units of 500,000 pixels, truncated; filled in by setDefaults.
     */
    public int screenArea;
    /**
     * setDefaults leaves this alone, but equals and hashCode include it, so a dirty record never
     * equals an otherwise identical clean one.
     */
    public boolean dirty = false;

    /**
     * Overwrites the current values with fixed defaults; deviceId and dirty keep whatever they
     * held before.
     */
    public void setDefaults(Context context) {
        defaultCount = 10;
        stepMode = 1;
        maxWidth = 600;
        maxHeight = 200;
        ratio = 0.67f;
        volumeType = 1;
        useMetric = false;
        precision = 7;
        baseYear = 1850;
        showLabels = true;
        showUnits = true;
        labelSize = 8;
        maxValue = 100;
        offset = 0;
        rowCount = 10;
        padding = 16;
        textSize = 18;
        pileLimit = 70;
        strokeWidth = 2;
        cellWidth = 40;
        rowHeight = 50;
        marginTop = 30;
        marginLeft = 40;
        gap = 10;
        iconSize = 7;
        minStep = 7;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        // Pixel count times 0.000002, truncated toward zero: a 1080 x 1920 display gives 2073600 *
        // 0.000002 = 4.1472, stored as 4, and any display under 500,000 pixels gives 0.
        screenArea = (int) (size.x * 0.000002 * size.y);
    }

    /**
     * Hashes the Android ID, a '$', and the part of the ID before its first '0' character, then
     * returns the hex digest from index 2 with the ID's own length; for a 16-character ID that is
     * digest characters 2 through 17.
     */
    public String deviceHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return md5(androidId + "$" + androidId.split("0")[0]).substring(2, androidId.length() + 2);
    }

    /**
     * Returns the MD5 digest of the input's bytes in the platform default charset as 32 lowercase
     * hex characters; null or empty input is hashed as the text "null", and null comes back when
     * MD5 is unavailable.
     */
    public String md5(String in) {
        MessageDigest digest;
        if (in == null || in.length() < 1) {
            in = "null";
        }
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            // Two hex characters per digest byte, so the 16 MD5 bytes need 32.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b_el : hash) {
                // High nibble first: a byte of 0x3c yields '3' then 'c'; masking before the shift
                // keeps the sign of negative bytes from spilling into the digit.
                sb.append(Character.forDigit((b_el & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b_el & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm could not be obtained.
        return null;
    }

    /**
     * Compares every field; floats go through Float.compare, so NaN equals NaN while 0.0f and
     * -0.0f differ, and the exact class check rejects subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ParamsRecord.class != o.getClass()) return false;
        ParamsRecord that = (ParamsRecord) o;
        if (defaultCount != that.defaultCount) return false;
        if (stepMode != that.stepMode) return false;
        if (maxWidth != that.maxWidth) return false;
        if (maxHeight != that.maxHeight) return false;
        if (Float.compare(that.ratio, ratio) != 0) return false;
        if (volumeType != that.volumeType) return false;
        if (useMetric != that.useMetric) return false;
        if (precision != that.precision) return false;
        if (baseYear != that.baseYear) return false;
        if (showLabels != that.showLabels) return false;
        if (showUnits != that.showUnits) return false;
        if (Float.compare(that.labelSize, labelSize) != 0) return false;
        if (Float.compare(that.maxValue, maxValue) != 0) return false;
        if (offset != that.offset) return false;
        if (rowCount != that.rowCount) return false;
        if (padding != that.padding) return false;
        if (textSize != that.textSize) return false;
        if (pileLimit != that.pileLimit) return false;
        if (Float.compare(that.strokeWidth, strokeWidth) != 0) return false;
        if (Float.compare(that.cellWidth, cellWidth) != 0) return false;
        if (Float.compare(that.rowHeight, rowHeight) != 0) return false;
        if (Float.compare(that.marginTop, marginTop) != 0) return false;
        if (Float.compare(that.marginLeft, marginLeft) != 0) return false;
        if (Float.compare(that.gap, gap) != 0) return false;
        if (Float.compare(that.iconSize, iconSize) != 0) return false;
        if (Float.compare(that.minStep, minStep) != 0) return false;
        if (screenArea != that.screenArea) return false;
        if (dirty != that.dirty) return false;
        return Objects.equals(deviceId, that.deviceId);
    }

    /**
     * Folds the same fields as equals with the usual 31 multiplier; since -0.0f != +0.0f is false,
     * both zeros contribute 0, and equal records always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = defaultCount;
        result = 31 * result + stepMode;
        result = 31 * result + maxWidth;
        result = 31 * result + maxHeight;
        result = 31 * result + (ratio != +0.0f ? Float.floatToIntBits(ratio) : 0);
        result = 31 * result + volumeType;
        result = 31 * result + (useMetric ? 1 : 0);
        result = 31 * result + precision;
        result = 31 * result + baseYear;
        result = 31 * result + (showLabels ? 1 : 0);
        result = 31 * result + (showUnits ? 1 : 0);
        result = 31 * result + (labelSize != +0.0f ? Float.floatToIntBits(labelSize) : 0);
        result = 31 * result + (maxValue != +0.0f ? Float.floatToIntBits(maxValue) : 0);
        result = 31 * result + offset;
        result = 31 * result + rowCount;
        result = 31 * result + padding;
        result = 31 * result + textSize;
        result = 31 * result + pileLimit;
        result = 31 * result + (strokeWidth != +0.0f ? Float.floatToIntBits(strokeWidth) : 0);
        result = 31 * result + (cellWidth != +0.0f ? Float.floatToIntBits(cellWidth) : 0);
        result = 31 * result + (rowHeight != +0.0f ? Float.floatToIntBits(rowHeight) : 0);
        result = 31 * result + (marginTop != +0.0f ? Float.floatToIntBits(marginTop) : 0);
        result = 31 * result + (marginLeft != +0.0f ? Float.floatToIntBits(marginLeft) : 0);
        result = 31 * result + (gap != +0.0f ? Float.floatToIntBits(gap) : 0);
        result = 31 * result + (iconSize != +0.0f ? Float.floatToIntBits(iconSize) : 0);
        result = 31 * result + (minStep != +0.0f ? Float.floatToIntBits(minStep) : 0);
        result = 31 * result + screenArea;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (dirty ? 1 : 0);
        return result;
    }
}
