package com.transsion.ossdk.dialog;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;

/**
 * Stand-in for the bottom-sheet dialog SDK's dialog with one check box (see
 * TalpaOssdkBottomDialog): a title, an optional message, a labelled check box and two buttons.
 */
public class TalpaOssdkSingleCheckBottomDialog extends TalpaOssdkBottomDialog {

    private CheckBox checkBox;

    private TalpaOssdkSingleCheckBottomDialog(Activity activity, String title) {
        super(activity, title);
    }

    public static TalpaOssdkSingleCheckBottomDialog showDialog(Activity activity, String title, String message,
                                                               boolean checked, String checkLabel,
                                                               CompoundButton.OnCheckedChangeListener checkListener,
                                                               String negativeText, String positiveText,
                                                               TalpaOssdkDialogBtnContainer.DialogBtnClickListener negative,
                                                               TalpaOssdkDialogBtnContainer.DialogBtnClickListener positive) {
        TalpaOssdkSingleCheckBottomDialog dialog = new TalpaOssdkSingleCheckBottomDialog(activity, title);
        if (message != null) {
            dialog.addText(message);
        }
        dialog.checkBox = new CheckBox(activity);
        dialog.checkBox.setText(checkLabel);
        dialog.checkBox.setChecked(checked);
        dialog.checkBox.setOnCheckedChangeListener(checkListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dialog.dp(12);
        dialog.content.addView(dialog.checkBox, params);
        dialog.addButtons(negativeText, negative, positiveText, positive);
        dialog.show();
        return dialog;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
