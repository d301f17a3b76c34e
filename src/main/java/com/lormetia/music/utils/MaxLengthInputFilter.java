/*
 * Caps a text field's total length at maxLength, keeping only the part of an insertion that fits
 * and showing a toast whenever input is cut or refused.
 */
package com.lormetia.music.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.lormetia.music.R;
import com.lormetia.music.MusicEngine;

public class MaxLengthInputFilter implements InputFilter {

    private int maxLength;
    private Context context;

    public MaxLengthInputFilter(Context context, int maxLength) {
        this.maxLength = maxLength;
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence src, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // Room left once the replaced span is gone; e.g. maxLength 10, 8 chars present, nothing
        // selected and 5 typed: keep = 2, so a toast shows and only the first 2 chars go in.
        int keep = maxLength - (dest.length() - (dend - dstart));
        if (keep < (end - start)) {
            MusicEngine.getInstance().showToast(context.getResources().getString(R.string.reach_max_text_length));
        }
        // Returning the empty string rejects the input, while null accepts it unchanged.
        if (keep <= 0) {
            return "";
        } else if (keep >= end - start) {
            return null;
        } else {
            return src.subSequence(start, start + keep);
        }
    }
}
