package com.transsion.ossdk.dialog;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;

/**
 * Stand-in for the bottom-sheet dialog SDK's input dialog (see TalpaOssdkBottomDialog): a title,
 * one edit field and two buttons; the positive one can be turned off.
 */
public class TalpaOssdkWithEditBottomDialog extends TalpaOssdkBottomDialog {

    private EditText editText;

    private TalpaOssdkWithEditBottomDialog(Activity activity, String title) {
        super(activity, title);
    }

    public static TalpaOssdkWithEditBottomDialog showDialog(Activity activity, String text, String hint, String title,
                                                            String negativeText, String positiveText,
                                                            TalpaOssdkDialogBtnContainer.DialogBtnClickListener negative,
                                                            TalpaOssdkDialogBtnContainer.DialogBtnClickListener positive) {
        TalpaOssdkWithEditBottomDialog dialog = new TalpaOssdkWithEditBottomDialog(activity, title);
        dialog.editText = new EditText(activity);
        dialog.editText.setSingleLine(true);
        if (text != null) {
            dialog.editText.setText(text);
        }
        if (hint != null) {
            dialog.editText.setHint(hint);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dialog.dp(12);
        dialog.content.addView(dialog.editText, params);
        dialog.addButtons(negativeText, negative, positiveText, positive);
        dialog.show();
        return dialog;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setOkButtonEnable(boolean enable) {
        setPositiveEnabled(enable);
    }
}
