package com.transsion.ossdk.dialog.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the bottom-sheet dialog SDK's button row (see TalpaOssdkBottomDialog): a negative
 * and a positive button side by side. A tap dismisses the dialog, then calls that button's
 * listener, if any.
 */
public class TalpaOssdkDialogBtnContainer extends LinearLayout {

    public interface DialogBtnClickListener {
        void onClick();
    }

    private final Button negativeButton;
    private final Button positiveButton;

    public TalpaOssdkDialogBtnContainer(Context context, final Dialog dialog,
                                        String negativeText, final DialogBtnClickListener negativeListener,
                                        String positiveText, final DialogBtnClickListener positiveListener) {
        super(context);
        setOrientation(HORIZONTAL);
        negativeButton = new Button(context);
        negativeButton.setText(negativeText != null ? negativeText : context.getString(android.R.string.cancel));
        negativeButton.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        negativeButton.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        positiveButton = new Button(context);
        positiveButton.setText(positiveText != null ? positiveText : context.getString(android.R.string.ok));
        positiveButton.setTextColor(Color.rgb(0xE3, 0xF2, 0xFD));
        positiveButton.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        int gap = (int) (8 * context.getResources().getDisplayMetrics().density);
        LayoutParams left = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        left.rightMargin = gap;
        addView(negativeButton, left);
        addView(positiveButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick();
                }
            }
        });
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick();
                }
            }
        });
    }

    public Button getPositiveButton() {
        return positiveButton;
    }
}
