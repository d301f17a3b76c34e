/*
 * Checks that MaxLengthInputFilter cuts an edit that would pass its limit and shows the
 * reach_max_text_length toast.
 */
package com.lormetia.music.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.InputFilter;
import android.widget.EditText;

import com.lormetia.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaxLengthInputFilterTest {

    /** A name typed or pasted past the limit is cut at the limit, and the user is told. */
    @Test
    public void cutsAtLimitAndSaysSo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        edit.setFilters(new InputFilter[]{new MaxLengthInputFilter(activity, 5)});
        edit.setText("abc");
        // Replacing "b" with "WXYZ" would give "aWXYZc", which is 6 characters. Only "a" and "c"
        // stay from the old text, so 3 of the 4 new characters fit under the limit of 5, giving
        // "aWXYc".
        edit.getText().replace(1, 2, "WXYZ");
        assertEquals("aWXYc", edit.getText().toString());
        assertEquals(activity.getString(R.string.reach_max_text_length), ShadowToast.getTextOfLatestToast());
    }
}
