package com.transsion.ossdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;

/**
 * Stand-in for the phone maker's bottom-sheet dialog SDK, which no registry serves: a small
 * working replacement with only the members the app calls. Every dialog of the SDK is a Dialog
 * at the bottom of the screen, full width, whose views are built in code: an optional title, the
 * dialog's own content, and (for the dialogs with buttons) a negative and a positive button.
 */
public class TalpaOssdkBottomDialog extends Dialog {

    /** Called when a list row is tapped, with its position and its item. */
    public interface OnDialogItemSelectListener {
        void onDialogItemSelect(int position, Object item);
    }

    protected final LinearLayout content;
    private TalpaOssdkDialogBtnContainer buttons;

    protected TalpaOssdkBottomDialog(Context context, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView titleView = addText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    protected TextView addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        content.addView(view, params);
        return view;
    }

    protected void addButtons(String negativeText, TalpaOssdkDialogBtnContainer.DialogBtnClickListener negative,
                              String positiveText, TalpaOssdkDialogBtnContainer.DialogBtnClickListener positive) {
        buttons = new TalpaOssdkDialogBtnContainer(getContext(), this, negativeText, negative, positiveText, positive);
        content.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Sets the text colour of the positive button. */
    public void updatePositiveBtnColor(int color) {
        if (buttons != null) {
            buttons.getPositiveButton().setTextColor(color);
        }
    }

    protected void setPositiveEnabled(boolean enabled) {
        if (buttons != null) {
            buttons.getPositiveButton().setEnabled(enabled);
            buttons.getPositiveButton().setAlpha(enabled ? 1f : 0.4f);
        }
    }

    protected int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
