/*
 * Blurs a bitmap with the RenderScript blur intrinsic, optionally shrinking it first by scale, so
 * the result has the shrunk size rather than the input's. Each call creates and destroys its own
 * RenderScript context and allocations, so nothing is shared between calls.
 */
package com.lormetia.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

public class RenderBlurUtil {

    private static String logTag = "RenderBlurUtil";

    public static Bitmap blur(Context context, Bitmap bitmap, int radius, float scale) {

        Log.i(logTag, "origin size:" + bitmap.getWidth() + "*" + bitmap.getHeight());
        // Shrinking first cuts the pixels to blur, and since radius is in pixels of the smaller
        // image the blur looks stronger once shown at full size; e.g. 400×300 at 0.25 becomes
        // 100×75. Scales of 1 or more skip this step.
        if (scale < 1f) {
            int w = Math.round(bitmap.getWidth() * scale);
            int h = Math.round(bitmap.getHeight() * scale);
            if (w > 0 && h > 0) {
                // If scaling throws, the original bitmap is blurred instead.
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(logTag, "scale size:" + bitmap.getWidth() + "*" + bitmap.getHeight());
        Bitmap blurBitmap;
        // If the output bitmap cannot be allocated, the possibly shrunk input is returned
        // unblurred.
        try {
            blurBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return bitmap;
        }

        RenderScript renderScript = RenderScript.create(context);

        Allocation allocation = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation blurAllocation = Allocation.createFromBitmap(renderScript, blurBitmap);

        // U8_4 is four 8-bit channels per pixel, matching the ARGB_8888 output bitmap.
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        scriptIntrinsicBlur.setInput(allocation);
        // The intrinsic accepts radii above 0 and up to 25; other values throw.
        scriptIntrinsicBlur.setRadius(radius);

        scriptIntrinsicBlur.forEach(blurAllocation);
        blurAllocation.copyTo(blurBitmap);

        // Freed only after copyTo has filled blurBitmap, since the allocations back that copy.
        allocation.destroy();
        blurAllocation.destroy();
        renderScript.destroy();
        scriptIntrinsicBlur.destroy();
        return blurBitmap;
    }
}
