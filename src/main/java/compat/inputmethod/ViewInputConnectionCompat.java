/*
 * Turns content committed by an input method into a ContentInfoCompat payload and passes it to the
 * view's receive-content handling. On API 25 and later, when the flag asks, it first requests the
 * content URI permission and attaches the platform InputContentInfo to the extras. It then wraps
 * the description and content URI in a ClipData, picks a builder by API level, and reports success
 * only when ContentInfoUtil.performReceiveContent returns null.
 */
package compat.inputmethod;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import compat.view.ContentInfoCompat;
import compat.view.ContentInfoUtil;

public class ViewInputConnectionCompat implements OnCommitContentListener {
    public final View view;

    public ViewInputConnectionCompat(final View view) {
        this.view = view;
    }

    @Override
    public boolean commitContent(
            InputContentInfoWrapper inputContentInfo, int flags,
            Bundle opts
    ) {
        // Flag bit 1 asks for the URI permission to be requested first
        if (Build.VERSION.SDK_INT >= 25
                && (flags & 1) != 0) {
            try {
                inputContentInfo.impl.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat",
                        "Can't insert content from IME; requestPermission() failed", e);
                // A failed permission request stops the commit before any payload is built.
                return false;
            }
            final InputContentInfo inputContentInfoPlatformObj = (InputContentInfo)
                    inputContentInfo.impl.getInputContentInfo();
            // Copies the caller's bundle instead of adding to it, so the Bundle passed in stays
            // unchanged.
            opts = (opts == null) ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfoPlatformObj);
        }
        final ClipData clip = new ClipData(inputContentInfo.impl.getDescription(),
                new ClipData.Item(
                        inputContentInfo.impl.getContentUri()));
        ContentInfoCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new ContentInfoCompat.BuilderApi31(clip, 2);
        } else {
            builder = new ContentInfoCompat.BuilderApi25(clip, 2);
        }
        builder.setLinkUri(inputContentInfo.impl.getLinkUri());
        builder.setExtras(opts);
        ContentInfoCompat payload = builder.build();
        return ContentInfoUtil.performReceiveContent(view, payload) == null;
    }
}
